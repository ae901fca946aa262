/*
 * Robolectric tests for the main map screen. Each test launches the activity through the shared
 * AppTest helpers and then reads the Google Maps markers, polylines and camera that the app drew.
 * The asserted counts and strings depend on the test data set. The traffic test rewrites
 * traffic.json on disk and restores it in a finally block. The follow-me tests feed fixes through
 * the LocationManager shadow and call Launcher.settle() before each camera check.
 */
package it.belmedex.mip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import it.belmedex.mip.view.SupportMapFragmentTraffic;

/** Map markers and info windows, the traffic layer, follow me. */
public class MapTest extends AppTest {

	@Test
	public void markersShowVisibleEventsOfChosenCategoriesWithDetailInfoWindows() {
		// Passing null gives the phone layout; Launcher.TABLET selects the tablet one.
		MainFragmentActivity activity = launchAccepted(null);
		List<String> titles = markerTitles(activity);
		// ev4 and ev5 lie outside the visible region, the POIs' categories are off by default.
		assertEquals(3, titles.size());
		assertTrue(titles.contains("A4 Torino-Milano") && titles.contains("SP6 Strada di Moncalieri")
				&& titles.contains("Tangenziale Nord"));

		// The marker is picked by its id "ev2", not by its title, and the detail text is read from
		// the map fragment's own view.
		map(activity).showInfoWindowForMarker("ev2");
		TextView text = (TextView) map(activity).getView().findViewById(R.id.detailview).findViewById(R.id.title);
		assertEquals("SP6 Strada di Moncalieri\nMoncalieri in entrambe le direzioni\nStrada chiusa per lavori\n"
				+ "dal 10/12/2026 al 20/12/2026 ", text.getText().toString());
	}

	@Test
	public void favouriteAreaBringsItsEventsIn() {
		// Stores 4, with only bit 2 set, as the area preference before launch, so the activity
		// reads it on start.
		prefs().edit().putInt("MapAreaSelected", 1 << 2).commit();
		MainFragmentActivity activity = launchAccepted(null);
		List<String> titles = markerTitles(activity);
		assertTrue(titles.contains("SS20 del Colle di Tenda"));
		assertTrue(titles.contains("A6 Torino-Savona"));
	}

	@Test
	public void trafficArcsFollowTheSwitchAndTheirColours() throws IOException {
		MainFragmentActivity activity = launchAccepted(Launcher.TABLET);
		// Keyed by colour, so arcs of one colour collapse into a single entry: the size check
		// counts distinct colours, not arcs.
		Map<Integer, Float> widths = new HashMap<Integer, Float>();
		for (Polyline line : map(activity).getMap().getPolylines())
			widths.put(line.getColor(), line.getWidth());
		assertEquals(4, widths.size());
		// For example, 4 * 1.5 gives 6 dip here and 5 * 1.5 gives 7.5 dip below, each converted to
		// pixels by the app's own helper. A delta of 0 demands an exact match.
		assertEquals(Utils.dipToPixels(activity, 4 * 1.5f), widths.get(0xFFFFA900), 0);
		assertEquals(Utils.dipToPixels(activity, 5 * 1.5f), widths.get(0xFFFF0000), 0);

		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("sp");
		// The traffic switch is on the "sp" tab of the tablet layout, so that tab is selected
		// first.
		Switch traffic = (Switch) activity.findViewById(R.id.toggleTraffic);
		assertTrue(traffic.isChecked());
		traffic.setChecked(false);
		Launcher.settle();
		assertFalse(prefs().getBoolean("TrafficOn", true));
		assertTrue(map(activity).getMap().getPolylines().isEmpty());

		// The data field comes from AppTest. The file is edited in place, so the restore must run
		// even when an assertion fails.
		File file = new File(data, "traffic.json");
		String original = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		try {
			// Re-enabling the switch alone still draws four arcs; only the forced data update
			// below is expected to apply the new colour.
			Files.write(file.toPath(), original.replace("#4EBF00", "#ff0000").getBytes(StandardCharsets.UTF_8));
			traffic.setChecked(true);
			Launcher.settle();
			assertEquals(4, map(activity).getMap().getPolylines().size());
			((MiPApp) activity.getApplication()).getDataManager().forceUpdateTask();
			// Passes once no arc keeps the replaced colour, written here in opaque ARGB form. If
			// idleUntil returns false, the assert fails.
			assertTrue(Launcher.idleUntil(() -> {
				for (Polyline line : map(activity).getMap().getPolylines())
					if (line.getColor() == 0xFF4EBF00)
						return false;
				return true;
			}));
		} finally {
			Files.write(file.toPath(), original.getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	public void followMeCentresOnFixesUntilADrag() {
		MainFragmentActivity activity = launchAccepted(null);
		SupportMapFragmentTraffic map = map(activity);
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// A fix must exist before follow-me starts, because the click centres on it at once.
		shadowOf(lm).simulateLocation(fix(45.05, 7.60));
		Launcher.settle();
		ToggleButton track = mapButton(activity, ToggleButton.class);
		track.performClick();
		assertEquals(45.05, map.getMap().getCameraPosition().target.latitude, 1e-9);

		shadowOf(lm).simulateLocation(fix(45.10, 7.70));
		Launcher.settle();
		assertEquals(45.10, map.getMap().getCameraPosition().target.latitude, 1e-9);

		// Touches go to the map view's first child; a drag there is what ends following.
		ViewGroup touchable = (ViewGroup) ((ViewGroup) map.getView()).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// Down, two moves, then up over 150 ms: a pan, not a tap.
		touchable.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		touchable.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 160, 140, 0));
		touchable.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 220, 180, 0));
		touchable.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 220, 180, 0));
		assertFalse(track.isChecked());
		shadowOf(lm).simulateLocation(fix(45.00, 7.50));
		Launcher.settle();
		// The camera stays at the last followed fix (45.10), not the new 45.00.
		assertEquals(45.10, map.getMap().getCameraPosition().target.latitude, 1e-9);
	}

	@Test
	public void followMeWithLocationOffOffersTheSettings() {
		MainFragmentActivity activity = launchAccepted(null);
		// Location is switched off after launch, so the check happens on the click.
		setLocation(false);
		ToggleButton track = mapButton(activity, ToggleButton.class);
		track.performClick();
		assertFalse(track.isChecked());
		assertEquals(activity.getString(R.string.activate_localization_dialog_message),
				shadowOf(latestAlert()).getMessage().toString());
	}
}
