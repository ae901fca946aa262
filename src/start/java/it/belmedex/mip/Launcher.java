package it.belmedex.mip;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.StubServer;

/**
 * Starts the app as its users do, from the launcher intent, for the README's start and the tests.
 */
public class Launcher {
	public static final String TABLET = "xlarge-land";
	/** The splash of the last launch. */
	public static SplashscreenActivity splash;

	/** Starts the stub server on a data folder and points the app at it. */
	public static StubServer serve(File folder) throws IOException {
		StubServer server = new StubServer(folder, 0);
		server.pointAppHere();
		return server;
	}

	/**
	 * Opens the launcher activity, lets its 2 s splash pass and opens the activity it starts, on a
	 * phone or, with qualifiers TABLET, a tablet.
	 */
	public static ActivityController<MainFragmentActivity> launch(String qualifiers) {
		if (qualifiers != null)
			RuntimeEnvironment.setQualifiers(qualifiers);
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		splash = Robolectric.buildActivity(SplashscreenActivity.class, launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent main = shadowOf(splash).getNextStartedActivity();
		return Robolectric.buildActivity(MainFragmentActivity.class, main).setup();
	}

	/** Waits for DataManager's first data. */
	public static void awaitData(MainFragmentActivity activity) {
		idleUntil(() -> ((MiPApp) activity.getApplication()).getDataManager().getPoiCategories().length() > 0);
	}

	/** Taps the drawer's item at position, as a user does. */
	public static void openMenuItem(MainFragmentActivity activity, int position) {
		ListView menu = ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.left_drawer)).getListView();
		menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
		settle();
	}

	/** Lets the newscast file play in Robolectric's MediaPlayer, for ten seconds. */
	public static void registerNewscast(File file) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file)),
				new ShadowMediaPlayer.MediaInfo(10000, 0));
	}

	/** Runs the main looper for half a second, while background threads work. */
	public static void settle() {
		long end = System.currentTimeMillis() + 500;
		idleUntil(() -> System.currentTimeMillis() > end);
	}

	/**
	 * Runs the main looper until the condition holds, while background threads work; its clock
	 * goes on as the real one does.
	 */
	public static boolean idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
