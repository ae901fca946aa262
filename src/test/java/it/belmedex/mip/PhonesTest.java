/*
 * Tests the useful-numbers screen, an expandable list of three groups with the user's own numbers
 * at USER. Taps, swipes and the add dialog are driven through the views. Added or deleted numbers
 * are checked in the "UserPhones" preference, a JSON array of name and phone objects. A relaunch
 * confirms that the stored list is loaded again.
 */
package it.belmedex.mip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Useful numbers. */
public class PhonesTest extends AppTest {
	/**
	 * Index of the personal-numbers group, the last of three.
	 */
	private static final int USER = 2;

	private static ExpandableListView openPhones(MainFragmentActivity activity) {
		Launcher.openMenuItem(activity, 4);
		return (ExpandableListView) activity.findViewById(R.id.phonelist);
	}

	private static void tapChild(ExpandableListView list, int group, int child) {
		// performItemClick needs the flat list position, so the group and child pair is packed and
		// then converted.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(list.getExpandableListAdapter().getChildView(group, child, false, null, list), flat, child);
		Launcher.settle();
	}

	private static void swipe(ExpandableListView list, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// Only down and up, 100 ms apart at y 10; the horizontal distance decides whether this is
		// a swipe.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 10, 0));
	}

	private static Dialog addNumber(ExpandableListView list, String name, String phone) {
		// The add button is on the user group's header, built as expanded.
		list.getExpandableListAdapter().getGroupView(USER, true, null, list).findViewById(R.id.addButton).performClick();
		// The add dialog is fetched as the latest dialog, not through latestAlert.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.name)).setText(name);
		((EditText) dialog.findViewById(R.id.phone)).setText(phone);
		dialog.findViewById(R.id.positiveButton).performClick();
		return dialog;
	}

	@Test
	public void emergencyNumberAsksThenDials() {
		MainFragmentActivity activity = launchAccepted(null);
		ExpandableListView list = openPhones(activity);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals(3, adapter.getGroupCount());
		assertEquals(4, adapter.getChildrenCount(0));
		assertEquals(5, adapter.getChildrenCount(1));
		assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(1) && list.isGroupExpanded(USER));
		tapChild(list, 0, 0);
		AlertDialog ask = latestAlert();
		// An emergency number asks first, showing its label and then the number on a new line.
		assertEquals("EMERGENZA SANITARIA\n118", shadowOf(ask).getMessage().toString());
		press(ask, AlertDialog.BUTTON_POSITIVE);
		// ACTION_DIAL opens the dialer with the number and does not place the call.
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:118", dial.getDataString());
	}

	@Test
	public void addShowsErrorsForEmptyFieldsAndStoresTheNumber() throws JSONException {
		MainFragmentActivity activity = launchAccepted(null);
		ExpandableListView list = openPhones(activity);
		Dialog dialog = addNumber(list, "", "011");
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.nameError).getVisibility());
		dialog = addNumber(list, "Casa", "");
		// A valid name clears its own error while the empty phone shows one.
		assertEquals(View.GONE, dialog.findViewById(R.id.nameError).getVisibility());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.phoneError).getVisibility());
		// Rejected adds store nothing and leave the dialog showing.
		assertEquals(0, list.getExpandableListAdapter().getChildrenCount(USER));
		assertTrue(dialog.isShowing());

		dialog = addNumber(list, "Casa", "0115551234");
		assertFalse(dialog.isShowing());
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(USER));
		JSONArray stored = new JSONArray(prefs().getString("UserPhones", ""));
		assertEquals("Casa", stored.getJSONObject(0).getString("name"));
		assertEquals("0115551234", stored.getJSONObject(0).getString("phone"));

		// After a restart the stored number is read back.
		MainFragmentActivity again = Launcher.launch(null).get();
		assertEquals(1, openPhones(again).getExpandableListAdapter().getChildrenCount(USER));
	}

	@Test
	public void tapOnPersonalNumberEditsAndSwipeAsksToDelete() {
		// Two numbers are stored before launch, in the same JSON form the app writes.
		prefs().edit().putString("UserPhones", "[{\"name\":\"Casa\",\"phone\":\"0115551234\"},{\"name\":\"Ufficio\",\"phone\":\"0114440000\"}]").commit();
		MainFragmentActivity activity = launchAccepted(null);
		ExpandableListView list = openPhones(activity);

		// A 5-pixel move stays a plain tap, so the next tap opens the edit dialog.
		swipe(list, 100, 105);
		tapChild(list, USER, 0);
		Dialog edit = ShadowDialog.getLatestDialog();
		// The edit dialog's call button dials with no confirmation step.
		edit.findViewById(R.id.callButton).performClick();
		assertEquals("tel:0115551234", shadowOf(activity).getNextStartedActivity().getDataString());

		// A 180-pixel leftward swipe turns the next tap on a personal number into a delete prompt.
		swipe(list, 200, 20);
		tapChild(list, USER, 1);
		AlertDialog delete = latestAlert();
		assertEquals("Rimuovere \"Ufficio\"?", shadowOf(delete).getMessage().toString());
		press(delete, AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(USER));
		// Deleting rewrites the stored array without the removed entry.
		assertEquals("[{\"name\":\"Casa\",\"phone\":\"0115551234\"}]", prefs().getString("UserPhones", ""));
	}
}
