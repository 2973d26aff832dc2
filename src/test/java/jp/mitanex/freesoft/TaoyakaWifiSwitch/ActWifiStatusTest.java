/*
 * Drives the Wi-Fi status activity under Robolectric and checks what it shows and does as Wi-Fi
 * changes. Each test sets the shadow WifiManager's enabled state and connection, builds the
 * activity with start, then feeds it broadcasts through send and its wrappers, idling the main
 * looper so receivers run before the asserts. Screen rows are read through rows and text, and the
 * floating state log through overlay and log, which read the ListView in the shadow window
 * manager. The last test checks the address rule in Utility.canGetApInfo on its own.
 */
package jp.mitanex.freesoft.TaoyakaWifiSwitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcelable;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActWifiStatusTest {
	/**
	 * The nine value views in screen order, so index 0 of rows is row 1 (SSID) and index 8 is row
	 * 9.
	 */
	private static final int[] VALUES = {R.id.TextNo1_Value, R.id.TextNo2_Value,
			R.id.TextNo3_Value, R.id.TextNo4_Value, R.id.TextNo5_Value, R.id.TextNo6_Value,
			R.id.TextNo7_Value, R.id.TextNo8_Value, R.id.TextNo9_Value};
	private Context app;
	private WifiManager wifi;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Grants the overlay permission by default, so every test gets the overlay unless it
		// revokes this before start.
		ShadowSettings.setCanDrawOverlays(true);
	}

	private ActivityController<ActWifiStatus> start(boolean wifiOn) {
		// Wi-Fi is set before the activity is built because the tests below treat the state at
		// creation as the "already on" or "turned on by us" case.
		wifi.setWifiEnabled(wifiOn);
		return Robolectric.buildActivity(ActWifiStatus.class).setup();
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		// The receivers are on the main looper, so idling it delivers the broadcast before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void supplicant(SupplicantState... states) {
		for (SupplicantState state : states) {
			// One broadcast per state, each idled, so the activity sees them in the given order.
			send(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
					.putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) state));
		}
	}

	private static Intent networkEvent(DetailedState state) {
		// The NetworkInfo is always flagged available and connected, so events differ only in
		// their detailed state.
		return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(
				WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
						state, ConnectivityManager.TYPE_WIFI, 0, true, true));
	}

	private void network(DetailedState state) {
		send(networkEvent(state));
	}

	private static WifiInfo info(SupplicantState state, String ip, String bssid) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		ShadowWifiInfo shadow = shadowOf(info);
		shadow.setSupplicantState(state);
		shadow.setSSID("home");
		shadow.setBSSID(bssid);
		shadow.setMacAddress("02:00:00:00:00:01");
		shadow.setInetAddress(InetAddress.getByName(ip));
		shadow.setLinkSpeed(54);
		return info;
	}

	/** Sets the device's connection in the given state, with its DHCP addresses. */
	private void connection(SupplicantState state) throws Exception {
		// The DHCP ints below are in the byte order DhcpInfo stores; the connected test expects
		// them shown as the gateway, netmask and two DNS rows.
		shadowOf(wifi).setConnectionInfo(info(state, "192.168.1.20", "00:11:22:33:44:55"));
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x0101A8C0;
		dhcp.netmask = 0x00FFFFFF;
		dhcp.dns1 = 0x08080808;
		dhcp.dns2 = 0x04040808;
		shadowOf(wifi).setDhcpInfo(dhcp);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static List<String> rows(Activity activity) {
		List<String> rows = new ArrayList<>();
		for (int id : VALUES) {
			rows.add(text(activity, id));
		}
		return rows;
	}

	private ListView overlay() {
		WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		ListView list = null;
		// Keeps the last ListView that getViews returns, so after a second start or a recreate the
		// newest overlay is read; null when none was attached.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
			if (view instanceof ListView) {
				list = (ListView) view;
			}
		}
		return list;
	}

	private List<String> log() {
		// Fails with a NullPointerException if no overlay is attached, so call it only after one
		// was set up.
		ListAdapter adapter = overlay().getAdapter();
		List<String> log = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			log.add((String) adapter.getItem(i));
		}
		return log;
	}

	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void startShowsTheScreenAndTheOverlayWhileResumed() {
		ActivityController<ActWifiStatus> controller = start(true);
		ActWifiStatus activity = controller.get();
		assertTrue(activity.getSupportActionBar().isShowing());
		assertFalse(text(activity, R.id.TextTitle_Label).isEmpty());
		assertEquals("SSID", text(activity, R.id.TextNo1_Label));
		assertEquals(View.GONE, activity.findViewById(R.id.TextNo4_Value).getVisibility());
		assertTrue(((CheckBox) activity.findViewById(R.id.Check_Erase)).isChecked());
		// A visible rect shows both buttons are laid out on screen, not just present.
		assertTrue(activity.findViewById(R.id.button_off).getGlobalVisibleRect(new Rect()));
		assertTrue(activity.findViewById(R.id.button_close).getGlobalVisibleRect(new Rect()));
		ListView list = overlay();
		assertTrue(list.isAttachedToWindow());
		controller.pause();
		// The overlay is detached on pause, so it lives only while the activity is resumed.
		assertFalse(list.isAttachedToWindow());
	}

	@Test
	public void withoutOverlayPermissionItAsksThenSetsUpWhenGranted() {
		ShadowSettings.setCanDrawOverlays(false);
		// Sticky, so a receiver registered during startup gets this event at once; the asserts
		// below show nothing starts before permission is granted.
		app.sendStickyBroadcast(networkEvent(DetailedState.CONNECTED));
		ActivityController<ActWifiStatus> controller = start(false);
		ActWifiStatus activity = controller.get();
		assertNull(overlay());
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
		assertEquals("package:" + app.getPackageName(), asked.getDataString());
		assertFalse(wifi.isWifiEnabled());

		ShadowSettings.setCanDrawOverlays(true);
		controller.pause();
		// The result arrives while paused, as it would after the settings screen, and resume then
		// completes the setup.
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
		controller.resume();
		assertTrue(wifi.isWifiEnabled());
		assertFalse(activity.isFinishing());
		assertNotNull(overlay());
	}

	@Test
	public void refusedOverlayPermissionToastsAndCloses() {
		ShadowSettings.setCanDrawOverlays(false);
		ActWifiStatus activity = start(false).get();
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Overlay permission is still off here, so the refusal path is taken.
		shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
		assertEquals(app.getString(R.string.Toast_Perm_reason_1), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertFalse(wifi.isWifiEnabled());
	}

	@Test
	public void wifiOffAtStartIsTurnedOnWithAToast() {
		start(false);
		assertTrue(wifi.isWifiEnabled());
		assertEquals(app.getString(R.string.Toast_Message_1), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wifiAlreadyOnGetsNoToastAndAFailureGetsItsOwn() {
		start(true);
		assertEquals(0, ShadowToast.shownToastCount());

		// Wi-Fi is turned off before it is made unmodifiable, since afterwards the activity's own
		// attempt to turn it on fails and should raise Toast_Message_4.
		wifi.setWifiEnabled(false);
		shadowOf(wifi).setWifiModifiable(false);
		Robolectric.buildActivity(ActWifiStatus.class).setup();
		assertEquals(app.getString(R.string.Toast_Message_4), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void connectedNetworkEventShowsTheConnection() throws Exception {
		ActWifiStatus activity = start(true).get();
		connection(SupplicantState.COMPLETED);
		network(DetailedState.CONNECTED);
		assertEquals(app.getString(R.string.Title_Status_5), text(activity, R.id.TextTitle_Label));
		// Row 2 joins a percentage with the link speed 54 from info; rows 5 to 9 are the IP,
		// gateway, BSSID, netmask and the two DNS servers.
		assertEquals(Arrays.asList(wifi.getConnectionInfo().getSSID(), "100[%] 54[Mbps]",
				"192.168.1.20", "02:00:00:00:00:01", "192.168.1.1", "00:11:22:33:44:55",
				"255.255.255.0", "8.8.8.8", "8.8.4.4"), rows(activity));
		assertEquals(app.getString(R.string.Wifi_Info_Label_MAC), text(activity, R.id.TextNo6_Label));
	}

	@Test
	public void statusFollowsEachSupplicantState() throws Exception {
		ActWifiStatus activity = start(true).get();
		connection(SupplicantState.SCANNING);
		supplicant(SupplicantState.SCANNING);
		assertEquals(app.getString(R.string.Title_Status_2), text(activity, R.id.TextTitle_Label));
		// While scanning only the MAC row is filled.
		assertEquals(Arrays.asList("", "", "", "02:00:00:00:00:01", "", "", "", "", ""),
				rows(activity));

		connection(SupplicantState.ASSOCIATING);
		supplicant(SupplicantState.ASSOCIATING);
		assertEquals(app.getString(R.string.Title_Status_3), text(activity, R.id.TextTitle_Label));
		assertEquals("00:11:22:33:44:55", text(activity, R.id.TextNo6_Value));
		assertEquals("", text(activity, R.id.TextNo5_Value));

		// Supplicant COMPLETED with no IP gives status 4, not the connected status 5, following
		// canGetApInfo.
		shadowOf(wifi).setConnectionInfo(
				info(SupplicantState.COMPLETED, "0.0.0.0", "00:11:22:33:44:55"));
		supplicant(SupplicantState.COMPLETED);
		assertEquals(app.getString(R.string.Title_Status_4), text(activity, R.id.TextTitle_Label));

		connection(SupplicantState.COMPLETED);
		wifi.getConnectionInfo().setHiddenSSID(true);
		supplicant(SupplicantState.COMPLETED);
		assertEquals(wifi.getConnectionInfo().getSSID() + app.getString(R.string.Wifi_Info_Label_HIDDEN),
				text(activity, R.id.TextNo1_Value));
	}

	@Test
	public void receiverRefreshesOnlyOnConnectedOrWifiOff() throws Exception {
		ActWifiStatus activity = start(true).get();
		connection(SupplicantState.COMPLETED);
		// The connection is complete with addresses, yet OBTAINING_IPADDR does not switch to the
		// connected title.
		network(DetailedState.OBTAINING_IPADDR);
		assertFalse(text(activity, R.id.TextTitle_Label).equals(
				app.getString(R.string.Title_Status_5)));

		network(DetailedState.CONNECTED);
		wifi.setWifiEnabled(false);
		// A WIFI_STATE_CHANGED broadcast without extras is enough; with Wi-Fi off every row is
		// cleared.
		send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		assertEquals(app.getString(R.string.Title_Status_1), text(activity, R.id.TextTitle_Label));
		assertEquals(Arrays.asList("", "", "", "", "", "", "", "", ""), rows(activity));
	}

	@Test
	public void supplicantStatesAreLogged() {
		start(false);
		// Four states go in and three come out, so the first ASSOCIATING never reaches the log.
		supplicant(SupplicantState.ASSOCIATING, SupplicantState.SCANNING,
				SupplicantState.ASSOCIATED, SupplicantState.COMPLETED);
		assertEquals(Arrays.asList("SCANNING", "ASSOCIATED", "COMPLETED"), log());
	}

	@Test
	public void portraitKeepsTheLastEight() {
		start(false);
		supplicant(SupplicantState.SCANNING);
		// Indices 4 to 11 of the enum are the eight states from AUTHENTICATING on; with SCANNING
		// first that makes nine, and keeping eight drops SCANNING.
		supplicant(Arrays.copyOfRange(SupplicantState.values(), 4, 12));
		assertEquals(8, log().size());
		assertEquals("AUTHENTICATING", log().get(0));
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeKeepsTheLastThree() {
		start(false);
		// Four states go in; three stay, the oldest (SCANNING) dropped.
		supplicant(SupplicantState.SCANNING, SupplicantState.AUTHENTICATING,
				SupplicantState.ASSOCIATING, SupplicantState.ASSOCIATED);
		assertEquals(Arrays.asList("AUTHENTICATING", "ASSOCIATING", "ASSOCIATED"), log());
	}

	@Test
	public void firstCompletedIsSkippedOnlyWhenWifiWasAlreadyOn() {
		start(true);
		supplicant(SupplicantState.COMPLETED);
		assertEquals(0, log().size());

		// A second activity is built; overlay reads its overlay since its ListView was added last.
		start(false);
		supplicant(SupplicantState.COMPLETED);
		assertEquals(Arrays.asList("COMPLETED"), log());
	}

	@Test
	public void closesTwoSecondsAfterTheConnectionItStarted() throws Exception {
		ActWifiStatus activity = start(false).get();
		connection(SupplicantState.COMPLETED);
		network(DetailedState.CONNECTED);
		// 1900 ms keeps it open and the next 100 ms closes it, so the delay is exactly 2000 ms.
		idleFor(1900);
		assertFalse(activity.isFinishing());
		idleFor(100);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void clearedBoxIsSavedRestoredAndKeepsTheScreenOpen() throws Exception {
		ActWifiStatus activity = start(false).get();
		activity.findViewById(R.id.Check_Erase).performClick();
		// Read with default true, so false proves the click wrote the preference.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app)
				.getBoolean(Const.PREF_CHECK_ERASE, true));
		connection(SupplicantState.COMPLETED);
		network(DetailedState.CONNECTED);
		idleFor(3000);
		assertFalse(activity.isFinishing());

		// A fresh activity reads the saved preference instead of the checked default.
		assertFalse(((CheckBox) start(true).get().findViewById(R.id.Check_Erase)).isChecked());
	}

	@Test
	public void staysOpenWhenWifiWasAlreadyOn() throws Exception {
		ActWifiStatus activity = start(true).get();
		connection(SupplicantState.COMPLETED);
		network(DetailedState.CONNECTED);
		idleFor(3000);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void longPressOnOffTurnsWifiOffAndEnds() {
		ActWifiStatus activity = start(true).get();
		activity.findViewById(R.id.button_off).performClick();
		// A plain click does nothing; only the long press acts.
		assertTrue(wifi.isWifiEnabled());
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.button_off).performLongClick();
		assertFalse(wifi.isWifiEnabled());
		assertTrue(activity.isFinishing());
		// ShadowProcess records the kill instead of ending the test JVM.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void closeButtonClosesAndEnds() {
		ActWifiStatus activity = start(true).get();
		activity.findViewById(R.id.button_close).performClick();
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void recreationKeepsTheLogAndTheAutoClose() throws Exception {
		ActivityController<ActWifiStatus> controller = start(false);
		supplicant(SupplicantState.SCANNING);
		// The log and the pending auto-close must both survive recreation; the close still fires
		// at 2000 ms on the new instance.
		controller.recreate();
		assertEquals(Arrays.asList("SCANNING"), log());

		connection(SupplicantState.COMPLETED);
		network(DetailedState.CONNECTED);
		idleFor(2000);
		assertTrue(controller.get().isFinishing());
	}

	// The rule behind the connected status and Utility.getWifiStatus
	@Test
	public void apInfoNeedsACompletedConnectionWithAddresses() throws Exception {
		assertFalse(Utility.canGetApInfo(null));
		assertFalse(Utility.canGetApInfo(info(SupplicantState.ASSOCIATED, "10.0.0.2", "00:11:22:33:44:55")));
		assertFalse(Utility.canGetApInfo(info(SupplicantState.COMPLETED, "0.0.0.0", "00:11:22:33:44:55")));
		assertFalse(Utility.canGetApInfo(info(SupplicantState.COMPLETED, "10.0.0.2", "")));
		assertTrue(Utility.canGetApInfo(info(SupplicantState.COMPLETED, "10.0.0.2", "00:11:22:33:44:55")));
	}
}
