/*
 * Checks DataManager in a running app on the stub server's copy of stubs/data. One test edits the
 * served events file and expects the map to change after a connectivity broadcast. One checks the
 * filters of getEvents, and one stops the server and expects the old data to stay.
 */
package it.belmedex.mip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import it.belmedex.mip.data.DataManager;

/** Data refresh, and the rules of DataManager.getEvents. */
public class DataTest extends AppTest {
	/**
	 * Box around Torino, used as the map bounds in the filter checks.
	 */
	private static final LatLngBounds TORINO = new LatLngBounds(new LatLng(45.0, 7.6), new LatLng(45.1, 7.7));

	@Test
	public void changedDataReachesTheMapWhenTheNetworkComesBack() throws IOException {
		MainFragmentActivity activity = launchAccepted(null);
		assertTrue(markerTitles(activity).contains("A4 Torino-Milano"));
		File events = new File(data, "events.json");
		String original = new String(Files.readAllBytes(events.toPath()), StandardCharsets.UTF_8);
		try {
			// Renames ev1 to ev9 and changes its road, so the old marker title should disappear;
			// the finally block puts the file back because the whole class shares the data folder.
			Files.write(events.toPath(), original.replace("\"ev1\"", "\"ev9\"").replace("Torino-Milano", "Torino-Aosta")
					.getBytes(StandardCharsets.UTF_8));
			activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
			assertTrue(Launcher.idleUntil(() -> markerTitles(activity).contains("A4 Torino-Aosta")));
			assertFalse(markerTitles(activity).contains("A4 Torino-Milano"));
		} finally {
			Files.write(events.toPath(), original.getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	public void eventsFollowCategoriesMapBoundsAndFavouriteAreas() {
		MainFragmentActivity activity = launchAccepted(null);
		DataManager dm = ((MiPApp) activity.getApplication()).getDataManager();
		List<LatLngBounds> none = Collections.emptyList();
		assertEquals(ids("ev1"), ids(dm.getEvents(TORINO, none, set("traffic"))));
		// Categories are matched exactly against each event's category field; with an empty set,
		// nothing passes.
		assertEquals(ids("poi1", "poi2", "poi3"), ids(dm.getEvents(TORINO, none, set("parcheggi", "webcam"))));
		assertTrue(dm.getEvents(TORINO, none, set()).isEmpty());

		LatLngBounds cuneo = Utils.getInstance().mapAreas().get(2).bounds();
		List<JSONObject> starred = dm.getEvents(TORINO, Arrays.asList(cuneo), set("traffic", "others"));
		// ev1 is in the map bounds but not in the Cuneo area, so starred is false for it and true
		// for the others, which pass through the area.
		assertEquals(ids("ev1", "ev4", "ev5"), ids(starred));
		for (JSONObject e : starred)
			assertEquals(!e.optString("id").equals("ev1"), e.optBoolean("starred"));
		// getEvents marks copies, so the stored event has no starred field.
		assertFalse(dm.getEventById("ev4").has("starred"));
	}

	@Test
	public void unreachableServerKeepsTheDataItHad() throws IOException {
		MainFragmentActivity activity = launchAccepted(null);
		DataManager dm = ((MiPApp) activity.getApplication()).getDataManager();
		server.stop();
		try {
			dm.forceUpdateTask();
			Launcher.settle();
			// These are the values of the fetch at launch, unchanged by the failed update.
			assertEquals(2, dm.getPoiCategories().length());
			assertEquals("Torino-Milano", dm.getEventById("ev1").optString("roadName"));
			assertTrue(markerTitles(activity).contains("A4 Torino-Milano"));
		} finally {
			// Starts a new server on the same folder and stores it back into the static field, so
			// @AfterClass stops it.
			server = Launcher.serve(data);
		}
	}

	private static HashSet<String> set(String... items) {
		return new HashSet<String>(Arrays.asList(items));
	}

	private static HashSet<String> ids(String... ids) {
		return set(ids);
	}

	/**
	 * Reduces events to a set of their ids, so order and duplicates are ignored in the
	 * comparisons.
	 */
	private static HashSet<String> ids(List<JSONObject> events) {
		HashSet<String> ids = new HashSet<String>();
		for (JSONObject e : events)
			ids.add(e.optString("id"));
		return ids;
	}
}
