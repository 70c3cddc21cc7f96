/*
 * Runs the Wi-Fi status screen under Robolectric. setUp gives the shadowed WifiManager a fixed
 * connection, DHCP values, a netmask property and a signal level. broadcastConnected must run
 * before a row check, so that the receiver's readConnection copies those values into its static
 * fields. Each test opens the status screen through the log screen's Status button. rows then
 * advances the looper by 500 ms and reads the table into a map from title to value.
 */
package com.symbol.fusionlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LoggerWifiStatusTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	private final WifiInfo info = ShadowWifiInfo.newInstance();

	@Before
	public void setUp() {
		// Wi-Fi starts enabled so the table is filled; wifiOffEmptiesTable and the Back test turn
		// it off later.
		wifi.setWifiEnabled(true);
		shadowOf(info).setSSID("HomeNet");
		shadowOf(info).setBSSID("00:11:22:33:44:55");
		shadowOf(info).setMacAddress("66:77:88:99:aa:bb");
		shadowOf(info).setRssi(-60);
		shadowOf(info).setLinkSpeed(54);
		// 2437 MHz gives channel (2437 - 2407) / 5 = 6, the value expected in the Channel row.
		shadowOf(info).setFrequency(2437);
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0f00000a; // 10.0.0.15, little-endian as on the device
		// Decoded the same way as the IP address: the low byte, 0x0a, comes first, giving
		// 10.0.0.1.
		dhcp.gateway = 0x0100000a;
		dhcp.dns1 = 0x0800000a;
		dhcp.dns2 = 0x0900000a;
		shadowOf(wifi).setDhcpInfo(dhcp);
		// The Netmask row expects exactly this property value.
		ShadowSystemProperties.override("dhcp.wlan0.mask", "255.255.255.0");
		ShadowWifiManager.setSignalLevelInPercent(0.7f); // the host's level for any RSSI: 2 of 0 to 3
	}

	private void broadcast(Intent intent) {
		context.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void broadcastConnected() {
		// A CONNECTED state is what makes the receiver call readConnection.
		NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, connected)
				.putExtra(WifiManager.EXTRA_BSSID, "00:11:22:33:44:55"));
	}

	/** Opens the status screen from the log screen's Status button. */
	private LoggerWifiStatus openStatus() {
		FusionLogger logger = Robolectric.buildActivity(FusionLogger.class).setup().get();
		logger.findViewById(R.id.statusbutton).performClick();
		// Clicking Status only records the started intent; the test checks its target class and
		// then builds the activity from it.
		Intent intent = shadowOf(logger).getNextStartedActivity();
		assertEquals(LoggerWifiStatus.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(LoggerWifiStatus.class, intent).setup().get();
	}

	/** The table's rows, title to value, after the next 500 ms refresh. */
	private static Map<String, String> rows(LoggerWifiStatus activity) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		TableLayout table = activity.findViewById(R.id.table);
		Map<String, String> rows = new LinkedHashMap<>();
		for (int i = 0; i < table.getChildCount(); i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			// Each row's first child is taken as the title and its third child as the value; the
			// middle child is skipped.
			rows.put(((TextView) row.getChildAt(0)).getText().toString(), ((TextView) row.getChildAt(2)).getText().toString());
		}
		return rows;
	}

	@Test
	public void statusScreenShowsConnection() {
		broadcastConnected();
		LoggerWifiStatus activity = openStatus();
		Map<String, String> expected = new LinkedHashMap<>();
		expected.put("SSID", "HomeNet");
		// CONNECTED's detailed-state index selects the status text "Connected".
		expected.put("Status", "Connected");
		expected.put("MAC address", "66:77:88:99:aa:bb");
		expected.put("AP MAC address", "00:11:22:33:44:55");
		// Level 2 from the shadow's override is shown as "Good".
		expected.put("Signal strength", "Good");
		expected.put("Channel", "6");
		expected.put("RSSI", "-60dBm");
		expected.put("Link speed", "54Mbps");
		expected.put("IP address", "10.0.0.15");
		expected.put("Gateway", "10.0.0.1");
		expected.put("Netmask", "255.255.255.0");
		expected.put("DNS 1", "10.0.0.8");
		expected.put("DNS 2", "10.0.0.9");
		assertEquals(expected, rows(activity));
	}

	@Test
	public void wifiOffEmptiesTable() {
		broadcastConnected();
		LoggerWifiStatus activity = openStatus();
		assertFalse(rows(activity).isEmpty());
		// Both the manager's flag and the broadcast are changed, so the screen sees Wi-Fi off by
		// either route.
		wifi.setWifiEnabled(false);
		broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		assertTrue(rows(activity).isEmpty());
	}

	@Test
	public void supplicantAndRssiEventsUpdateRows() {
		broadcastConnected();
		LoggerWifiStatus activity = openStatus();
		broadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.COMPLETED));
		// Level 0 is expected to read "Poor" once the RSSI event recomputes statussignalstrength.
		ShadowWifiManager.setSignalLevelInPercent(0f);
		broadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -95));
		Map<String, String> rows = rows(activity);
		// The supplicant branch sets the index to -1, so the screen capitalises COMPLETED to
		// "Completed".
		assertEquals("Completed", rows.get("Status"));
		assertEquals("-95dBm", rows.get("RSSI"));
		assertEquals("Poor", rows.get("Signal strength"));
	}

	@Test
	public void channelFollowsFrequencyBand() {
		// The pairs trace each channel rule: (2412 - 2407) / 5 = 1; 2484 takes the special case
		// 14; (5180 - 5000) / 5 = 36.
		int[][] frequencyToChannel = {{2412, 1}, {2484, 14}, {5180, 36}};
		for (int[] pair : frequencyToChannel) {
			shadowOf(info).setFrequency(pair[0]);
			broadcastConnected();
			// The static field is checked directly, and no screen is opened.
			assertEquals(pair[1], FusionLoggerReceiver.channel_number);
		}
	}

	@Test
	public void backGoesHomeWithWifiOffAndFinishesWithWifiOn() {
		LoggerWifiStatus activity = openStatus();
		wifi.setWifiEnabled(false);
		// Reuses the key helper from the log screen tests and expects the same Back behaviour.
		FusionLoggerTest.pressBack(activity);
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertFalse(activity.isFinishing());

		wifi.setWifiEnabled(true);
		FusionLoggerTest.pressBack(activity);
		assertTrue(activity.isFinishing());
	}
}
