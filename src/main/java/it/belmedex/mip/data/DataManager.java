package it.belmedex.mip.data;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.belmedex.mip.MiPApp;
import it.belmedex.mip.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a local copy of the data server's events and POIs, POI categories and traffic arcs,
 * fetched when it is created and then periodically, and fetches the audio newscast on request.
 * Callers read the copy at once, from any thread.
 */
public class DataManager extends Service {

	private static final String TAG = "DataManager";

	// Period of the update task (in millis)
	private static final long UPDATE_PERIOD = 5 * 60 * 1000;
	private static final int TIMEOUT = 15000;

	private final IBinder binder = new LocalBinder();
	private Timer timer;

	// Replaced whole by each update, so readers never see a half-built copy
	private volatile List<JSONObject> events = Collections.emptyList();
	private volatile Map<String, JSONObject> eventsById = Collections.emptyMap();
	private volatile JSONArray poiCategories = new JSONArray();
	private volatile List<TrafficData> traffic = Collections.emptyList();

	public class LocalBinder extends Binder {
		public DataManager getService() {
			return DataManager.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		timer = new Timer("DataManager Tasks");
		timer.schedule(new UpdateTask(), 0, UPDATE_PERIOD);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}

	/** Runs the update task now, besides its schedule. */
	public void forceUpdateTask() {
		timer.schedule(new UpdateTask(), 0);
	}

	/** The data server's address: the "mip.site" setting, else Utils.SITE. */
	private static String site() {
		return System.getProperty("mip.site", Utils.SITE);
	}

	private class UpdateTask extends TimerTask {
		@Override
		public void run() {
			try {
				JSONArray all = new JSONArray(new String(download("/events.json"), "UTF-8"));
				JSONArray categories = new JSONArray(new String(download("/poi_categories.json"), "UTF-8"));
				JSONArray arcs = new JSONArray(new String(download("/traffic.json"), "UTF-8"));

				List<JSONObject> newEvents = new ArrayList<JSONObject>();
				Map<String, JSONObject> newById = new HashMap<String, JSONObject>();
				for (int i = 0; i < all.length(); i++) {
					JSONObject e = all.getJSONObject(i);
					newEvents.add(e);
					newById.put(e.optString("id"), e);
				}
				List<TrafficData> newTraffic = new ArrayList<TrafficData>();
				for (int i = 0; i < arcs.length(); i++) {
					JSONObject arc = arcs.getJSONObject(i);
					JSONArray points = arc.getJSONArray("points");
					List<LatLng> tPoints = new ArrayList<LatLng>();
					for (int j = 0; j < points.length(); j++)
						tPoints.add(new LatLng(points.getJSONArray(j).getDouble(0), points.getJSONArray(j).getDouble(1)));
					newTraffic.add(new TrafficData(arc, tPoints));
				}
				events = newEvents;
				eventsById = newById;
				poiCategories = categories;
				traffic = newTraffic;
				Log.d(TAG, "Updated: " + newEvents.size() + " events and POIs, " + newTraffic.size() + " traffic arcs");
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(MiPApp.INTENT_UPDATED));
			} catch (IOException | JSONException e) {
				Log.w(TAG, "Update failed, keeping the data we had: " + e);
			}
		}
	}

	private static byte[] download(String path) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(site() + path).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException(path + ": HTTP " + conn.getResponseCode());
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * The events and POIs whose category is in categories and that lie in mapBounds or in one of
	 * areaBounds. Each is a copy, with "starred" true when it lies in a favourite area.
	 */
	public List<JSONObject> getEvents(LatLngBounds mapBounds, List<LatLngBounds> areaBounds, Set<String> categories) {
		List<JSONObject> res = new ArrayList<JSONObject>();
		for (JSONObject e : events) {
			if (!categories.contains(e.optString("category")))
				continue;
			LatLng pos = new LatLng(e.optDouble("lat"), e.optDouble("lng"));
			boolean starred = false;
			for (LatLngBounds area : areaBounds)
				starred |= area.contains(pos);
			if (starred || (mapBounds != null && mapBounds.contains(pos))) {
				try {
					res.add(new JSONObject(e.toString()).put("starred", starred));
				} catch (JSONException ex) {
					Log.w(TAG, "Bad event " + e, ex);
				}
			}
		}
		return res;
	}

	public JSONObject getEventById(String id) {
		return eventsById.get(id);
	}

	/** An array of [key, title] arrays. */
	public JSONArray getPoiCategories() {
		return poiCategories;
	}

	/** The arcs with at least one point in bounds. */
	public List<TrafficData> getTraffic(LatLngBounds bounds) {
		List<TrafficData> res = new ArrayList<TrafficData>();
		for (TrafficData t : traffic) {
			for (LatLng p : t.tPoints) {
				if (bounds.contains(p)) {
					res.add(t);
					break;
				}
			}
		}
		return res;
	}

	public File getNewsFile() {
		return new File(getCacheDir(), "newscast.wav");
	}

	/** Fetches the newscast in the background, then sends INTENT_GOTNEWS. */
	public void downloadNews() {
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					byte[] audio = download("/newscast.wav");
					OutputStream out = new FileOutputStream(getNewsFile());
					try {
						out.write(audio);
					} finally {
						out.close();
					}
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(MiPApp.INTENT_GOTNEWS));
				} catch (IOException e) {
					Log.w(TAG, "Newscast download failed: " + e);
				}
			}
		}, 0);
	}
}
