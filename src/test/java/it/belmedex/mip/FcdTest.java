/*
 * Exercises the FCD feature of PositionTracker through the running app: the settings switch, the
 * filtering of GPS fixes, how fixes are grouped into packets, and the prompt when GPS is off.
 * Fixes are injected through the shadow LocationManager, each after ten seconds of main-looper
 * time. The stub server writes each packet it receives as fcd-N.json in the data folder, and
 * packet() waits for that file.
 */
package it.belmedex.mip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.widget.Switch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import it.belmedex.mip.data.PositionTracker;

/** FCD switch, FCD tracking and upload. */
public class FcdTest extends AppTest {
	private static final double SPEED = 20; // m/s, 72 km/h

	/** A new upload server for each test, so its packets are numbered from 1. */
	@Before
	public void newServer() throws IOException {
		server.stop();
		// Old packet files are removed, so packet(1) cannot pick up a file left by an earlier
		// test.
		for (File f : data.listFiles((dir, name) -> name.startsWith("fcd-")))
			f.delete();
		server = Launcher.serve(data);
	}

	private static PositionTracker tracker(MainFragmentActivity activity) {
		return ((MiPApp) activity.getApplication()).getPositionTracker();
	}

	/** A GPS fix, 10 s after the last one as the tracker asks for. */
	private static void fix(MainFragmentActivity activity, double lat, double lng, double speed, long time) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Location l = fix(lat, lng);
		l.setSpeed((float) speed);
		l.setAccuracy(5);
		l.setTime(time);
		// Accuracy 5 m is what the packet reports as hdop. The time is set after fix(), so the
		// caller controls the age of the fix.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		Launcher.settle();
	}

	/** Packet n that the stub received, waiting for it. */
	private static JSONObject packet(int n) throws IOException, JSONException {
		File file = new File(data, "fcd-" + n + ".json");
		// idleUntil gives up after ten seconds, so a missing packet fails here rather than
		// hanging.
		assertTrue(Launcher.idleUntil(file::isFile));
		return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void sensorSwitchTurnsTrackingOnAndOffAndFollowsTheTracker() {
		MainFragmentActivity activity = launchAccepted(null);
		// Drawer item 5 is the screen that holds the toggleFCD switch.
		Launcher.openMenuItem(activity, 5);
		Switch sensor = (Switch) activity.findViewById(R.id.toggleFCD);
		assertFalse(sensor.isChecked());
		sensor.performClick();
		assertTrue(tracker(activity).isFCDEnabled());
		assertTrue(sensor.isChecked());
		// The state survives a restart of the service, also after the system ends it.
		ServiceController<PositionTracker> restarted = Robolectric.buildService(PositionTracker.class).create();
		assertTrue(restarted.get().isFCDEnabled());
		restarted.destroy();
		assertTrue(Robolectric.buildService(PositionTracker.class).create().get().isFCDEnabled());

		tracker(activity).setFCDEnabled(false);
		Launcher.settle();
		// The switch is expected to follow a change made directly on the tracker.
		assertFalse(sensor.isChecked());
		sensor.performClick();
		sensor.performClick();
		// Two clicks leave tracking off, as it was.
		assertFalse(tracker(activity).isFCDEnabled());
	}

	@Test
	public void movingFixesInPiedmontAreUploadedWhenTrackingStops() throws Exception {
		MainFragmentActivity activity = launchAccepted(null);
		tracker(activity).setFCDEnabled(true);
		long t = System.currentTimeMillis();
		// Of these seven fixes, only the ones at t and t + 30 s are expected in the packet. The
		// others are too slow, without speed, outside Piedmont, a minute old, or ten seconds after
		// an accepted fix.
		fix(activity, 45.07, 7.68, 5, t); // too slow to start
		fix(activity, 45.07, 7.68, -1, t); // no speed
		fix(activity, 48.85, 2.35, SPEED, t); // outside Piedmont
		fix(activity, 45.07, 7.68, SPEED, t - 60000); // too old
		fix(activity, 45.07, 7.68, SPEED, t);
		fix(activity, 45.08, 7.69, SPEED, t + 10000); // too close to the last
		fix(activity, 45.09, 7.70, SPEED, t + 30000);
		// Turning tracking off is expected to send what was collected.
		tracker(activity).setFCDEnabled(false);

		JSONObject packet = packet(1);
		JSONArray points = packet.getJSONArray("RD_data");
		assertEquals(2, points.length());
		assertEquals(45.07, points.getJSONObject(0).getDouble("lat"), 1e-9);
		assertEquals(7.70, points.getJSONObject(1).getDouble("lng"), 1e-9);
		// Speed goes out in km/h: 20 m/s times 3.6 is 72.
		assertEquals(SPEED * 3.6, points.getJSONObject(0).getDouble("speed"), 1e-3);
		assertEquals(5, points.getJSONObject(0).getDouble("hdop"), 1e-9);
		assertEquals("MiP-Android", packet.getString("source"));
		assertEquals("AU0002", packet.getString("vehicle_type"));
		// The packet's time range runs from its first point's timestamp to its last point's.
		assertEquals(points.getJSONObject(0).getString("timestamp"), packet.getString("start_time"));
		assertEquals(points.getJSONObject(1).getString("timestamp"), packet.getString("end_time"));
		assertNotNull(packet.getString("veh"));
		assertNotNull(packet.getString("generation_time"));
		// Without the test's setting, packets go to the upload server encrypted.
		assertTrue(PositionTracker.URL_UPLOAD.startsWith("https://"));
	}

	@Test
	public void fiveMinutesOfFixesOrLeavingPiedmontSendAPacket() throws Exception {
		MainFragmentActivity activity = launchAccepted(null);
		tracker(activity).setFCDEnabled(true);
		long t = System.currentTimeMillis();
		// Eleven fixes 30 s apart span 0 to 300 s, five minutes, with latitude from 45.00 to
		// 45.10; the test expects all of them in packet 1.
		for (int i = 0; i <= 10; i++)
			fix(activity, 45.0 + i * 0.01, 7.68, SPEED, t + i * 30000);
		assertEquals(11, packet(1).getJSONArray("RD_data").length());

		fix(activity, 45.2, 7.68, SPEED, t + 330000);
		// After packet 1, the fix at 46.6 is expected to close packet 2, which should hold two
		// points.
		fix(activity, 46.6, 7.68, SPEED, t + 360000); // out of the box
		JSONObject second = packet(2);
		assertEquals(2, second.getJSONArray("RD_data").length());
	}

	@Test
	public void singleFixPacketHasItsEndTime() throws Exception {
		MainFragmentActivity activity = launchAccepted(null);
		tracker(activity).setFCDEnabled(true);
		fix(activity, 45.07, 7.68, SPEED, System.currentTimeMillis());
		tracker(activity).setFCDEnabled(false);
		JSONObject packet = packet(1);
		// With one point, the end time is expected to equal the start time rather than be missing.
		assertEquals(packet.getString("start_time"), packet.getString("end_time"));
	}

	@Test
	public void gpsOffAsksToEnableItAndTurnsTheSensorOnOnReturn() {
		MainFragmentActivity activity = launchAccepted(null);
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		tracker(activity).setFCDEnabled(true);
		Launcher.settle();
		// With GPS off, enabling is refused and the enableGpsDialog is shown instead.
		assertFalse(tracker(activity).isFCDEnabled());
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("enableGpsDialog");
		press((AlertDialog) dialog.getDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Result code 0 is RESULT_CANCELED, so tracking is expected to turn on because the GPS
		// provider is now enabled, not because of the result code.
		shadowOf(activity).receiveResult(settings, 0, null);
		assertTrue(tracker(activity).isFCDEnabled());
	}
}
