/*
 * Tests the place search. The main activity starts SearchActivity for a result; the test builds
 * that activity from the recorded intent, types into its field and reads the list of its
 * SearchFragment. Places come from the PlaceGeocoder stub, filled before each test. A picked place
 * is delivered with receiveResult, which centres the map and adds an untitled marker. The query is
 * kept for the next search unless the search was cancelled.
 */
package it.belmedex.mip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import it.belmedex.mip.view.SearchFragment;
import it.belmedex.mip.view.SupportMapFragmentTraffic;
import stub.PlaceGeocoder;

/** Place search. */
public class SearchTest extends AppTest {

	@Before
	public void places() {
		// Each place is a name, its coordinates, then the address lines that form the row text.
		PlaceGeocoder.setPlaces(Arrays.asList(
				PlaceGeocoder.place("Piazza Castello", 45.0712, 7.6853, "Piazza Castello", "10122 Torino TO", "Italia"),
				PlaceGeocoder.place("Torre Pellice", 44.82, 7.2167, "Torre Pellice"),
				PlaceGeocoder.place("Porta Pretoria", 45.7375, 7.3154, "Porta Pretoria", "Aosta"),
				PlaceGeocoder.place("Torre Civica", 45.185, 9.155, "Torre Civica", "Pavia")));
	}

	/** Opens the search the app asked for and returns it. */
	private static SearchActivity openSearch(MainFragmentActivity activity) {
		// Fails unless an activity was started for a result and it is SearchActivity.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SearchActivity.class.getName(), request.intent.getComponent().getClassName());
		// setup runs create, start and resume with the app's own intent, so its extras reach the
		// search.
		return Robolectric.buildActivity(SearchActivity.class, request.intent).setup().get();
	}

	private static ListView results(SearchActivity search) {
		return ((SearchFragment) search.getSupportFragmentManager().findFragmentById(R.id.search_fragment)).getListView();
	}

	private static String row(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void typedTextListsPlacesInsideTheSearchBounds() {
		MainFragmentActivity activity = launchAccepted(null);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.search));
		SearchActivity search = openSearch(activity);
		EditText text = (EditText) search.findViewById(R.id.edit_search);
		assertEquals("", text.getText().toString());
		text.setText("To");
		// The spinner shows at once, while the lookup runs in the background.
		assertEquals(View.VISIBLE, search.findViewById(R.id.progressBarSearch).getVisibility());
		Launcher.settle();
		assertEquals(View.GONE, search.findViewById(R.id.progressBarSearch).getVisibility());
		ListView list = results(search);
		// Aosta and Pavia lie in the geocoder's box but outside the search bounds.
		assertEquals(2, list.getCount());
		// Row text joins the address lines with commas.
		assertEquals("Piazza Castello, 10122 Torino TO, Italia", row(list, 0));
		assertEquals("Torre Pellice", row(list, 1));
		text.setText("Pellice");
		Launcher.settle();
		// Each edit starts a new search that follows the latest text.
		assertEquals(1, list.getCount());
	}

	@Test
	public void onlyTheLatestSearchFillsTheListAndLeavingDuringOneIsSafe() throws InterruptedException {
		MainFragmentActivity activity = launchAccepted(null);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.search));
		SearchActivity search = openSearch(activity);
		EditText text = (EditText) search.findViewById(R.id.edit_search);
		// Held tasks keep the "Torre" search running when "Pellice" replaces it.
		CountDownLatch release = holdTasks();
		text.setText("Torre");
		text.setText("Pellice");
		shadowOf(Looper.getMainLooper()).idle();
		// The search that "Pellice" replaced leaves the spinner to the one still running.
		assertEquals(View.VISIBLE, search.findViewById(R.id.progressBarSearch).getVisibility());
		release.countDown();
		awaitTasks();
		ListView list = results(search);
		// Results reach the list only on the main thread, so nothing shows yet.
		assertEquals(0, list.getAdapter().getCount());
		Launcher.settle();
		// Only the latest query's single result is shown; the "Torre" results are dropped.
		assertEquals(1, list.getCount());
		assertEquals("Torre Pellice", row(list, 0));
		assertEquals(View.GONE, search.findViewById(R.id.progressBarSearch).getVisibility());

		// The user leaves while a search runs.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.search));
		ActivityController<SearchActivity> left = Robolectric.buildActivity(SearchActivity.class,
				shadowOf(activity).getNextStartedActivityForResult().intent).setup();
		release = holdTasks();
		((EditText) left.get().findViewById(R.id.edit_search)).setText("Torre");
		left.get().onBackPressed();
		// Full teardown while the held search is blocked; releasing and settling afterwards must
		// not throw.
		left.pause().stop().destroy();
		release.countDown();
		awaitTasks();
		Launcher.settle();
	}

	@Test
	public void pickCentresTheMapWithTheSearchMarkerAndKeepsTheQuery() {
		MainFragmentActivity activity = launchAccepted(null);
		// Searching from the news screen still brings the map back after a pick.
		Launcher.openMenuItem(activity, 1);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.search));
		SearchActivity search = openSearch(activity);
		((EditText) search.findViewById(R.id.edit_search)).setText("castello");
		Launcher.settle();
		ListView list = results(search);
		// Picking a row finishes the search with a result intent.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertTrue(search.isFinishing());
		Intent result = shadowOf(search).getResultIntent();
		// Hands the search's result intent to the main activity as its activity result.
		shadowOf(activity).receiveResult(new Intent(activity, SearchActivity.class), Activity.RESULT_OK, result);
		Launcher.settle();

		SupportMapFragmentTraffic map = (SupportMapFragmentTraffic) current(activity);
		assertEquals(45.0712, map.getMap().getCameraPosition().target.latitude, 1e-9);
		assertEquals(7.6853, map.getMap().getCameraPosition().target.longitude, 1e-9);
		assertEquals(activity.getResources().getInteger(R.integer.search_zoom_level), map.getMap().getCameraPosition().zoom, 0);
		// The search marker is the marker with no title.
		Marker marker = searchMarker(map);
		assertEquals(R.drawable.ic_place, marker.getIcon().getResourceId());

		// A single tap on the map removes the search marker.
		ViewGroup touchable = (ViewGroup) ((ViewGroup) map.getView()).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// Down and up at one point 50 ms apart: a single tap.
		touchable.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 400, 0));
		touchable.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 400, 0));
		Launcher.settle();
		assertFalse(map.getMap().getMarkers().contains(marker));

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.search));
		SearchActivity again = openSearch(activity);
		// The last query is kept after a pick.
		assertEquals("castello", ((EditText) again.findViewById(R.id.edit_search)).getText().toString());
		// A cancelled search clears the kept query, so the next search opens empty.
		shadowOf(activity).receiveResult(new Intent(activity, SearchActivity.class), Activity.RESULT_CANCELED, null);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.search));
		assertEquals("", ((EditText) openSearch(activity).findViewById(R.id.edit_search)).getText().toString());
	}

	@Test
	public void tabletSearchButtonOpensTheSearch() {
		MainFragmentActivity activity = launchAccepted(Launcher.TABLET);
		activity.findViewById(R.id.searchButton).performClick();
		// openSearch checks that SearchActivity was started.
		openSearch(activity);
	}

	private static Marker searchMarker(SupportMapFragmentTraffic map) {
		for (Marker m : map.getMap().getMarkers())
			if (m.getTitle() == null)
				return m;
		throw new AssertionError("no search marker");
	}
}
