/*
 * Turns Wi-Fi broadcasts into timestamped log lines and into static connection values. onReceive
 * picks a branch by action, updates that branch's static fields and builds one event text. Only a
 * network-state event whose state is CONNECTED calls readConnection, which reads the live WifiInfo
 * for MAC, link speed, RSSI and channel. Any other action returns before a line is written, so the
 * log holds just the four handled kinds of event.
 */
package com.symbol.fusionlogger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/*
 * Collects the wireless events: one line for each broadcast goes to loglistItems, which the log
 * screen shows, and the latest connection values go to the fields that the status screen reads.
 */
public class FusionLoggerReceiver extends BroadcastReceiver {
	/**
	 * Shared through a static field, so every receiver instance appends to the same buffer; each
	 * entry has the form "yyyy-MM-dd HH:mm:ss event" plus a newline, and nothing here ever trims
	 * it.
	 */
	public static StringBuffer loglistItems = new StringBuffer();
	public static String networkinfostate;
	public static String statusprofile;
	public static int mProfileStatusIndex = -1; // index into logger_wifi_status_codes, -1 for none
	public static String summarybssid;
	public static String statusMacAddress;
	public static String macaddres; // filled by the status screen
	/**
	 * Stays -1 until readConnection or an RSSI event sets it.
	 */
	public static int statuslinkspeed = -1;
	public static int statusmrssi = -1;
	public static int statussignalstrength; // index into wifi_signal
	public static String statuschannel; // frequency in MHz
	public static int channel_number;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String event;
		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
			// A broadcast without the extra reads as WIFI_STATE_UNKNOWN, which falls through to
			// "Wi-Fi state " followed by that constant's number.
			int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			event = (state == WifiManager.WIFI_STATE_ENABLED) ? "Wi-Fi enabled"
					: (state == WifiManager.WIFI_STATE_DISABLED) ? "Wi-Fi disabled" : "Wi-Fi state " + state;
		} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
			NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			// Set whether or not the NetworkInfo extra is present, so it can become null, and the
			// line then ends with " BSSID: null".
			summarybssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);
			event = "Network state: ";
			if (info != null) {
				networkinfostate = info.getState().name();
				statusprofile = info.getDetailedState().name();
				// The position of the detailed state in its enum, for example CONNECTED's ordinal.
				mProfileStatusIndex = info.getDetailedState().ordinal();
				event += statusprofile;
				// Other states leave the MAC, speed, RSSI and channel fields holding their last
				// connected values.
				if (info.getState() == NetworkInfo.State.CONNECTED)
					readConnection(context);
			}
			event += " BSSID: " + summarybssid;
		} else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
			// If the extra is missing, statusprofile and the index keep their old values, and
			// string concatenation logs "Supplicant state: null".
			SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
			if (state != null) {
				statusprofile = state.name();
				mProfileStatusIndex = -1; // no mapped code: the status screen capitalises it
			}
			event = "Supplicant state: " + state;
		} else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
			// A missing extra gives -1, which is then passed to calculateSignalLevel as if it were
			// a reading.
			statusmrssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -1);
			// Maps the dBm value onto one of 4 levels, 0 to 3; readConnection computes it the same
			// way.
			statussignalstrength = WifiManager.calculateSignalLevel(statusmrssi, 4);
			event = "RSSI: " + statusmrssi + "dBm";
		} else {
			return;
		}
		// A new formatter is built for each event; Locale.US keeps the digits in ASCII, which the
		// tests' regular expression expects.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		loglistItems.append(time).append(' ').append(event).append('\n');
	}

	/*
	 * read the values of the connection that has come up
	 */
	private void readConnection(Context context) {
		// Uses the application context for the Wi-Fi service rather than the receiving context.
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo == null)
			return;
		statusMacAddress = wifiInfo.getMacAddress();
		statuslinkspeed = wifiInfo.getLinkSpeed();
		statusmrssi = wifiInfo.getRssi();
		statussignalstrength = WifiManager.calculateSignalLevel(statusmrssi, 4);
		int frequency = wifiInfo.getFrequency();
		statuschannel = Integer.toString(frequency);
		// 2484 needs its own case because the 2.4 GHz formula would give (2484 - 2407) / 5 = 15.
		// Other examples: 2437 gives (2437 - 2407) / 5 = 6, and 5180 gives (5180 - 5000) / 5 = 36.
		if (frequency == 2484)
			channel_number = 14;
		else if (frequency < 5000)
			channel_number = (frequency - 2407) / 5; // 2.4 GHz
		else
			channel_number = (frequency - 5000) / 5; // 5 GHz
	}
}
