/*
 * Shows the current Wi-Fi connection details in nine label/value rows, switching Wi-Fi on at start
 * if it was off, and logs supplicant state changes in a semi-transparent list drawn over other
 * apps. On Android M and later the overlay permission must be granted first; then onCreate or
 * onActivityResult runs startMyActivity, which binds the views, records the orientation and notes
 * whether this screen turned Wi-Fi on. The receiver registered in onResume turns Wi-Fi broadcasts
 * into Handler messages, and mainProcess handles them on the activity's thread to refresh the
 * rows, append to the log or finish. When Erase is checked and Wi-Fi was turned on here, a
 * completed connection finishes the screen after Const.DISPLAY_OFF_DELAY ms.
 */
package jp.mitanex.freesoft.TaoyakaWifiSwitch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ActWifiStatus extends AppCompatActivity
		implements OnLongClickListener, OnClickListener {
	/**
	 * Request code for the overlay permission screen; onActivityResult ignores results carrying
	 * any other code.
	 */
	private final int REQUEST_PERMISSION_SCREEN = 1000;
	private Button m_Button_Off;

	private Button m_Button_Close;
	private TextView m_TextTitle;
	/** 値ラベル */
	private final TextView[] m_Text_Label = new TextView[9];
	/** 値テキスト */
	private final TextView[] m_Text_Value = new TextView[9];
	private CheckBox m_Check_Erase;
	/**
	 * True only when startMyActivity found Wi-Fi off and asked to enable it. It gates the
	 * auto-finish and the skipping of the first COMPLETED state, and it survives recreation
	 * through the saved instance state.
	 */
	private boolean m_bWifiOn;
	/**
	 * Static, so showToast can cancel the toast still showing from an earlier instance of this
	 * activity.
	 */
	private static Toast m_Toast;

	/**
	 * Non-null only between onResume adding the overlay and onPause removing it; mainProcess drops
	 * every message while it is null.
	 */
	private ListView m_ToastListview;
	/** Toastに表示するメッセージ */
	private ArrayList<String> m_strToastMsgList;
	private ArrayAdapter<String> m_aryAdapter;
	private RcvNetworkEvent m_Receiver;
	/**
	 * Set in startMyActivity; chooses the overlay position and width in onResume and the log limit
	 * in mainProcess (8 entries in portrait, 3 in landscape).
	 */
	private boolean m_bPortraitMode;
	private final int EVENT_END = 1;
	private final int EVENT_NETWORK = 2;
	private final int EVENT_SUPPLI = 3;
	/**
	 * Holds the activity weakly, so a delayed EVENT_END still queued does not keep a finished
	 * activity alive; messages that arrive after the activity is collected are dropped.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<ActWifiStatus> m_Parent;

		IncomingHandler(ActWifiStatus parent) {
			super();
			m_Parent = new WeakReference<>(parent);
		}

		@Override
		public void handleMessage(Message message) {
			ActWifiStatus activity = m_Parent.get();
			if (null != activity) {
				activity.mainProcess(message);
			}
		}
	}
	/** ハンドル */
	private final IncomingHandler m_Handler = new IncomingHandler(this);
	/**
	 * Runs each message from RcvNetworkEvent or the delayed EVENT_END. While the overlay is absent
	 * (before onResume, after onPause, or without the permission) every message is ignored,
	 * including EVENT_END.
	 */
	private void mainProcess(Message message) {
		if (null == m_ToastListview) {
			return;
		}

		if (message.what == EVENT_END) {
			//　終了
			finish();
		} else if (message.what == EVENT_NETWORK) {
			//　ネットワークイベント
			displayNetworkStatus();
		} else if (message.what == EVENT_SUPPLI) {
			// The receiver sends the enum's ordinal in arg1, so both sides depend on the same
			// SupplicantState ordering.
			SupplicantState state = SupplicantState.values()[message.arg1];
			// Wi-Fi was already on at launch and nothing is logged yet, so this COMPLETED
			// describes the existing connection, not a change seen here.
			if ((!m_bWifiOn)
					&& (SupplicantState.COMPLETED.equals(state))
					&& (0 == m_strToastMsgList.size())) {
				//　元からWi-Fiが使用中なら、最初のCOMPLETEDは無視する
				return;
			}
			// A new scan clears the log, so the list shows only the current scan-to-connect
			// sequence.
			if (SupplicantState.SCANNING.equals(state)) {
				m_strToastMsgList.clear();
			}
			int limit = 3;
			if (m_bPortraitMode) {
				limit = 8;
			}
			// Keeps the list at the limit: in portrait with 8 entries, index 0 is removed and the
			// new state added, leaving 8.
			if (m_strToastMsgList.size() >= limit) {
				m_strToastMsgList.remove(0);
			}
			m_strToastMsgList.add(state.name());
			m_aryAdapter.notifyDataSetChanged();
			// Selects the position after the last row so the newest state scrolls into view.
			m_ToastListview.setSelection(m_ToastListview.getCount());

			displayNetworkStatus();
		}
	}

	/**
	 * IPv4から表示用アドレスを取得する
	 * @param ip int型IP情報
	 * @return 1バイトごとに . で区切ったIP
	 */
	private String getDisplayIpAddress(int ip) {
		return ((ip >> 0) & 0xFF) + "."
				+ ((ip >> 8) & 0xFF) + "."
				+ ((ip >> 16) & 0xFF) + "."
				+ ((ip >> 24) & 0xFF);
	}

	/**
	 * Picks one of five titles: off (all values cleared), scanning, connected as judged by
	 * Utility.canGetApInfo, obtaining an IP address, or otherwise connecting. Only the connected
	 * branch reads DhcpInfo, because gateway, mask and DNS mean nothing before that.
	 */
	private void displayNetworkStatus() {
		Context context = getApplicationContext();
		WifiManager wifiManager =
				(WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (null == wifiManager) {
			showToast(getString(R.string.Toast_Wifi_Disabled),
					Toast.LENGTH_LONG);
			return;
		}

		int stat = wifiManager.getWifiState();
		boolean bOn = wifiManager.isWifiEnabled();
		// Enabled is not enough on its own: a disabling, disabled or unknown state also shows the
		// off title, while ENABLING falls through to the connection info.
		if ((!bOn)
				|| (WifiManager.WIFI_STATE_DISABLED == stat)
				|| (WifiManager.WIFI_STATE_DISABLING == stat)
				|| (WifiManager.WIFI_STATE_UNKNOWN == stat)
				) {
			m_TextTitle.setText(R.string.Title_Status_1);
			for (int i = 0; i < m_Text_Value.length; i++) {
				m_Text_Value[i].setText("");
			}
			return;
		}

		WifiInfo info = wifiManager.getConnectionInfo();
		// Only the final branch uses this, to tell address acquisition apart from the other
		// connecting states.
		DetailedState detailedState = WifiInfo.getDetailedStateOf(info.getSupplicantState());
		if (info.getSupplicantState() == SupplicantState.SCANNING) {
			m_TextTitle.setText(R.string.Title_Status_2);
			m_Text_Value[0].setText("");
			m_Text_Value[1].setText("");
			m_Text_Value[2].setText("");
			// Row 3 holds the device MAC, the only value kept while scanning.
			m_Text_Value[3].setText(info.getMacAddress());
			m_Text_Value[4].setText("");
			m_Text_Value[5].setText("");
			m_Text_Value[6].setText("");
			m_Text_Value[7].setText("");
			m_Text_Value[8].setText("");

		} else 	if (Utility.canGetApInfo(info)) {
			String ssid = info.getSSID();
			String bssid = info.getBSSID();
			// This is the only place rows 0 and 5 get their labels set; the other branches leave
			// whatever text the labels already hold.
			m_Text_Label[0].setText(getString(R.string.Wifi_Info_Label_SSID));
			m_Text_Label[5].setText(getString(R.string.Wifi_Info_Label_MAC));
			DhcpInfo dhcp = wifiManager.getDhcpInfo();
			m_TextTitle.setText(R.string.Title_Status_5);
			if (info.getHiddenSSID()) {
				m_Text_Value[0].setText(
						ssid + getString(R.string.Wifi_Info_Label_HIDDEN));
			} else {
				m_Text_Value[0].setText(ssid);
			}

			String level = "";
			try {
				int rs = info.getRssi();
				// With 101 levels the RSSI maps to 0..100 and is shown as a percentage; if this
				// throws, level stays empty and only the link speed is shown.
				int l = WifiManager.calculateSignalLevel(rs, 101);
				level = l + "[%] ";
			} catch (Exception e) {
				Log.d(Const.TAG, "Level is null.");
			}

			m_Text_Value[1].setText(level + info.getLinkSpeed() +
					getString(R.string.Wifi_Info_Label_MBPS));
			m_Text_Value[2].setText(getDisplayIpAddress(info.getIpAddress()));
			m_Text_Value[3].setText(info.getMacAddress());
			m_Text_Value[4].setText(getDisplayIpAddress(dhcp.gateway));
			m_Text_Value[5].setText(bssid);
			m_Text_Value[6].setText(getDisplayIpAddress(dhcp.netmask));
			m_Text_Value[7].setText(getDisplayIpAddress(dhcp.dns1));
			m_Text_Value[8].setText(getDisplayIpAddress(dhcp.dns2));

			//　消去
			if (m_Check_Erase.isChecked() && m_bWifiOn) {
				m_Handler.sendEmptyMessageDelayed(EVENT_END, Const.DISPLAY_OFF_DELAY);
			}
		} else {
			if (detailedState == DetailedState.OBTAINING_IPADDR) {
				m_TextTitle.setText(R.string.Title_Status_4);
			} else {
				m_TextTitle.setText(R.string.Title_Status_3);
			}
			m_Text_Value[0].setText(info.getSSID());

			String level = "";
			try {
				int rs = info.getRssi();
				int l = WifiManager.calculateSignalLevel(rs, 101);
				level = l + "[%] ";
			} catch (Exception e) {
				Log.d(Const.TAG, "Level is null.");
			}

			m_Text_Value[1].setText(level + info.getLinkSpeed() +
					getString(R.string.Wifi_Info_Label_MBPS));
			m_Text_Value[2].setText(getDisplayIpAddress(info.getIpAddress()));
			m_Text_Value[3].setText(info.getMacAddress());
			m_Text_Value[4].setText("");
			m_Text_Value[5].setText(info.getBSSID());
			m_Text_Value[6].setText("");
			m_Text_Value[7].setText("");
			m_Text_Value[8].setText("");
		}
	}

	/**
	 * Cancels the previous toast first, so a new message replaces the old one instead of queuing
	 * behind it.
	 */
	private void showToast(String msg, int length) {
		if (null != m_Toast) {
			m_Toast.cancel();
		}

		m_Toast = Toast.makeText(getApplicationContext(), msg, length);
		m_Toast.show();
	}

	/**
	 * Saves the log under "state" and the Wi-Fi flag under "wifiOn", the keys
	 * onRestoreInstanceState reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (null != m_strToastMsgList) {
			CharSequence[] chars = new CharSequence[m_strToastMsgList.size()];
			m_strToastMsgList.toArray(chars);
			outState.putCharSequenceArray("state", chars);
		}
		outState.putBoolean("wifiOn", m_bWifiOn);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// This runs after onCreate's startMyActivity, so the restored log and flag replace the
		// empty list and the false flag it set; after a rotation Wi-Fi is already on, and without
		// this restore the auto-finish would be lost.
		m_strToastMsgList = new ArrayList<>();
		CharSequence[] array = savedInstanceState.getCharSequenceArray("state");
		if (null != array) {
			for (CharSequence msg : array) {
				m_strToastMsgList.add(msg.toString());
			}
		}
		m_bWifiOn = savedInstanceState.getBoolean("wifiOn");
	}

	/**
	 * Adds the overlay log window on each resume; onPause removes it, so every add has a matching
	 * remove. Until the overlay permission is granted, nothing is added or registered.
	 */
	@Override
	public void onResume() {
		// Without overlay permission neither the overlay nor the receiver is set up, so the screen
		// shows only the state captured when startMyActivity ran.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				&& (!Settings.canDrawOverlays(this))) {
			super.onResume();
			return;
		}
		Context context = getApplicationContext();
		WindowManager windowManager = (WindowManager) context.getSystemService(WINDOW_SERVICE);
		if (null != windowManager) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			LayoutInflater inflater = LayoutInflater.from(this);
			// 親を渡してレイアウトパラメータを有効にする
			FrameLayout parent = new FrameLayout(this);
			// Inflating against a throwaway parent, without attaching it, lets the layout's root
			// parameters be read.
			m_ToastListview = (ListView) inflater.inflate(
					R.layout.overlay_toastlist, parent, false);

			WindowManager.LayoutParams param = new WindowManager.LayoutParams();
			param.height = WindowManager.LayoutParams.WRAP_CONTENT;
			// TYPE_APPLICATION_OVERLAY is required from Android O; earlier versions use
			// TYPE_TOAST.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				param.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			} else {
				param.type = WindowManager.LayoutParams.TYPE_TOAST;
			}
			// The overlay never takes focus, and touches outside it pass on, so the activity's
			// buttons below stay usable.
			param.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			param.alpha = 0.48f;
			// Portrait: 70% of screen width, centered at the top (756 px on a 1080 px screen);
			// landscape: 30%, at the top start corner.
			if (m_bPortraitMode) {
				param.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
				param.width = (int)(metrics.widthPixels * 0.7);
			} else {
				param.gravity = Gravity.START | Gravity.TOP;
				param.width = (int)(metrics.widthPixels * 0.3);
			}
			windowManager.addView(m_ToastListview, param);

			// Keeps a list restored from the saved state instead of replacing it.
			if (null == m_strToastMsgList) {
				m_strToastMsgList = new ArrayList<>();
			}
			// The adapter wraps this same list, so mainProcess's edits appear after
			// notifyDataSetChanged.
			m_aryAdapter = new ArrayAdapter<>(
					context, R.layout.toastlist, m_strToastMsgList);
			m_ToastListview.setAdapter(m_aryAdapter);
		}

		m_Receiver = new RcvNetworkEvent();
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// Registered on the application context; onPause unregisters through the same context and
		// clears the field so it is unregistered only once.
		context.registerReceiver(m_Receiver, filter);
		super.onResume();
	}

	@Override
	public void onPause() {
		Context context = getApplicationContext();
		if (null != m_Receiver) {
			context.unregisterReceiver(m_Receiver);
			m_Receiver = null;
		}
		if (null != m_ToastListview) {
			WindowManager windowManager = (WindowManager) context.getSystemService(WINDOW_SERVICE);
			if (null != windowManager) {
				// Removes the overlay window now, so a new one can be added on the next onResume
				// without leaving an orphan on screen.
				windowManager.removeViewImmediate(m_ToastListview);
			}
			m_ToastListview = null;
		}
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Opens the system overlay-permission page for this package; the answer arrives in
	 * onActivityResult under REQUEST_PERMISSION_SCREEN.
	 */
	private void startScreenPermitActivity() {
		Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
				Uri.parse("package:" + getPackageName()));
		startActivityForResult(intent, REQUEST_PERMISSION_SCREEN);
	}

	/**
	 * Must run before onResume, because m_bPortraitMode sets the overlay placement and the log
	 * limit.
	 */
	private void startMyActivity() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		Configuration config = getResources().getConfiguration();
		// Portrait: panel 95% of the screen width at the bottom center; landscape: 60% at the
		// bottom end, e.g. 1152 px on a 1920 px wide screen.
		if (Configuration.ORIENTATION_PORTRAIT == config.orientation) {
			m_bPortraitMode = true;
			param.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
			param.width = (int)(metrics.widthPixels * 0.95);
		} else {
			m_bPortraitMode = false;
			param.gravity = Gravity.END | Gravity.BOTTOM;
			param.width = (int)(metrics.widthPixels * 0.6);
		}

		View layout = findViewById(R.id.main_view);
		layout.setLayoutParams(param);
		m_TextTitle = layout.findViewById(R.id.TextTitle_Label);
		m_Button_Off = layout.findViewById(R.id.button_off);
		m_Button_Close = layout.findViewById(R.id.button_close);
		m_Text_Label[0] = layout.findViewById(R.id.TextNo1_Label);
		m_Text_Value[0] = layout.findViewById(R.id.TextNo1_Value);
		m_Text_Label[1] = layout.findViewById(R.id.TextNo2_Label);
		m_Text_Value[1] = layout.findViewById(R.id.TextNo2_Value);
		m_Text_Label[2] = layout.findViewById(R.id.TextNo3_Label);
		m_Text_Value[2] = layout.findViewById(R.id.TextNo3_Value);
		m_Text_Label[3] = layout.findViewById(R.id.TextNo4_Label);
		m_Text_Value[3] = layout.findViewById(R.id.TextNo4_Value);
		m_Text_Label[4] = layout.findViewById(R.id.TextNo5_Label);
		m_Text_Value[4] = layout.findViewById(R.id.TextNo5_Value);
		m_Text_Label[5] = layout.findViewById(R.id.TextNo6_Label);
		m_Text_Value[5] = layout.findViewById(R.id.TextNo6_Value);
		m_Text_Label[6] = layout.findViewById(R.id.TextNo7_Label);
		m_Text_Value[6] = layout.findViewById(R.id.TextNo7_Value);
		m_Text_Label[7] = layout.findViewById(R.id.TextNo8_Label);
		m_Text_Value[7] = layout.findViewById(R.id.TextNo8_Value);
		m_Text_Label[8] = layout.findViewById(R.id.TextNo9_Label);
		m_Text_Value[8] = layout.findViewById(R.id.TextNo9_Value);
		m_Check_Erase = layout.findViewById(R.id.Check_Erase);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext());
		boolean erase = pref.getBoolean(Const.PREF_CHECK_ERASE, true);
		m_Check_Erase.setChecked(erase);
		m_Button_Off.setOnLongClickListener(this);
		m_Button_Close.setOnClickListener(this);
		m_Check_Erase.setOnClickListener(this);

		// From API 21 onward the device-MAC row (index 3) is hidden; its value is still written.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
			m_Text_Label[3].setVisibility(View.GONE);
			m_Text_Value[3].setVisibility(View.GONE);
		}

		//　今の状態を表示する
		displayNetworkStatus();

		// The log starts empty here, so mainProcess's first-COMPLETED check sees size 0.
		m_strToastMsgList = new ArrayList<>();

		Context context = getApplicationContext();
		m_bWifiOn = false;
		WifiManager wifiManager =
				(WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (null == wifiManager) {
			showToast(getString(R.string.Toast_Wifi_Disabled),
					Toast.LENGTH_LONG);
			return;
		}

		// The flag is set before enabling, so it stays true even when setWifiEnabled fails and
		// Toast_Message_4 is shown.
		boolean bOn = wifiManager.isWifiEnabled();
		if (!bOn) {
			//　電波Onする
			m_bWifiOn = true;
			bOn = wifiManager.setWifiEnabled(true);
			if (bOn) {
				showToast(getString(R.string.Toast_Message_1),
						Toast.LENGTH_LONG);
			} else {
				showToast(getString(R.string.Toast_Message_4),
						Toast.LENGTH_LONG);
			}
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_act_wifi_status);
		// Without the permission only the content view is set; startMyActivity waits for
		// onActivityResult.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				&& (!Settings.canDrawOverlays(this))) {
			//　パーミッションが無い場合は画面を開いて設定してもらう
			startScreenPermitActivity();
			return;
		}
		startMyActivity();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
				|| (requestCode != REQUEST_PERMISSION_SCREEN) ){
			return;
		}

		// Permission granted: the screen is set up now and onResume adds the overlay. Refused: the
		// screen explains why and closes.
		if (Settings.canDrawOverlays(this)) {
			startMyActivity();
		} else {
			Toast.makeText(this, getString(R.string.Toast_Perm_reason_1),
					Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Removes the overlay if it is still attached when the activity is destroyed.
		if (null != m_ToastListview) {

			Context context = getApplicationContext();
			WindowManager windowManager = (WindowManager) context.getSystemService(WINDOW_SERVICE);
			if (null != windowManager) {
				windowManager.removeViewImmediate(m_ToastListview);
			}
			m_ToastListview = null;
		}
	}

	@Override
	public boolean onLongClick(View view) {
		// Only a long press on Off disables Wi-Fi; it then finishes and ends the whole process.
		if (view.equals(m_Button_Off)) {
			//　電波をOFFする
			Context context = getApplicationContext();
			WifiManager wifiManager =
					(WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (null != wifiManager) {
				wifiManager.setWifiEnabled(false);
			}

			finish();
			Process.killProcess(Process.myPid());
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View view) {
		Context context = getApplicationContext();
		// A checkbox click writes its new state at once; apply saves it in the background, and
		// startMyActivity reads it next launch with true as the default.
		if (view.equals(m_Check_Erase)) {
			final SharedPreferences pref =
					PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean(Const.PREF_CHECK_ERASE, m_Check_Erase.isChecked());
			editor.apply();
		} else if (view.equals(m_Button_Close)) {
			finish();
			Process.killProcess(Process.myPid());
		}
	}

	/** ネットワークイベントのレシーバー */
	private class RcvNetworkEvent extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
				// The state goes into arg1 as its ordinal because a Message carries plain ints;
				// mainProcess turns it back into the enum.
				SupplicantState supplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
				Message message = Message.obtain(
						m_Handler, EVENT_SUPPLI, supplicantState.ordinal(), 0);
				m_Handler.sendMessage(message);
			} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
				NetworkInfo nwInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

				NetworkInfo.DetailedState nwState = nwInfo.getDetailedState();
				// Only CONNECTED triggers a refresh; other network states reach the display
				// through supplicant events.
				if (NetworkInfo.DetailedState.CONNECTED == nwState) {
					m_Handler.sendEmptyMessage(EVENT_NETWORK);

					//　消去
					if (m_Check_Erase.isChecked() && m_bWifiOn) {
						m_Handler.sendEmptyMessageDelayed(EVENT_END, Const.DISPLAY_OFF_DELAY);
					}
				}
			} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
				//　Wi-Fi接続状態が変化
				int stat = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
				// Off-type states post a refresh so the off title and cleared rows appear;
				// enabling and enabled are not forwarded.
				if ((WifiManager.WIFI_STATE_DISABLED == stat)
						|| (WifiManager.WIFI_STATE_DISABLING == stat)
						|| (WifiManager.WIFI_STATE_UNKNOWN == stat)) {
					m_Handler.sendEmptyMessage(EVENT_NETWORK);
				}
			}
		}
	}
}
