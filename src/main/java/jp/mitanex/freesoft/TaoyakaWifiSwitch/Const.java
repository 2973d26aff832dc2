package jp.mitanex.freesoft.TaoyakaWifiSwitch;

/**
 * Const
 */
/* package */ class Const {

	// common Strings
	public static final String TAG = "TaoyakaWifiSwitch";
	public static final String PREF_CHECK_ERASE = "Pref_Check_Erase";

	//　Wi-Fi接続状態
	public static final int WIFI_STAT_OFF = 1;//電源OFF
	public static final int WIFI_STAT_CON = 2;//接続済み
	public static final int WIFI_STAT_DIS = 3;//　電源ON、未接続

	//　画面を消去するまでの時間(msec)
	public static final int DISPLAY_OFF_DELAY = 2000;

}
