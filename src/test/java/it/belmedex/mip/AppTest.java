package it.belmedex.mip;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.Marker;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import it.belmedex.mip.view.SupportMapFragmentTraffic;

import stub.StubServer;

/** Runs the app from its launcher on the stub server, serving a copy of stubs/data. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static StubServer server;
	protected static File data;

	@BeforeClass
	public static void serve() throws IOException {
		data = Files.createTempDirectory("mip").toFile();
		for (File f : new File("stubs/data").listFiles())
			Files.copy(f.toPath(), new File(data, f.getName()).toPath());
		server = Launcher.serve(data);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/** The main activity's preferences, where the app keeps its settings. */
	protected static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MainFragmentActivity", Context.MODE_PRIVATE);
	}

	protected static void setLocation(boolean enabled) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, enabled);
	}

	/** A GPS fix taken now. */
	protected static Location fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	/** Launches the app with the terms already accepted and waits for the first data. */
	protected static MainFragmentActivity launchAccepted(String qualifiers) {
		prefs().edit().putBoolean("AcceptedTos", true).putBoolean("TrafficOn", true).commit();
		MainFragmentActivity activity = Launcher.launch(qualifiers).get();
		Launcher.awaitData(activity);
		Launcher.settle();
		return activity;
	}

	/** Holds back the app's background tasks, queued one after another, until the latch is counted down. */
	protected static CountDownLatch holdTasks() {
		CountDownLatch release = new CountDownLatch(1);
		AsyncTask.execute(() -> {
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		return release;
	}

	/** Waits for the background tasks queued so far, without running what they post to the main thread. */
	protected static void awaitTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.execute(done::countDown);
		done.await(10, TimeUnit.SECONDS);
	}

	protected static AlertDialog latestAlert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Presses a dialog button, as a tap does. */
	protected static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		Launcher.settle();
	}

	/** Draws a second of frames, as the screen would while view scrolls or slides. */
	protected static void frames(View view) {
		for (int frame = 0; frame < 60; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			view.computeScroll();
		}
	}

	protected static SupportMapFragmentTraffic map(MainFragmentActivity activity) {
		return (SupportMapFragmentTraffic) activity.getSupportFragmentManager()
				.findFragmentByTag(SupportMapFragmentTraffic.class.getName());
	}

	protected static List<String> markerTitles(MainFragmentActivity activity) {
		List<String> titles = new ArrayList<String>();
		for (Marker m : map(activity).getMap().getMarkers())
			titles.add(m.getTitle());
		return titles;
	}

	/** The map's first button of the given type (the track toggle, the newscast button). */
	protected static <T extends View> T mapButton(MainFragmentActivity activity, Class<T> type) {
		ViewGroup widgets = (ViewGroup) map(activity).getView();
		for (int i = 0; i < widgets.getChildCount(); i++)
			if (type.isInstance(widgets.getChildAt(i)))
				return type.cast(widgets.getChildAt(i));
		throw new AssertionError("no " + type.getSimpleName() + " on the map");
	}

	protected static Fragment current(MainFragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.currentfragment);
	}
}
