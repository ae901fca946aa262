/*
 * Lazy singleton holding app-wide constants and fixed lookup data, plus static helpers for
 * display, location and event text. The first getInstance call builds the area list, event
 * categories and traffic color map into static fields; the instance getters return those shared
 * collections, which stay null until getInstance has run. The static helpers need no instance:
 * dipToPixels converts density-independent units, isLocalizationEnabled checks location providers,
 * and infoText and infoTextPoi build HTML from an event or POI JSON object and render it with
 * Html.fromHtml.
 */
package it.belmedex.mip;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.LocationManager;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Utils {

	// constants
	public final static String SITE = "http://www.muoversinpiemonte.it";
	
	private static String TAG = "Utils";

	// preference keys
	public static final String CFG_POI = "POIsOn";
	public static final String CFG_FCD = "FCDstatus";

	public static final String CFG_EVENTS = "EventsOn";
	public static final String CFG_EVENTSPOI = "EventsPoiOn";
	public static final String CFG_TRAFFIC = "TrafficOn";
	public static final String CFG_SELECTEDAREAS = "MapAreaSelected";
	public static final String CFG_USERPHONES = "UserPhones";
	public static final String CFG_ACCEPTED_TOS = "AcceptedTos";  
	public static final String ICONS_CACHE_DIR = "icons";

	private static Utils sharedInstance = null;
	private static final double THRESHOLD = 7;
	private static ArrayList<AreaData> mapAreas;
	private static List<String> eventCategories;
	private static Map<String, Integer> trafficColors;

	private Utils() {
	}

	public static Utils getInstance() {
		// The static collections are built only on this first call, so code using the getters must
		// obtain the instance here first.
		if (sharedInstance == null) {
			sharedInstance = new Utils();
			initAreas();
			initEventCategories();
			initTrafficColors();
		}
		return sharedInstance;
	}

	// Init Areas, each with its southwest and northeast corners
	private static void initAreas() {
		// Each AreaData takes a display name, a drawable and bounds given southwest corner first,
		// then northeast; LatLngBounds rejects a southwest latitude above the northeast one.
		mapAreas = new ArrayList<AreaData>();

		mapAreas.add(new AreaData("TORINO CITTA'", R.drawable.area_citta_to,
				new LatLngBounds(new LatLng(45.007778,
						7.579193), new LatLng(
						45.180469, 7.704548))));

		mapAreas.add(new AreaData("PROVINCIA DI TORINO",
				R.drawable.area_provincia_to, new LatLngBounds(new LatLng(
						44.721369, 6.611020), new LatLng(45.592900,
						8.160095))));

		mapAreas.add(new AreaData("PROVINCIA DI CUNEO",
				R.drawable.area_provincia_cn, new LatLngBounds(new LatLng(
						44.065880, 6.871948), new LatLng(44.850027,
						8.264465))));

		mapAreas.add(new AreaData("PROVINCIA DI ASTI",
				R.drawable.area_provincia_at, new LatLngBounds(new LatLng(44.539590,
						7.888184), new LatLng(45.146584,
						8.495178))));

		mapAreas.add(new AreaData("PROVINCIA DI ALESSANDRIA",
				R.drawable.area_provincia_al, new LatLngBounds(new LatLng(44.484749,
						8.146362), new LatLng(45.195578,
						9.201050))));

		mapAreas.add(new AreaData("PROVINCIA DI VERCELLI",
				R.drawable.area_provincia_vc, new LatLngBounds(new LatLng(45.166547,
						7.871704), new LatLng(45.9340677,
						8.572083))));

		mapAreas.add(new AreaData("PROVINCIA DI BIELLA",
				R.drawable.area_provincia_bi, new LatLngBounds(new LatLng(45.380126,
						7.893677), new LatLng(45.755068,
						8.312531))));

		mapAreas.add(new AreaData("PROVINCIA DI NOVARA",
				R.drawable.area_provincia_no, new LatLngBounds(new LatLng(45.301939,
						8.322144), new LatLng(45.861325,
						8.835754))));

		mapAreas.add(new AreaData("PROVINCIA DEL VERBANO-CUSIO-OSSOLA",
				R.drawable.area_provincia_vb, new LatLngBounds(new LatLng(45.777102,
						7.877197), new LatLng(46.456781,
						8.692572))));

		mapAreas.add(new AreaData("VALLE D'AOSTA",
				R.drawable.area_valledaosta, new LatLngBounds(new LatLng(45.473614,
						6.806030), new LatLng(45.966425,
						7.918396))));
	}

	private static void initTrafficColors() {
		trafficColors = new HashMap<String, Integer>();
		// Keys are matched exactly, case included, by whoever looks them up; each value is the
		// same color with full alpha added, e.g. key #4EBF00 maps to the int for #FF4EBF00.
		trafficColors.put("#4EBF00", Color.parseColor("#FF4EBF00"));
		trafficColors.put("#f7f700", Color.parseColor("#FFF7F700"));
		trafficColors.put("#ffa900", Color.parseColor("#FFFFA900"));
		trafficColors.put("#ff0000", Color.parseColor("#FFFF0000"));
	}
	
	private static void initEventCategories() {
		// Category names in a fixed order; eventCategories() hands out this same list object.
		eventCategories = new ArrayList<String>();
		eventCategories.add("traffic");
		eventCategories.add("closure");
		eventCategories.add("weather");
		eventCategories.add("others");
		
	}

	// Phone or tablet check
	public boolean isDevicePhone(Context context) {
		Log.d(TAG, "getDeviceInfo");

		// The masked size class compares as a number: normal (2) is below large (3), so a normal
		// screen counts as a phone, while large and xlarge count as tablets.
		boolean isTablet = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

		return !isTablet;
	}

	// Getters for readonly
	public ArrayList<AreaData> mapAreas() {
		// Returns the shared list itself, not a copy, so a caller's changes are seen by every
		// other user.
		return mapAreas;
	}

	public int mapAreasSize() {
		return mapAreas.size();
	}

	public List<String> eventCategories() {
		return eventCategories;
	}

	public Map<String, Integer> trafficColors() {
		return trafficColors;
	}
	
	/* Converts Dp to Pixels */
	public static int dipToPixels(Context context, float dipValue) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// applyDimension multiplies by the display density; e.g. 10 dp at density 1.5 gives 15.0,
		// rounded to 15 px.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dipValue, metrics));
	}

	/* Check if localization is enabled */
	public static boolean isLocalizationEnabled( Context context ) {
		boolean rvalue = false;
		// ----------check gps enabled----------//
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {
			boolean gpsEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean networkEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			// Either provider being on is enough: false only when GPS and network location are
			// both off, or when no LocationManager is available.
			if (!gpsEnabled && !networkEnabled) {
				return rvalue;
			} else {
				return true;
			}
		}
		return rvalue;
	}

	/**
	 * An event's text for its list row and info window: road, place and direction, description
	 * (an ended one in brackets, with the back-to-normal line) and its update time or dates.
	 */
	public static CharSequence infoText(JSONObject eventPoi) {
		String text = "";

		// optString gives an empty string for a missing key, so each absent part below is left
		// blank rather than failing.
		String roadNumber = eventPoi.optString("roadNumber");
		// The space goes in only when there is a road number, so a missing number gives just the
		// road name with no leading space.
		String separator = (roadNumber.isEmpty()) ? "" : " ";
		String roadName = eventPoi.optString("roadName");
		String road = roadNumber + separator + roadName;
		text += "<font color=\"#000000\"><B>" + road + "</B></font>";
		String location = "";
		String primaryLoc = eventPoi.optString("primaryLocation");
		String secondaryLoc = eventPoi.optString("secondaryLocation");
		String direction = eventPoi.optString("direction");
		// Place and direction are added only when a primary location exists; e.g. primary A,
		// secondary B, direction C gives "fra A e B in direzione C", while a direction with no
		// primary location is dropped.
		if (!primaryLoc.isEmpty()) {
			if (!secondaryLoc.isEmpty()) {
				location += "fra " + primaryLoc + " e " + secondaryLoc;
			} else {
				location += primaryLoc;
			}

			if (!direction.isEmpty()) {
				// The both-ways value is matched without regard to case and replaced by a fixed
				// phrase.
				if (direction.equalsIgnoreCase("Entrambe")) {
					location += " in entrambe le direzioni";
				} else {
					location += " in direzione " + direction;
				}
			}
		}

		text += "<BR><font color=\"#000000\">" + location + "</font>";
		String eventDescription = eventPoi.optString("eventDescription");
		String eventStatus = eventPoi.optString("status");
		// Status is compared ignoring case; any other status shows the description in bold dark
		// red.
		if (eventStatus.equalsIgnoreCase("Terminato")) {
			eventDescription = "(" + eventDescription + ")";
			text += "<BR><font color=\"#AAAAAA\">" + eventDescription + "</font>";
			text += "<BR><font color=\"#00FF00\"><B>Situazione tornata alla normalità</B></font>";
		} else {
			text += "<BR><font color=\"#C40F31\"><B>" + eventDescription + "</B></font>";
		}

		String eventDate;
		// traffic events show the update time instead of a date range
		String dob = eventPoi.optString("dob");
		// These three codes are matched with exact case; any other value, an empty one included,
		// takes the date-range branch.
		if (dob.equals("LOS") || dob.equals("PRE") || dob.equals("ACC")) {
			eventDate = "aggiornato alle " + eventPoi.optString("formattedUpdateDate");
		} else {
			String startDate = eventPoi.optString("startDate");
			// replace removes every occurrence of the midnight time, so a start at 00:00 shows
			// only its date part; the end date likewise drops 23:59, and the " al " part appears
			// only when an end date is present.
			startDate = startDate.replace("00:00", "");
			eventDate = "dal " + startDate;
			String endDate = eventPoi.optString("endDate");
			if (!endDate.isEmpty()) {
				endDate = endDate.replace("23:59", "");
				eventDate += " al " + endDate;
			}
		}
		text += "<BR><font color=\"#AAAAAA\">" + eventDate + "</font>";

		Spanned source = Html.fromHtml(text);
		return source;
	}
	

	/** A POI's text: its title and description. */
	public static CharSequence infoTextPoi(JSONObject eventPoi) {
		StringBuffer text = new StringBuffer();
		String title = eventPoi.optString("title");
		// The BR after the title plus the BR before the description leave an empty line between
		// them.
		text.append("<font color=\"#000000\"><B>").append(title).append("</B></font><BR>");
		String description = eventPoi.optString("description");
		text.append("<BR><font color=\"#AAAAAA\">").append(description).append("</font>");

		Spanned source = Html.fromHtml(text.toString());
		return source;
	}
}
