/*
 * Tests for the news list and for the event text that Utils builds. openNews switches to the news
 * screen. Rows are built fresh from the adapter, so they can be read even when off screen, and
 * they are found by a title that starts with the road name. The refresh test blocks background
 * tasks with holdTasks() so that two loads overlap, then checks that the rows change only when the
 * main looper runs.
 */
package it.belmedex.mip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.CountDownLatch;

import it.belmedex.mip.view.NewsFragment;
import it.belmedex.mip.view.SupportMapFragmentTraffic;

/** News list, and the text rules of an event. */
public class NewsTest extends AppTest {

	private static ListView openNews(MainFragmentActivity activity) {
		Launcher.openMenuItem(activity, 1);
		// Relies on openMenuItem having made the news screen current.
		return ((NewsFragment) current(activity)).getListView();
	}

	private static int position(ListView list, String road) {
		for (int i = 0; i < list.getCount(); i++)
			if (((TextView) row(list, i).findViewById(R.id.title)).getText().toString().startsWith(road))
				return i;
		// Fails the test with the road name instead of returning a sentinel.
		throw new AssertionError("no row " + road);
	}

	private static View row(ListView list, int position) {
		// A null convertView forces a new row view on each call, so the list needs no layout.
		return list.getAdapter().getView(position, null, list);
	}

	private static View row(ListView list, String road) {
		return row(list, position(list, road));
	}

	@Test
	public void newsListsEventsOfTheMapAndFavouriteAreasButNoPois() {
		// Selects one area and five categories, parking included, yet the row count shows no POI
		// rows.
		prefs().edit().putInt("MapAreaSelected", 1 << 2).putString("EventsOn", "traffic,closure,weather,others,parcheggi").commit();
		MainFragmentActivity activity = launchAccepted(null);
		ListView list = openNews(activity);
		// Five rows: the events in the map view plus those of the chosen area.
		assertEquals(5, list.getCount());
		View ended = row(list, "SS20 del Colle di Tenda");
		// An ended event is still listed, with its end-of-event line and its date range.
		assertEquals("SS20 del Colle di Tenda\nfra Cuneo e Limone Piemonte in direzione Francia\n(Obbligo di catene a bordo)\n"
				+ "Situazione tornata alla normalità\ndal 01/12/2026 al 15/12/2026 ",
				((TextView) ended.findViewById(R.id.title)).getText().toString());
		// Only events from a favourite area show the favourite icon.
		assertEquals(View.VISIBLE, ended.findViewById(R.id.favareaico).getVisibility());
		assertEquals(View.GONE, row(list, "A4 Torino-Milano").findViewById(R.id.favareaico).getVisibility());
		ImageView storm = (ImageView) row(list, "Tangenziale Nord").findViewById(R.id.icon);
		// The icon is compared by the resource it was created from.
		assertEquals(R.drawable.ic_cell_neve, shadowOf(storm.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, activity.findViewById(R.id.no_news_text_view).getVisibility());
	}

	@Test
	public void refreshWhileLoadingListsEachEventOnceFromTheMainThread() throws InterruptedException {
		MainFragmentActivity activity = launchAccepted(null);
		ListView list = openNews(activity);
		int events = list.getCount();
		assertTrue(events > 0);
		NewsFragment news = (NewsFragment) current(activity);
		// Tasks block until release counts down, so the second refresh starts while the first load
		// still runs.
		CountDownLatch release = holdTasks();
		news.onRefreshData();
		news.onRefreshData();
		// Runs the main-thread work that both refreshes posted; the held loads stay blocked.
		shadowOf(Looper.getMainLooper()).idle();
		// The replaced load leaves the progress bar to the one still running.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBarNews).getVisibility());
		release.countDown();
		// Waits for the released background loads to end.
		awaitTasks();
		// The list view's rows change only on the main thread.
		assertEquals(0, list.getAdapter().getCount());
		Launcher.settle();
		// After the main looper runs, each event appears once, not twice.
		assertEquals(events, list.getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.progressBarNews).getVisibility());
	}

	@Test
	public void noEventsShowTheNoNewsText() {
		// An empty category list leaves no event to show.
		prefs().edit().putString("EventsOn", "").commit();
		MainFragmentActivity activity = launchAccepted(null);
		assertEquals(0, openNews(activity).getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_news_text_view).getVisibility());
	}

	@Test
	public void tapCentresTheMapOnTheEventWithItsInfoWindow() {
		prefs().edit().putInt("MapAreaSelected", 1 << 2).commit();
		MainFragmentActivity activity = launchAccepted(null);
		ListView list = openNews(activity);
		// ev5 lies far from the map: its marker loads only after the move.
		int position = position(list, "A6 Torino-Savona");
		// The row index is passed as both the position and the id.
		list.performItemClick(row(list, position), position, position);
		Launcher.settle();
		SupportMapFragmentTraffic map = (SupportMapFragmentTraffic) current(activity);
		// The map is centred on the event at latitude 44.40, at the zoom level kept for news
		// picks.
		assertEquals(44.40, map.getMap().getCameraPosition().target.latitude, 1e-9);
		assertEquals(activity.getResources().getInteger(R.integer.news_selected_zoom_level), map.getMap().getCameraPosition().zoom, 0);
		Marker shown = map.getMap().getInfoWindowMarker();
		assertEquals("A6 Torino-Savona", shown.getTitle());
	}

	@Test
	public void eventTextRules() throws JSONException {
		assertEquals("A1 Milano\nTorino in direzione Aosta\nCoda\naggiornato alle 8:00", text(
				"{roadNumber:'A1', roadName:'Milano', primaryLocation:'Torino', direction:'Aosta', eventDescription:'Coda', dob:'PRE', formattedUpdateDate:'8:00'}"));
		// Two locations give a "fra ... e ..." line and ENTRAMBE gives both directions. A midnight
		// start keeps only the date and ends with a trailing space.
		assertEquals("Milano\nfra Asti e Alba in entrambe le direzioni\nNebbia\ndal 01/02/2026 ", text(
				"{roadName:'Milano', primaryLocation:'Asti', secondaryLocation:'Alba', direction:'ENTRAMBE', eventDescription:'Nebbia', startDate:'01/02/2026 00:00'}"));
		// With no primary location the location line stays empty, even though a secondary location
		// and a direction are given. Times other than midnight are kept on both dates.
		assertEquals("Milano\n\nNebbia\ndal 01/02/2026 10:00 al 02/02/2026 11:00", text(
				"{roadName:'Milano', secondaryLocation:'Alba', direction:'Aosta', eventDescription:'Nebbia', startDate:'01/02/2026 10:00', endDate:'02/02/2026 11:00'}"));
		// For a POI: the title, a blank line, then the description.
		assertEquals("Parcheggio\n\nPosti: 3", Utils.infoTextPoi(new JSONObject("{title:'Parcheggio', description:'Posti: 3'}")).toString());
	}

	private static String text(String json) throws JSONException {
		return Utils.infoText(new JSONObject(json)).toString();
	}
}
