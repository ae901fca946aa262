/*
 * Small working replacement for the platform's geocoding backend, which Robolectric doesn't have
 * (its Geocoder answers getFromLocationName only with an IOException). A Robolectric shadow of
 * android.location.Geocoder, registered in robolectric.properties, that answers from the place
 * list it is given: the places whose name or an address line contains the typed text, inside the
 * box, at most max of them.
 */
package stub;

import android.location.Address;
import android.location.Geocoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class PlaceGeocoder {
	private static List<Address> places = new ArrayList<Address>();

	/** The places to answer from. */
	public static void setPlaces(List<Address> list) {
		places = new ArrayList<Address>(list);
	}

	/** Reads places from a JSON array of {name, lines: [...], lat, lng}. */
	public static void load(File file) throws IOException, JSONException {
		JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		List<Address> list = new ArrayList<Address>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject p = array.getJSONObject(i);
			list.add(place(p.getString("name"), p.getDouble("lat"), p.getDouble("lng"), toStrings(p.getJSONArray("lines"))));
		}
		setPlaces(list);
	}

	private static String[] toStrings(JSONArray array) throws JSONException {
		String[] res = new String[array.length()];
		for (int i = 0; i < res.length; i++)
			res[i] = array.getString(i);
		return res;
	}

	public static Address place(String name, double lat, double lng, String... lines) {
		Address a = new Address(Locale.ITALY);
		a.setFeatureName(name);
		a.setLatitude(lat);
		a.setLongitude(lng);
		for (int i = 0; i < lines.length; i++)
			a.setAddressLine(i, lines[i]);
		return a;
	}

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults, double lowerLeftLatitude,
			double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude) {
		String query = locationName.trim().toLowerCase(Locale.ITALY);
		List<Address> res = new ArrayList<Address>();
		if (query.isEmpty())
			return res;
		for (Address a : places) {
			if (res.size() >= maxResults)
				break;
			if (a.getLatitude() < lowerLeftLatitude || a.getLatitude() > upperRightLatitude
					|| a.getLongitude() < lowerLeftLongitude || a.getLongitude() > upperRightLongitude)
				continue;
			boolean match = a.getFeatureName().toLowerCase(Locale.ITALY).contains(query);
			for (int i = 0; i <= a.getMaxAddressLineIndex(); i++)
				match |= a.getAddressLine(i).toLowerCase(Locale.ITALY).contains(query);
			if (match)
				res.add(a);
		}
		return res;
	}

	@Resetter
	public static void reset() {
		places = new ArrayList<Address>();
	}
}
