/*
 * Covers app start. The splash leads into the main activity in phone or tablet layout, the
 * first-use terms are accepted or declined, and a dialog offers the location settings when
 * location is off. Each test launches through Launcher, with null for the phone layout or
 * Launcher.TABLET, then reads the activity, dialogs and started intents through Robolectric
 * shadows and checks the shared preferences.
 */
package it.belmedex.mip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TabHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import it.belmedex.mip.view.NewsFragment;
import it.belmedex.mip.view.SupportMapFragmentTraffic;

/** Launch, first-use terms, location prompt. */
public class StartTest extends AppTest {

	@Test
	public void phoneLaunchShowsSplashThenDrawerAndMap() {
		MainFragmentActivity activity = Launcher.launch(null).get();
		// By the time the main activity is returned, the splash has already finished itself.
		assertTrue(Launcher.splash.isFinishing());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, Launcher.splash.getRequestedOrientation());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
		// The phone layout has a navigation drawer and no tab host, and the current fragment is
		// the map.
		assertNotNull(activity.findViewById(R.id.drawer_layout));
		assertNull(activity.findViewById(android.R.id.tabhost));
		assertTrue(current(activity) instanceof SupportMapFragmentTraffic);
	}

	@Test
	public void splashLeftBeforeItsDelayOpensTheMapOnlyOnReturn() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityController<SplashscreenActivity> splash = Robolectric.buildActivity(SplashscreenActivity.class, launcher).setup();
		// The splash is stopped before its delay runs out. Idling 3 seconds while it is stopped
		// must start nothing, so the delay does not fire in the background.
		splash.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
		// Once the splash is back in the foreground, 2 more seconds of main-looper time are enough
		// for it to start the main activity.
		splash.restart().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(MainFragmentActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tabletLaunchShowsTabPanelAndMap() {
		MainFragmentActivity activity = Launcher.launch(Launcher.TABLET).get();
		// The tablet layout is landscape, uses a tab host instead of the drawer, and shows the
		// news fragment beside the map.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		assertNull(activity.findViewById(R.id.drawer_layout));
		TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
		// Each of the five tab tags must be registered on the tab host.
		for (String tag : new String[] { "ns", "sp", "as", "ph", "if" })
			assertNotNull(shadowOf(tabs).getSpecByTag(tag));
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof NewsFragment);
		assertTrue(current(activity) instanceof SupportMapFragmentTraffic);
	}

	@Test
	public void acceptingTermsStoresThemAndAsksForLocationWhenOff() {
		setLocation(false);
		MainFragmentActivity activity = Launcher.launch(Launcher.TABLET).get();
		// The terms dialog is only looked for after the launch's data has been awaited.
		Launcher.awaitData(activity);
		AlertDialog terms = latestAlert();
		assertTrue(terms.isShowing());
		press(terms, AlertDialog.BUTTON_POSITIVE);
		assertTrue(prefs().getBoolean("AcceptedTos", false));
		// Accepting the terms stores both flags as true.
		assertTrue(prefs().getBoolean("FCDstatus", false));
		// TrafficOn is read with false as the default. When the resource default is false, this
		// check also passes if the key was never written.
		assertEquals(activity.getResources().getBoolean(R.bool.prefs_traffic_default), prefs().getBoolean("TrafficOn", false));
		// After acceptance the map holds exactly 4 polylines.
		assertEquals(4, map(activity).getMap().getPolylines().size());
		// The latest alert is now the location prompt, which comes after the terms dialog has been
		// handled.
		assertEquals(activity.getString(R.string.activate_localization_dialog_message),
				shadowOf(latestAlert()).getMessage().toString());
	}

	@Test
	public void decliningTermsClosesTheApp() {
		MainFragmentActivity activity = Launcher.launch(null).get();
		press(latestAlert(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		// The check is for absence rather than false: declining must write no AcceptedTos key at
		// all.
		assertFalse(prefs().contains("AcceptedTos"));
	}

	@Test
	public void locationOffAtStartOffersTheSettings() {
		setLocation(false);
		MainFragmentActivity activity = launchAccepted(null);
		AlertDialog prompt = latestAlert();
		assertEquals(activity.getString(R.string.activate_localization_dialog_message), shadowOf(prompt).getMessage().toString());
		press(prompt, AlertDialog.BUTTON_POSITIVE);
		// The positive button must start an intent with the platform's location-source settings
		// action.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void locationOnAtStartAsksNothing() {
		setLocation(true);
		launchAccepted(null);
		// With location on, launchAccepted must leave no alert dialog as the latest one.
		assertNull(latestAlert());
	}
}
