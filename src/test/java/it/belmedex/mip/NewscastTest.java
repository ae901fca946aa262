/*
 * Tests the newscast player through the map button and the options menu. The player's state is
 * read by reflection from the listener's "status" field, and icons are compared by the resource
 * they came from. launchWithNewscast registers the data manager's news file with Launcher before
 * any press.
 */
package it.belmedex.mip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Newscast: the player's three states. */
public class NewscastTest extends AppTest {

	private static String state(MainFragmentActivity activity) {
		// Reads the private status field; its toString gives the state name.
		return ReflectionHelpers.getField(activity.getNewsPlayerListener(), "status").toString();
	}

	private static int icon(ImageButton button) {
		return shadowOf(button.getBackground()).getCreatedFromResId();
	}

	private static MainFragmentActivity launchWithNewscast() {
		MainFragmentActivity activity = launchAccepted(null);
		Launcher.registerNewscast(((MiPApp) activity.getApplication()).getDataManager().getNewsFile());
		return activity;
	}

	@Test
	public void pressPlaysTheDownloadedNewscastAndASecondPressStops() {
		MainFragmentActivity activity = launchWithNewscast();
		ImageButton button = mapButton(activity, ImageButton.class);
		assertEquals(R.drawable.ic_btn_podcast, icon(button));
		// The first press starts a download, not playback; playing follows once the file arrives.
		button.performClick();
		assertEquals("DOWNLOADING", state(activity));
		assertEquals(R.drawable.ic_btn_podcast_off, icon(button));
		assertTrue(Launcher.idleUntil(() -> state(activity).equals("PLAYING")));
		// Playing requires a non-empty downloaded file.
		assertTrue(((MiPApp) activity.getApplication()).getDataManager().getNewsFile().length() > 0);
		button.performClick();
		assertEquals("SILENT", state(activity));
		assertEquals(R.drawable.ic_btn_podcast, icon(button));
	}

	@Test
	public void pressWhileDownloadingCancels() {
		MainFragmentActivity activity = launchWithNewscast();
		ImageButton button = mapButton(activity, ImageButton.class);
		button.performClick();
		// A second press before the download ends cancels it, and the state stays silent after
		// settling.
		button.performClick();
		Launcher.settle();
		assertEquals("SILENT", state(activity));
	}

	@Test
	public void leavingTheMapStopsPlayingAndTheNewsMenuItemPlays() {
		MainFragmentActivity activity = launchWithNewscast();
		mapButton(activity, ImageButton.class).performClick();
		assertTrue(Launcher.idleUntil(() -> state(activity).equals("PLAYING")));
		// Switching to another screen stops playback.
		Launcher.openMenuItem(activity, 1);
		assertEquals("SILENT", state(activity));

		Menu menu = shadowOf(activity).getOptionsMenu();
		assertTrue(menu.performIdentifierAction(R.id.newscast, 0));
		assertTrue(Launcher.idleUntil(() -> state(activity).equals("PLAYING")));
		// The menu icon reflects the state only after the menu is invalidated and settled.
		activity.invalidateOptionsMenu();
		Launcher.settle();
		assertEquals(R.drawable.ic_newscast_on,
				shadowOf(shadowOf(activity).getOptionsMenu().findItem(R.id.newscast).getIcon()).getCreatedFromResId());
	}
}
