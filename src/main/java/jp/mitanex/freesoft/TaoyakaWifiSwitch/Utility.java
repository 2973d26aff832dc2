/*
 * Sorts Wi-Fi into off, connected, or on but not connected. getWifiStatus checks the enabled flag
 * first and relies on canGetApInfo for the connected test, which ActWifiStatus also uses to choose
 * its connected display.
 */
package jp.mitanex.freesoft.TaoyakaWifiSwitch;

import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Utility
 */
/*package*/ class Utility {

	/**
	 * 現在のWi-Fi接続状態を取得する
	 * @param wifiManager wifiマネージャ
	 * @return 接続状態
	 */
	public static int getWifiStatus(WifiManager wifiManager) {
		if (!wifiManager.isWifiEnabled()) {
			return Const.WIFI_STAT_OFF;
		}

		WifiInfo info = wifiManager.getConnectionInfo();
		if (canGetApInfo(info)) {
			return Const.WIFI_STAT_CON;
		}

		return Const.WIFI_STAT_DIS;
	}

	/**
	 *  ネットワーク情報が取得できるか
	 * @param info WiFi接続情報
	 * @return true: 接続済み, false: まだ
	 */
	public static boolean canGetApInfo(WifiInfo info) {
		if (null == info) {
			return false;
		}

		// Connected needs all of: COMPLETED state, a non-zero IP and non-empty SSID and BSSID.
		// COMPLETED with DHCP still pending (IP 0) returns false.
		if (SupplicantState.COMPLETED != info.getSupplicantState()) {
			return false;
		}

		if (0 == info.getIpAddress()) {
			return false;
		}

		String ssid = info.getSSID();
		String apMac = info.getBSSID();
		return (null != apMac) && (apMac.length() > 0) && (null != ssid) && (ssid.length() > 0);
	}

}
