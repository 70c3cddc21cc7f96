/*
 * Runs the log screen under Robolectric. Wi-Fi broadcasts are sent through the application context
 * and the main looper is idled, so the receiver appends its lines. The tests then read the log
 * view, the saved files, the toast and the auto-scroll config file. The receiver's static buffer
 * and the config file outlive a single activity, so setUp resets both before every test. pressBack
 * is shared with the status screen tests.
 */
package com.symbol.fusionlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FusionLoggerTest {
	/**
	 * The app-level context, through which the broadcasts reach the registered receiver.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The file in which the auto-scroll choice is kept; its whole content is one "EnableScroll="
	 * line.
	 */
	private final File conf = new File(Environment.getDataDirectory(), "tmp/fusionlogger.conf");

	@Before
	public void setUp() {
		// The buffer is static and can carry lines over from an earlier test, which would break
		// the exact-match assertions.
		FusionLoggerReceiver.loglistItems.setLength(0);
		// Deleting the file makes each start begin from the default, which
		// autoScrollChoiceIsKeptAcrossStarts expects to be true.
		conf.delete();
	}

	/** Starts the app as the launcher does; the README's start command runs this test. */
	private FusionLogger start() {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Fails early if the launcher intent would open some other activity first.
		assertEquals(FusionLogger.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(FusionLogger.class, launch).setup().get();
	}

	private static void wait500ms() {
		// Advances the main looper's clock by 500 ms so delayed work can run; the tests call it
		// before reading the log view.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private void broadcastWifiState(int state) {
		// sendBroadcast only queues delivery on the main looper; the idle() call below runs the
		// receiver before the caller goes on.
		context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(FusionLogger activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void startOpensLogScreen() {
		FusionLogger activity = start();
		assertEquals("Save", text(activity, R.id.savebutton));
		assertEquals("Clear", text(activity, R.id.clearbutton));
		assertEquals("Status", text(activity, R.id.statusbutton));
		assertEquals("Auto scroll", text(activity, R.id.autoscroll));
		// The buffer was emptied in setUp, so the freshly started screen shows no text.
		assertEquals("", text(activity, R.id.logstextview));
		CheckBox autoscroll = activity.findViewById(R.id.autoscroll);
		System.out.println("FusionLogger is showing: log text [" + text(activity, R.id.logstextview) + "], ["
				+ (autoscroll.isChecked() ? "x" : " ") + "] Auto scroll, buttons Save, Clear, Status");
	}

	@Test
	public void wifiEventsShowOnLogScreen() {
		FusionLogger activity = start();
		broadcastWifiState(WifiManager.WIFI_STATE_ENABLED);
		// This broadcast is not idled on its own; wait500ms delivers it and lets the screen
		// refresh.
		context.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -60));
		wait500ms();
		String log = text(activity, R.id.logstextview);
		// The pattern requires exactly two lines in order: a full timestamp with "Wi-Fi enabled",
		// then any prefix with "RSSI: -60dBm", each ending in a newline.
		assertTrue(log, log.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d Wi-Fi enabled\n.* RSSI: -60dBm\n"));
	}

	@Test
	public void saveWritesLogsToNamedFile() throws Exception {
		FusionLogger activity = start();
		broadcastWifiState(WifiManager.WIFI_STATE_ENABLED);
		// Save opens a dialog whose view is the EditText for the file name.
		activity.findViewById(R.id.savebutton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("mylogs");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The typed name is joined directly below external storage, so "mylogs" gives <external
		// dir>/mylogs.
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mylogs";
		// The file must equal the whole buffer exactly, newlines included.
		assertEquals(FusionLoggerReceiver.loglistItems.toString(), Files.readString(new File(path).toPath()));
		assertTrue(FusionLoggerReceiver.loglistItems.toString().contains("Wi-Fi enabled"));
		assertEquals("Logs saved to " + path, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveWithEmptyNameUsesDefaultAndCancelWritesNothing() throws Exception {
		FusionLogger activity = start();
		broadcastWifiState(WifiManager.WIFI_STATE_DISABLED);
		File external = Environment.getExternalStorageDirectory();

		activity.findViewById(R.id.savebutton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("cancelled");
		// The negative button must dismiss the dialog without creating the typed file.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(new File(external, "cancelled").exists());

		activity.findViewById(R.id.savebutton).performClick();
		// The second dialog is confirmed without typing a name, and the log then lands in
		// "wirelesslogs" below external storage.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(FusionLoggerReceiver.loglistItems.toString(), Files.readString(new File(external, "wirelesslogs").toPath()));
	}

	@Test
	public void clearEmptiesBufferAndScreen() {
		FusionLogger activity = start();
		broadcastWifiState(WifiManager.WIFI_STATE_ENABLED);
		wait500ms();
		// Clicking Clear must empty both the buffer and the view at once, with no looper wait.
		activity.findViewById(R.id.clearbutton).performClick();
		assertEquals("", FusionLoggerReceiver.loglistItems.toString());
		assertEquals("", text(activity, R.id.logstextview));

		// Logging must keep working after a clear, and new lines must appear on the emptied
		// screen.
		broadcastWifiState(WifiManager.WIFI_STATE_DISABLED);
		wait500ms();
		assertTrue(text(activity, R.id.logstextview).endsWith("Wi-Fi disabled\n"));
	}

	@Test
	public void autoScrollChoiceIsKeptAcrossStarts() throws Exception {
		ActivityController<FusionLogger> first = Robolectric.buildActivity(FusionLogger.class).setup();
		// The first start writes the default value to the file even before anything is clicked.
		assertEquals("EnableScroll=true\n", Files.readString(conf.toPath()));
		CheckBox box = first.get().findViewById(R.id.autoscroll);
		box.performClick();
		assertEquals("EnableScroll=false\n", Files.readString(conf.toPath()));
		// The first activity is destroyed so the second start has only the file to read the choice
		// from.
		first.pause().stop().destroy();

		FusionLogger second = Robolectric.buildActivity(FusionLogger.class).setup().get();
		box = second.findViewById(R.id.autoscroll);
		// The unchecked state is restored from the file, and a further click writes true again.
		assertFalse(box.isChecked());
		box.performClick();
		assertEquals("EnableScroll=true\n", Files.readString(conf.toPath()));
	}

	@Test
	public void backGoesHomeWithWifiOffAndFinishesWithWifiOn() {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		FusionLogger activity = start();
		// Turns the shadowed Wi-Fi off so the Back key takes the home-screen branch.
		wifi.setWifiEnabled(false);
		pressBack(activity);
		// With Wi-Fi off, Back starts the home screen and the activity stays open.
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertFalse(activity.isFinishing());

		wifi.setWifiEnabled(true);
		pressBack(activity);
		// With Wi-Fi on, Back finishes the activity instead.
		assertTrue(activity.isFinishing());
	}

	/**
	 * Sends a full key press, down then up; the status screen tests use it too.
	 */
	static void pressBack(android.app.Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
