/*
 * Drives two screens of the main activity and checks what each one changes. The setup list turns
 * map categories on and off, and the area pages select and clear an area. Each test opens its
 * screen from the menu, clicks through it, and then checks the stored preferences, the row or page
 * state and, for setup, the markers left on the map. Launching, menus, settling and the preference
 * and marker lookups come from AppTest and Launcher.
 */
package it.belmedex.mip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import it.belmedex.mip.view.SetupFragment;

/** Setup and favourite areas. */
public class SetupAreasTest extends AppTest {

	@Test
	public void setupRowsStoreCategoriesAndRefreshTheMap() {
		MainFragmentActivity activity = launchAccepted(null);
		Launcher.openMenuItem(activity, 2);
		ListView list = ((SetupFragment) current(activity)).getListView();
		assertEquals(8, list.getCount());
		assertEquals("Parcheggi", ((TextView) list.getChildAt(6).findViewById(R.id.title)).getText().toString());
		// Row 0 must not be clickable. Rows 1 and 4 start checked, and row 6 (titled Parcheggi)
		// starts unchecked.
		assertFalse(list.getAdapter().isEnabled(0));
		assertTrue(list.isItemChecked(1) && list.isItemChecked(4) && !list.isItemChecked(6));

		// Clicking 6 and then 1 turns Parcheggi on and row 1 off. The expected string pins both
		// the members of the comma list and their order, with parcheggi appended last.
		click(list, 6);
		click(list, 1);
		assertEquals("closure,weather,others,parcheggi", prefs().getString("EventsOn", ""));
		assertTrue(list.getChildAt(6).isActivated());
		assertFalse(list.getChildAt(1).isActivated());

		// Leaving setup must redraw the markers: the parking marker appears and the one titled A4
		// Torino-Milano is gone.
		activity.onBackPressed();
		Launcher.settle();
		assertTrue(markerTitles(activity).contains("Parcheggio Porta Nuova"));
		assertFalse(markerTitles(activity).contains("A4 Torino-Milano"));
	}

	/**
	 * The row id passed is the position again. getChildAt(position) equals the adapter row only
	 * while the list is unscrolled, so the first visible child must be row 0.
	 */
	private static void click(ListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, position);
		Launcher.settle();
	}

	@Test
	public void areaPagesToggleTheirBitAndMark() {
		MainFragmentActivity activity = launchAccepted(null);
		Launcher.openMenuItem(activity, 3);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// There is one page per map area, and on the first page only the next button shows.
		assertEquals(Utils.getInstance().mapAreasSize(), pager.getAdapter().getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.prevbutton).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.nextbutton).getVisibility());

		activity.findViewById(R.id.nextbutton).performClick();
		frames(pager);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.prevbutton).getVisibility());

		// A ViewPager keeps only the current page and its neighbours as children, so the named
		// area must be within one page of page 1.
		View page = page(pager, "PROVINCIA DI TORINO");
		page.performClick();
		// The two reads use different defaults (0, then -1). The first proves the value 2 was
		// written, and the second proves the key still holds 0 rather than being removed.
		assertEquals(2, prefs().getInt("MapAreaSelected", 0));
		assertEquals(View.VISIBLE, page.findViewById(R.id.selected).getVisibility());
		page.performClick();
		assertEquals(0, prefs().getInt("MapAreaSelected", -1));
		assertEquals(View.GONE, page.findViewById(R.id.selected).getVisibility());

		// The test jumps to the last page without smooth scrolling. On the last page the next
		// button must hide.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
		Launcher.settle();
		assertEquals(View.GONE, activity.findViewById(R.id.nextbutton).getVisibility());
	}

	private static View page(ViewPager pager, String name) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (((TextView) page.findViewById(R.id.areaname)).getText().toString().equals(name))
				return page;
		}
		// The test fails with the area name when no attached page shows it.
		throw new AssertionError("no page " + name);
	}
}
