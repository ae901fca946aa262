/*
 * Bound Android service that records GPS fixes while a vehicle moves inside a fixed
 * longitude/latitude box and uploads them in batches as JSON over HTTP POST. enableFCD and
 * disableFCD switch location updates on and off, save the switch in shared preferences and
 * announce it by local broadcast. The listener filters each fix and appends accepted ones to
 * positions. doSendPositions empties that list into an array and hands it to the timer thread for
 * upload. setBackground schedules a one-hour suspension that the next foreground call undoes, and
 * a provider-change receiver turns tracking off when GPS is switched off.
 */
package it.belmedex.mip.data;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Floating Car Data access and submission layer
 */
public class PositionTracker extends Service {

    private static final String TAG = "PositionTracker";

    private static final String POSITION_TRACKER_PREFERENCES = "POSITION_TRACKER_PREFERENCES";
    // Preferences key value for user disabling FCD
    private static final String FCD_STATUS = "FCD_STATUS";

    public static final String URL_UPLOAD = "https://traffic-upload.example/mip_fcd/upload";

    private static final boolean DEBUG = false;

    // Suspension interval when in background (in millis)
    private static final int THR_BACKGROUND = 60*60*1000;

	// Period for receiving updates from location service (in millis)
	private static final long GPS_TIME = 10000;
	// Disabled distance check as we want to receive a GPS location even if the device is not moving
	private static final double GPS_DISTANCE = 0.0;
	
	/**
	 * A first fix older than this many millis is dropped, and later fixes less than 30 s after the
	 * last accepted one are skipped.
	 */
	private static final long THR_TIME = 30000;
	// Speed in m/s (40km/h): device starts transmitting when the first measure above it is received
	private static final double THR_MOVE = 11.1111;
	// Speed in m/s (10km/h): device stops transmitting when measures stay under it for too long
	private static final double THR_STOP = 2.7777;
	// Maximum time between sending accumulated locations
	private static final double THR_SEND = 5.0 * 60 * 1000;
	// Area (longitude, latitude) where vehicles are tracked
	private static final RectF TRACE_BOUNDS = new RectF((float)6.580, (float)43.735, (float)9.230, (float)46.514);
	
	/**
	 * Handed to clients that bind in the same process so they can call this instance directly.
	 */
	private final IBinder binder = new LocalBinder();
	/**
	 * Fixes accepted but not yet sent; doSendPositions clears it before the upload starts.
	 */
	private List<Location> positions;
	private LocationManager locMgr;
	/**
	 * True only while location updates are registered; this is the value broadcast and saved to
	 * preferences.
	 */
	private boolean tracking;
	// If true, we have suspended tracking due to minimization of application
	private boolean suspended;
	/**
	 * One background thread runs both the delayed background stop and every upload, so uploads run
	 * one after another off the main thread.
	 */
	private Timer timer;
	/**
	 * Pending background suspension, or null when none is scheduled or it was cancelled.
	 */
	private TimerTask stopTimer;
	private LocalBroadcastManager mLocalBroadcastManager;
	private SharedPreferences mSharedPreferences;

	private String vehicleID;
	/**
	 * Epoch millis after which getVehicleId creates a new identifier.
	 */
	private long IDvalid;

	/**
	 * When non-null, trace also writes each message here with an hour:minute:second prefix.
	 */
	private PrintStream log;

	public static final String FCD_STATUS_CHANGED = PositionTracker.class.getName() + ".FCD_STATUS_CHANGED";
	public static final String EXTRA_FCD_STATUS = PositionTracker.class.getName() + ".EXTRA_FCD_STATUS";

	
	/**
	 * Listener state: a trip starts at the first fix at or above THR_MOVE inside TRACE_BOUNDS. It
	 * ends when the vehicle leaves the box or stays below THR_STOP for more than THR_SEND; either
	 * end flushes the batch and resets moving, last and slow.
	 */
	private final LocationListener listener = new LocationListener() {
		private boolean moving;
		private Location last;
		private Location slow;
		
		public void onLocationChanged(Location loc) {
			String msg = String.format("Received update: (%f, %f), speed %f, timestamp %s", 
					loc.getLongitude(), loc.getLatitude(), loc.getSpeed(), new Date(loc.getTime()));
			trace(Log.DEBUG, msg);
			
			// A negative speed is rejected before any other check.
			if (loc.getSpeed() < 0) {
				trace(Log.DEBUG, "Invalid speed for location: " + loc.getSpeed());
			} else if (!moving && loc.getSpeed() < THR_MOVE) {
				trace(Log.DEBUG, "Device is not currently moving, ignoring location");
			} else {
				long now = System.currentTimeMillis();
				// At the start of a trip freshness is checked against the wall clock, e.g. a fix
				// 40000 ms old exceeds 30000 and is dropped. Once a fix is accepted, spacing from
				// last replaces this check.
				if (last == null && now - loc.getTime() > THR_TIME) {
					trace(Log.DEBUG, "Location data too old: " + new Date(loc.getTime()));
				} else if (last != null && loc.getTime() - last.getTime() < THR_TIME) {
					// Limit the number of points to send
					msg = String.format("Location data too close to last: %s/%s", new Date(loc.getTime()), new Date(last.getTime()));
					trace(Log.DEBUG, msg);
				} else {
					// The box is enforced only before a trip starts; during a trip an outside fix
					// is still recorded and then ends the trip below.
					if (!moving && !TRACE_BOUNDS.contains((float)loc.getLongitude(), (float)loc.getLatitude())) {
						msg = String.format("Location out of bounds: [%f, %f]", loc.getLongitude(), loc.getLatitude());
						trace(Log.DEBUG, msg);
					} else {
						if (!moving && loc.getSpeed() >= THR_MOVE) {
							moving = true;
							trace(Log.DEBUG, "Vehicle has started moving");
						}
						
						last = loc;
						positions.add(loc);

						// The out-of-bounds fix is already in positions, so it goes out with the
						// batch; afterwards a new trip needs a fresh fast fix inside the box.
						if (!TRACE_BOUNDS.contains((float)loc.getLongitude(), (float)loc.getLatitude())) {
							msg = String.format("Moved out of bounds: [%f, %f]", loc.getLongitude(), loc.getLatitude());
							trace(Log.DEBUG, msg);
							doSendPositions();
							slow = last = null;
							moving = false;
						} else {
							// The list is non-empty because loc was just added. Example: first fix
							// at t=0 and loc at t=300000 gives 300000 >= THR_SEND, so the batch
							// including loc is sent.
							Location first = positions.get(0);
							if (loc.getTime() - first.getTime() >= THR_SEND) {
								doSendPositions();
							}

							// The first slow fix starts the stop clock. Example: slow set at t=0
							// and another slow fix at t=300001 gives 300001 > 300000, which ends
							// the trip. A fix strictly above THR_STOP clears the clock; one
							// exactly at THR_STOP leaves it unchanged.
							if (loc.getSpeed() < THR_STOP && slow == null) {
								trace(Log.DEBUG, "Speed is under threshold");
								slow = loc;
							} else if (loc.getSpeed() < THR_STOP && slow != null && (loc.getTime() - slow.getTime()) > THR_SEND) {
								doSendPositions();
								slow = last = null;
								moving = false;
								trace(Log.DEBUG, "Device marked as not moving as speed is under threshold for too long");
							} else if (slow != null && loc.getSpeed() > THR_STOP) {
								trace(Log.DEBUG, "Speed is back over threshold");
								slow = null;
							}
						}
					}
				}
			}
		}

		public void onProviderDisabled(String provider) {
			trace(Log.DEBUG, "Provider disabled: " + provider);
		}

		public void onProviderEnabled(String provider) {
			trace(Log.DEBUG, "Provider enabled: " + provider);
		}

		// Status codes other than the three matched are logged as UNKNOWN.
		public void onStatusChanged(String provider, int status, Bundle extras) {
			String pstatus = "UNKNOWN";
			switch (status) {
			case LocationProvider.AVAILABLE:
				pstatus = "AVAILABLE";
				break;
			case LocationProvider.OUT_OF_SERVICE:
				pstatus = "OUT_OF_SERVICE";
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				pstatus = "UNAVAILABLE";
				break;
			}
			trace(Log.DEBUG, "Status changed: " + provider + " status: " + pstatus);
		}
	};

    /**
     * During tracking, a GPS provider that exists but is now disabled ends tracking through
     * disableFCD. That call also flushes pending fixes and saves the off state.
     */
    private BroadcastReceiver mProviderChangedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (tracking) {
                LocationProvider gpsProvider = locMgr.getProvider(LocationManager.GPS_PROVIDER);
                if (gpsProvider != null && !locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    disableFCD();
            }
        }
    };

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		// Every field used by enableFCD and disableFCD is set up before setFCDEnabled restores the
		// saved status, which defaults to off.
		super.onCreate();

		trace(Log.DEBUG, "Initializing");
		
		locMgr = (LocationManager)getSystemService(LOCATION_SERVICE);
		positions = new ArrayList<Location>();
		timer = new Timer("PositionTracker Tasks");
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        mSharedPreferences = getSharedPreferences(POSITION_TRACKER_PREFERENCES, Context.MODE_PRIVATE);
        // Sets FCD last status as saved in preferences
        setFCDEnabled(mSharedPreferences.getBoolean(FCD_STATUS, false));
        registerProviderChangedReceiver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Tracking stops with the service, but the user's choice stays saved for its next start.
		boolean enabled = tracking;
		disableFCD();
		// disableFCD has just stored false, so this write must come after it to put back the
		// captured value.
		mSharedPreferences.edit().putBoolean(FCD_STATUS, enabled).apply();
        unregisterProviderChangedReceiver();
		trace(Log.DEBUG, "PositionTracker destroyed");
	}

	/**
	 * Returned by onBind so in-process clients can reach the service's public methods.
	 */
	public class LocalBinder extends Binder {
		public PositionTracker getService() {
			return PositionTracker.this;
		}
	}

	/**
	 * Returns the validated vehicle_id value to send in FCD packets.
	 * Vehicle ID is an UUID that uniquely represent a user's device that is not
	 * personally identifiable. It changes every day.
	 *  
	 * @return an unique vehicle identifier
	 */
	private String getVehicleId() {
		// A new random ID is made when none exists yet or its expiry has passed. Expiry is one
		// calendar day ahead, e.g. created at 10:00 it lasts until 10:00 the next day.
		if (vehicleID == null || IDvalid <= System.currentTimeMillis()) {
			// TODO: check requirements for unique IDs
			UUID uuid = UUID.randomUUID();
			vehicleID = uuid.toString();
			
			trace(Log.DEBUG, "Created UUID: " + vehicleID);
			
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DATE, 1);
			IDvalid = c.getTimeInMillis();
			
			trace(Log.DEBUG, "ID valid until: " + new Date(IDvalid));
		}
		
		return vehicleID;
	}

	/**
	 * Either branch only logs when tracking is already in the requested state.
	 */
	public void setFCDEnabled(boolean enabled) {
		if (enabled)
			enableFCD();
		else
			disableFCD();
	}
	
	public boolean isFCDEnabled() {
		return tracking;
	}

	private void enableFCD() {
		if (tracking) {
            trace(Log.DEBUG, "Tracking already enabled");
		} else {
			// Three outcomes: with no GPS provider it only logs a warning; with GPS switched off
			// it broadcasts an intent and tracking stays false; otherwise updates are requested
			// every GPS_TIME millis with no distance filter.
			LocationProvider gpsProvider = locMgr.getProvider(LocationManager.GPS_PROVIDER);
			if (gpsProvider == null) {
                trace(Log.WARN, "No GPS provider, FCD not supported");
			} else if (!locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
                Intent i = new Intent("it.belmedex.mip.GPSOFF");
                lbm.sendBroadcast(i);
			} else {
	            // tracking is set first because notifyStatusChanged and saveStatusToPrefs both
	            // publish its value.
	            tracking = true;
	            locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_TIME, (float) GPS_DISTANCE, listener);
	            notifyStatusChanged();
	            saveStatusToPrefs();
	            trace(Log.DEBUG, "Enabled FCD");
			}
        }
	}
	
	private void disableFCD() {
		if (!tracking) {
            trace(Log.DEBUG, "FCD already disabled");
		} else {
			// Updates are removed before pending fixes are flushed. The listener's trip state is
			// kept as it is.
			tracking = false;
            locMgr.removeUpdates(listener);
            doSendPositions();
            trace(Log.DEBUG, "Disabled FCD");
            notifyStatusChanged();
            saveStatusToPrefs();
        }
	}

    /**
     * Starts and stops background FCD depending on user choice and parameter
     * @param start true when the application goes to background, false when it comes back
     */
	public void setBackground(boolean start) {
	    // Four cases: with neither tracking nor suspended it does nothing; on return from
	    // suspension it re-enables tracking; going to background schedules a stop after
	    // THR_BACKGROUND (one hour); returning before that fires cancels the stop.
	    if (!tracking && !suspended) {
	        trace(Log.DEBUG, "tracking disabled and not suspended");
	    } else if (suspended && !start) {
	    	enableFCD();
	        suspended = false;
	        trace(Log.DEBUG, "re-enabled tracking");
	    } else if (start) {
	    	stopTimer = new TimerTask() {

				@Override
				public void run() {
					// Runs on the timer thread; it marks the service suspended so the next
					// foreground call turns tracking back on.
					trace(Log.DEBUG, "Stopping background FCD");
					disableFCD();
					suspended = true;
				}
	    		
	    	};
	    	timer.schedule(stopTimer, THR_BACKGROUND);
	    	trace(Log.DEBUG, "enabling bakground timer");
	    } else {
	    	trace(Log.DEBUG, "stopping bakground timer");
	    	if (stopTimer != null) {
	    		stopTimer.cancel();
	    		stopTimer = null;
	    	}
	    }
	}

	/**
	 * Sends the accumulated positions as FCD.
	 */
	private void doSendPositions() {
		// The array copy lets the upload run on the timer thread while the listener keeps
		// appending to a fresh list. An empty list schedules nothing.
		if (positions.size() == 0) {
			trace(Log.DEBUG, "No positions to send");
		} else {
			final Location[] plist = new Location[positions.size()];
			positions.toArray(plist);
			// TODO: reset the list just after successfully sending the data
			positions.clear();
			
			TimerTask sendTask = new TimerTask() {

				@Override
				public void run() {
					trace(Log.DEBUG, "Sending FCD data: " + plist.length);

					try {
						// Timestamps use the device's default time zone and carry no zone suffix.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						Date now = new Date();

						JSONObject data = new JSONObject();
						data.put("veh", getVehicleId());
						data.put("source", "MiP-Android");
						// TODO: implement API to know vehicle_type
						data.put("vehicle_type", "AU0002");
						data.put("generation_time", sdf.format(now));
						
						// rdata is attached before it is filled; the object keeps the same array,
						// so the entries added below appear in the output.
						JSONArray rdata = new JSONArray();
						data.put("RD_data", rdata);
						for (int i = 0; i < plist.length; i++) {
							Location loc = plist[i];
							JSONObject obj = new JSONObject();

							String ts = sdf.format(new Date(loc.getTime()));
							obj.put("timestamp", ts);
							// Speed below is sent in km/h, e.g. THR_MOVE 11.1111 m/s times 3.6
							// gives 40 km/h.
							obj.put("lat", loc.getLatitude());
							obj.put("lng", loc.getLongitude());
							// Convert speed from m/s to km/h
							obj.put("speed", loc.getSpeed() * 3.6);
							// Location accuracy is in meters, HDOP is not castable, but at least it has some similarity
							obj.put("hdop", loc.hasAccuracy() ? loc.getAccuracy() : 0.0);
							
							rdata.put(obj);
							
							// start_time and end_time come from the first and last entries in
							// array order; with one entry both are the same.
							if (i == 0)
								data.put("start_time", ts);
							if (i == plist.length - 1)
								data.put("end_time", ts);
						}

						String json = data.toString();
						trace(Log.DEBUG, "Trying to send JSON data: " + json);
						
						// TODO: gzip entity if supported by server

						HttpClient httpclient = new DefaultHttpClient();
						// The mip.upload system property, when set, replaces URL_UPLOAD as the
						// target.
						HttpPost conn = new HttpPost(System.getProperty("mip.upload", URL_UPLOAD));
						conn.setHeader("Content-Type", "application/json");
						StringEntity data_entity = new StringEntity(json, "UTF-8");
						conn.setEntity(data_entity);

						HttpResponse res = httpclient.execute(conn);
						// Only status 200 counts as success, and only then is the response body
						// read.
						if (res.getStatusLine().getStatusCode() != 200) {
							trace(Log.DEBUG, "Error sending FCD packet: " + res.getStatusLine());
						} else {
							String result = EntityUtils.toString(res.getEntity(), "UTF-8");
							trace(Log.DEBUG, "FCD packet result: " + result);

							// XXX: is it required that we check for accepted data?
						}
					} catch (Exception ex) {
						// Any exception is caught and logged so it does not end the timer thread,
						// which would stop later uploads and the background stop task.
						trace(Log.DEBUG, "Error sending FCD packet: " + ex.getMessage());
					}
				}
			};
			
			// A zero delay runs the upload as soon as the timer thread finishes earlier tasks.
			timer.schedule(sendTask, 0);			
		}
	}
	
	/**
	 * Replaces unsent fixes with five to nine random ones and uploads them. Coordinates are held
	 * as degrees times 1e7, e.g. 450355570 / 1e7 = 45.035557. Each step moves back 25 to 34 ms and
	 * shifts speed by -15 to 14.
	 */
	public void testSendPositions() {
		long time = System.currentTimeMillis();
		long lat = 450355570;
		long lng = 76496600;
		long spd = 200;

		positions.clear();

		Random rnd = new Random();
		int n = rnd.nextInt(5) + 5;
		for (int i = 0; i < n; i++) {
			int t = rnd.nextInt(10) + 25;
			time -= t;
			lat += rnd.nextInt(10) - 5;
			lng += rnd.nextInt(10) - 5;
			spd += rnd.nextInt(30) - 15;
			
			Location loc = new Location(LocationManager.GPS_PROVIDER);
			loc.setLatitude(lat / 1e7);
			loc.setLongitude(lng / 1e7);
			loc.setSpeed(spd);
			loc.setTime(time);
			
			positions.add(loc);
		}
		
		doSendPositions();
	}
	
	/**
	 * Always writes to the Android log at the given level, and also to log when that is set.
	 */
	private void trace(int level, String msg) {
		Log.println(level, TAG, msg);

		if (log != null) {
			Calendar now = Calendar.getInstance();
			log.printf("%tH:%<tM:%<tS | %s%n", now, msg);
		}
	}

    /**
     * Receivers read the new state from EXTRA_FCD_STATUS.
     */
    private void notifyStatusChanged() {
        Intent i = new Intent(FCD_STATUS_CHANGED);
        i.putExtra(EXTRA_FCD_STATUS, tracking);
        mLocalBroadcastManager.sendBroadcast(i);
    }

    private void saveStatusToPrefs() {
        mSharedPreferences.edit().putBoolean(FCD_STATUS, tracking).apply();
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls are paired.
     */
    private void registerProviderChangedReceiver() {
        registerReceiver(mProviderChangedReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    /**
     * Returns false before onCreate has set locMgr.
     */
    public boolean isGPSEnabled() {
        return locMgr != null && locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void unregisterProviderChangedReceiver() {
        unregisterReceiver(mProviderChangedReceiver);
    }
}
