/*
 * Tests for the drawer menu, the back and menu keys, the tablet tabs, map bounds across
 * recreation, the list shadow layout and the credits links. Most tests launch through
 * launchAccepted and read the shown screen with AppTest's current(). Launcher.openMenuItem chooses
 * drawer entries by index, and that order matches the screens and titles arrays below.
 */
package it.belmedex.mip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import it.belmedex.mip.view.AreasFragment;
import it.belmedex.mip.view.CreditsFragment;
import it.belmedex.mip.view.InfoFragment;
import it.belmedex.mip.view.LinearLayoutShadow;
import it.belmedex.mip.view.NewsFragment;
import it.belmedex.mip.view.PhonesFragment;
import it.belmedex.mip.view.SetupFragment;
import it.belmedex.mip.view.SupportMapFragmentTraffic;

/** Navigation and credits. */
public class NavigationTest extends AppTest {

	@Test
	public void drawerMenuSwitchesScreensAndTitles() {
		MainFragmentActivity activity = launchAccepted(null);
		// Array positions are drawer positions: 0 is the map and 6 is the credits.
		Class<?>[] screens = { SupportMapFragmentTraffic.class, NewsFragment.class, SetupFragment.class,
				AreasFragment.class, PhonesFragment.class, InfoFragment.class, CreditsFragment.class };
		int[] titles = { R.string.textviewmap, R.string.textviewnews, R.string.textviewsetup, R.string.textviewarea,
				R.string.textviewphone, R.string.textviewabout, R.string.textviewcredits };
		// Running from the last item to the first means every switch leaves a different screen,
		// and the map is opened last.
		for (int i = screens.length - 1; i >= 0; i--) {
			Launcher.openMenuItem(activity, i);
			assertEquals(screens[i], current(activity).getClass());
			assertEquals(activity.getString(titles[i]), activity.getSupportActionBar().getTitle());
		}
	}

	@Test
	public void backGoesToMapThenHidesInfoWindowThenAsksToExit() {
		MainFragmentActivity activity = launchAccepted(null);
		// Opens news (index 1) first, so the first back press returns to the map instead of asking
		// to exit.
		Launcher.openMenuItem(activity, 1);
		activity.onBackPressed();
		SupportMapFragmentTraffic map = (SupportMapFragmentTraffic) current(activity);
		// Lets the map place its markers before "ev1" is looked up.
		Launcher.settle();
		map.showInfoWindowForMarker("ev1");
		assertTrue(map.isAtLeastOneInfoWindowShown());
		// Each back press undoes one layer: first the info window, then the map asks to exit.
		activity.onBackPressed();
		assertFalse(map.isAtLeastOneInfoWindowShown());
		activity.onBackPressed();
		AlertDialog exit = latestAlert();
		assertEquals(activity.getString(R.string.confirm_exit_title), shadowOf(exit).getTitle().toString());
		// Confirming the exit dialog finishes the activity.
		press(exit, AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuKeyTogglesTheDrawer() {
		MainFragmentActivity activity = launchAccepted(null);
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		View menu = activity.findViewById(R.id.left_drawer);
		pressMenuKey(activity, drawer);
		assertTrue(drawer.isDrawerOpen(menu));
		pressMenuKey(activity, drawer);
		// Uses isDrawerVisible rather than isDrawerOpen, so a drawer still partly on screen fails
		// the check.
		assertFalse(drawer.isDrawerVisible(menu));
	}

	/** Presses the menu key and lets the drawer slide. */
	private static void pressMenuKey(MainFragmentActivity activity, DrawerLayout drawer) {
		// Only the key release is sent, through onKeyUp.
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		// Runs the drawer's slide animation so that its state is final before the check.
		frames(drawer);
	}

	@Test
	public void tabletTabsSetPanelTitleAndToggleHidesPanel() {
		MainFragmentActivity activity = launchAccepted(Launcher.TABLET);
		TextView title = (TextView) activity.findViewById(R.id.tabTitle);
		// The tablet panel starts on the news tab, with its title in capitals.
		assertEquals("NOTIZIE", title.getText().toString());
		TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
		// "ph" is the tag of the numbers tab; selecting it also puts PhonesFragment into the tab
		// content.
		tabs.setCurrentTabByTag("ph");
		assertEquals("NUMERI UTILI", title.getText().toString());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof PhonesFragment);
		((ToggleButton) activity.findViewById(R.id.toggleMenuButton)).performClick();
		// The menu toggle hides the whole tab host.
		assertEquals(View.GONE, tabs.getVisibility());
	}

	@Test
	public void mapBoundsSurviveRecreation() {
		// Launched without launchAccepted; settle lets the map compute its bounds before they are
		// read.
		ActivityController<MainFragmentActivity> controller = Launcher.launch(null);
		Launcher.settle();
		double north = controller.get().mapBounds().northeast.latitude;
		// recreate destroys and rebuilds the activity, so the bounds must come back through saved
		// state.
		controller.recreate();
		assertEquals(north, controller.get().mapBounds().northeast.latitude, 1e-9);
	}

	@Test
	public void listShadowDrawsWithoutChangingTheLayout() {
		// Built on the application context alone, with no activity.
		LinearLayoutShadow layout = new LinearLayoutShadow(RuntimeEnvironment.getApplication());
		layout.setShadowDrawable(new ColorDrawable(Color.GRAY));
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		// Two full measure, layout and draw passes: if drawing the shadow requested a layout, the
		// flag would still be set after the second pass.
		for (int frame = 0; frame < 2; frame++) {
			layout.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
			layout.layout(0, 0, 200, 100);
			layout.draw(canvas);
		}
		assertFalse(layout.isLayoutRequested());
		// Drawing the shadow must not add a child view.
		assertEquals(1, layout.getChildCount());
	}

	@Test
	public void creditsScreenAndTabletDialogShowWorkingLinks() {
		MainFragmentActivity phone = launchAccepted(null);
		Launcher.openMenuItem(phone, 6);
		assertLinks((TextView) phone.findViewById(R.id.creditstext));

		// The tablet shows the credits as a dialog fragment tagged "credits" rather than as a
		// screen.
		MainFragmentActivity tablet = Launcher.launch(Launcher.TABLET).get();
		tablet.findViewById(R.id.creditsButton).performClick();
		Launcher.settle();
		DialogFragment credits = (DialogFragment) tablet.getSupportFragmentManager().findFragmentByTag("credits");
		assertLinks((TextView) credits.getDialog().findViewById(R.id.creditstext));
	}

	private static void assertLinks(TextView text) {
		// Without LinkMovementMethod the URL spans would be drawn but would not react to taps.
		assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
		URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
		// Only the first link is checked.
		assertEquals("https://maps.google.com", links[0].getURL());
	}
}
