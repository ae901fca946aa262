/*
 * Shows road events as map pins and traffic as coloured polylines for the visible region, and
 * reloads both each time the camera moves. A camera change, onResume or refreshData passes the
 * visible bounds to loadData, which starts one AsyncTask per layer. Each task reads data off the
 * main thread and works out which buffered ids are gone, then updates pinsBuffer or trafficBuffer
 * on the main thread. Starting a task cancels the previous one of the same kind, so only the
 * latest load is applied. A touch overlay, a follow-me toggle button and a single search-result
 * marker handle location tracking on top of the map.
 */
package it.belmedex.mip.view;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.OnScaleGestureListener;
import android.view.ScaleGestureDetector.SimpleOnScaleGestureListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import it.belmedex.mip.AreaData;
import it.belmedex.mip.MainFragmentActivity;
import it.belmedex.mip.MainFragmentActivity.NewsPlayerListener;
import it.belmedex.mip.MiPApp;
import it.belmedex.mip.R;
import it.belmedex.mip.Utils;
import it.belmedex.mip.data.TrafficData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONObject;

public class SupportMapFragmentTraffic extends SupportMapFragment  implements OnInfoWindowClickListener , OnMarkerClickListener {

	/**
	 * Event id (the pin's "id" field) to its marker on the map; entries are added and removed only
	 * in CreateInfoPointTask.onPostExecute.
	 */
	private Map<String, Marker> pinsBuffer = new HashMap<String, Marker>();
	/**
	 * Traffic arc id (TrafficData.id) to its polyline; entries are added and removed only in
	 * CreateTrafficRoutesTask.onPostExecute.
	 */
	private Map<String, Polyline> trafficBuffer = new HashMap<String, Polyline>();
	private MapCameraListener mCameraListener = new MapCameraListener();
	/**
	 * Id whose info window opens once the next marker load has placed it; set back to "" after
	 * that attempt, or when a load returns no pins.
	 */
	private String idEventToSelect = "";
	/**
	 * Only the latest task is kept; starting a new one cancels the one stored here.
	 */
	private CreateInfoPointTask infoPointTask = null;
	private CreateTrafficRoutesTask trafficTask = null;
	/**
	 * Set in onCreate or setStartPosition and used up by the next onResume; while it is non-null,
	 * onResume moves the camera instead of applying pending refresh flags.
	 */
	CameraPosition startCameraPosition = null;
	private SharedPreferences prefs;
	/**
	 * The REFRESH_* values are bit flags that can be ORed; REFRESH_MARKERS | REFRESH_TRAFFIC = 3
	 * loads both layers.
	 */
	public static final int REFRESH_NONE = 0x00;
	/**
	 * flag di aggiornamento per i dati del traffico
	 */
	public final static int REFRESH_TRAFFIC = 0x01;
	/**
	 * flag di aggiornamento per gli eventi
	 */
	public final static int REFRESH_MARKERS = 0x02;
	/**
	 * Multiplier on a traffic arc's width before dip conversion; a width of "4" becomes 6 dip.
	 */
	public static final float POLYLINE_SCALING = 1.5f;
	private LayoutInflater inflater;
  /**
   * At most one search marker exists; while it is set, the touch overlay watches gestures, and the
   * info window adapter gives it no custom content.
   */
  private Marker mSearchResultMarker;
	private boolean mTrackMyLocationEnabled;
  ToggleButton mTrackButton;

	/**
	 * Request code used to recognise the return from the location settings screen in
	 * onActivityResult.
	 */
	private static final int REQUEST_ACTIVATE_LOCATION = 0;
	public static SupportMapFragmentTraffic newInstance() {
		return new SupportMapFragmentTraffic();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getActivity().getPreferences(Context.MODE_PRIVATE);

		//impostiamo una posizione e uno zoom iniziali (GPS, altrimenti network, altrimenti Torino center)
		LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		// The last GPS fix is preferred, then the network fix; if both are null a fixed coordinate
		// is used, with the zoom from resources.
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null)
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		double posLat = location != null ? location.getLatitude() : 45.072;
		double posLng = location != null ? location.getLongitude() : 7.674;

		startCameraPosition = new CameraPosition.Builder()
		.target(new LatLng(posLat, posLng))      // Sets the center of the map
		.zoom(getResources().getInteger(R.integer.first_opening_zoom_level))                   // Sets the zoom
		.build();                   // Creates a CameraPosition from the builder

    // The credits button is looked up in the activity's layout and may be absent there, so the
    // listener is attached only when it exists.
    ImageButton cbutton = (ImageButton) getActivity().findViewById(R.id.creditsButton);
    if(cbutton != null ){
      cbutton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          CreditsDialogFragment cred = new CreditsDialogFragment();
          cred.show(getFragmentManager(), "credits");
        }
      });

    }

    // The action bar menu is contributed only on phones.
    setHasOptionsMenu(((MainFragmentActivity)getActivity()).isDevicePhone());
	}

	/**
	 * Builds the hierarchy widgetContainer > touchableView > map view, with a transparent
	 * FrameLayout added on top inside the map view. The track and newscast buttons are pinned
	 * bottom-right, and the container is returned in place of the plain map view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup view,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View v = super.onCreateView(inflater, view, savedInstanceState);
		FrameLayout frameLayout = new FrameLayout(getActivity());
		frameLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		((ViewGroup)v).addView(frameLayout, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		getMap().setInfoWindowAdapter(new CustomInfoWindowAdapter());
		getMap().getUiSettings().setCompassEnabled(true);
		getMap().getUiSettings().setRotateGesturesEnabled(true);
		getMap().getUiSettings().setTiltGesturesEnabled(false);
		getMap().getUiSettings().setZoomControlsEnabled(false);
    getMap().getUiSettings().setMyLocationButtonEnabled(false);
    getMap().getUiSettings().setMapToolbarEnabled(false);

      getMap().setOnCameraChangeListener(mCameraListener);
		getMap().setOnInfoWindowClickListener(this);
    getMap().setOnMarkerClickListener(this);
		// The my-location layer is turned on but its built-in button is hidden; the custom toggle
		// button below drives tracking instead.
		getMap().setMyLocationEnabled(true);

    // Only on non-phone devices the map gets top padding, which moves the map's UI controls and
    // the point the camera centres on.
    if(!((MainFragmentActivity)getActivity()).isDevicePhone())
      getMap().setPadding(0, 36, 0, 0);

		FrameLayout widgetContainer = new FrameLayout(getActivity());

    // Sees every touch before the map does and always passes it on through super, so the map's own
    // gestures keep working. The flags record what kind of gesture the current touch is.
    final FrameLayout touchableView = new FrameLayout(getActivity()) {
        boolean zoom, scroll,singleTap;
        final OnGestureListener gestureListener = new SimpleOnGestureListener() {

            // A confirmed single tap clears the search marker; returning false does not stop the
            // map from getting the tap.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
              SupportMapFragmentTraffic.this.removeSearchResultMarker();
              return false;
            }

            @Override
          public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            scroll=true;
            return false;
          }

          @Override
          public boolean onDown(MotionEvent e) {
            // Each new touch starts with all three flags cleared.
            scroll=false;
            singleTap=false;
            zoom=false;
            return false;
          }

        };
        GestureDetector gestureDetector = new GestureDetector(SupportMapFragmentTraffic.this.getActivity(), gestureListener);

        final OnScaleGestureListener scaleListener = new SimpleOnScaleGestureListener(){
          @Override
          public boolean onScaleBegin(ScaleGestureDetector detector) {
            zoom=true;
            return true;
          }
        };
        ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(SupportMapFragmentTraffic.this.getActivity(), scaleListener);

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {

          // The detectors get events only while a search marker exists or tracking is on; at other
          // times the overlay just forwards touches.
          if(mSearchResultMarker !=null || mTrackMyLocationEnabled){

            this.gestureDetector.onTouchEvent(ev);
            this.scaleGestureDetector.onTouchEvent(ev);
            switch(ev.getAction())
            {
              case  MotionEvent.ACTION_UP:
                // On lift, a drag with no pinch stops tracking: a one-finger pan gives scroll=true
                // and zoom=false, so tracking turns off, while a pinch zoom keeps it on.
                if(!zoom && scroll){
                  setTrackMyLocationEnabled(false);
                }
                break;
              case  MotionEvent.ACTION_DOWN:
                break;
              case  MotionEvent.ACTION_MOVE:
                break;
              default:
                break;
            }
          }
          return super.dispatchTouchEvent(ev);
        }
    };

    widgetContainer.addView(touchableView);

    touchableView.addView(v);
    mTrackButton = new ToggleButton(getActivity());
    mTrackButton.setBackgroundResource(R.drawable.btn_track_selector);
    mTrackButton.setTextOn("");
    mTrackButton.setTextOff("");
    // Both buttons are 64 dip squares with 12 dip margins.
    int buttonSize = Utils.dipToPixels(getActivity(), 64);
    LayoutParams layoutParams = new LayoutParams(buttonSize, buttonSize, Gravity.BOTTOM | Gravity.RIGHT);

    int margin = Utils.dipToPixels(getActivity(), 12);
    // Si lascia sotto lo spazio per il pulsante del notiziario
    layoutParams.setMargins(margin, margin, margin, margin*2 + buttonSize);
    widgetContainer.addView(mTrackButton, layoutParams);
    mTrackButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        // By the time the listener runs, the ToggleButton has already flipped, so isChecked() is
        // the state the user asked for.
        ToggleButton button = null;
        if (v instanceof ToggleButton) {
          button = (ToggleButton) v;
        }
        if(button!=null) {
          setTrackMyLocationEnabled(button.isChecked());
        }
      }
    });
    ImageButton newscastBtn = new ImageButton(getActivity());
    // The activity's listener handles newscast clicks and is also given the button through
    // setButton.
    NewsPlayerListener npl = ((MainFragmentActivity)getActivity()).getNewsPlayerListener();
    newscastBtn.setOnClickListener(npl);
    npl.setButton(newscastBtn);
    layoutParams = new LayoutParams(buttonSize, buttonSize, Gravity.BOTTOM | Gravity.RIGHT);

    margin = Utils.dipToPixels(getActivity(), 12);
    layoutParams.setMargins(margin, margin, margin, margin);
    widgetContainer.addView(newscastBtn,layoutParams);

		return widgetContainer;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	/**
	 * The first resume after a start position is set animates there, and the camera change that
	 * follows reloads both layers through MapCameraListener. Later resumes load only the layers
	 * the activity marked as pending, then clear that mark.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if( startCameraPosition != null) {
			getMap().animateCamera(CameraUpdateFactory.newCameraPosition(startCameraPosition));
			startCameraPosition = null;
		} else{
			int refreshFlags = ((MainFragmentActivity)getActivity()).mapPendingUpdate();
			if (refreshFlags != REFRESH_NONE) {
				LatLngBounds bounds = getMap().getProjection().getVisibleRegion().latLngBounds;
				loadData(bounds, refreshFlags);
				((MainFragmentActivity) getActivity()).resetMapPendingUpdate();
			}
		}

    // If localization is off, tracking is switched off; otherwise the button is brought in line
    // with the stored tracking state.
    if(!Utils.isLocalizationEnabled(getActivity())){
			setTrackMyLocationEnabled(false);
    }else {
      mTrackButton.setChecked(mTrackMyLocationEnabled);
    }
	}

	/**
	 * Turning the layer on also turns tracking on, which may show the activation dialog; turning
	 * it off hides the toggle and stops tracking.
	 */
	public void setMyLocationOnMapEnabled(boolean enabled){
		getMap().setMyLocationEnabled(enabled);
    mTrackButton.setVisibility(enabled?View.VISIBLE:View.GONE);
    setTrackMyLocationEnabled(enabled);
	}

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_actionbar, menu);
  }

	public void refreshData(int flags) {
		LatLngBounds bounds = getMap().getProjection().getVisibleRegion().latLngBounds;
		loadData(bounds, flags);

	}

	/**
	 * Each flag bit is tested on its own; flags 0 loads nothing.
	 */
	private void loadData(LatLngBounds bounds, int flags) {
		if ((flags & REFRESH_MARKERS) > 0)
			loadInfoPointsOnMap(bounds);
		if ((flags &  REFRESH_TRAFFIC) > 0)
			loadTrafficOnMap(bounds);
	}

	/**
	 * AsyncTask.cancel keeps a cancelled task's onPostExecute from running, so a superseded load
	 * never touches the map.
	 */
	public void loadInfoPointsOnMap(LatLngBounds bounds){

		if (infoPointTask != null){ 
			//l'aggiornamento corrente è diventato inutile
			infoPointTask.cancel(true);
			infoPointTask = null;
		}
		infoPointTask = new CreateInfoPointTask();
		infoPointTask.execute(bounds);
		Log.d("MAP", "loadInfoPointsOnMap");
	}

	/**
	 * Runs on the worker thread. Returns null when the "TrafficOn" preference is false or there is
	 * no data manager; the traffic task then removes every polyline.
	 */
	List<TrafficData> readTraffic(LatLngBounds bounds) {
		List<TrafficData> trafficArcs;
		if(prefs.getBoolean("TrafficOn",false) == false)
			return null;

		trafficArcs = null;
		MiPApp app = (MiPApp) getActivity().getApplication();
		if (app.getDataManager() != null) 
			trafficArcs = app.getDataManager().getTraffic(bounds);
		return trafficArcs;
	}

	private void loadTrafficOnMap(LatLngBounds bounds) 	{
		if (trafficTask != null) {
			trafficTask.cancel(true); 
			trafficTask = null;
		}
		trafficTask = new CreateTrafficRoutesTask();
		trafficTask.execute(bounds);
	}

	/**
	 * Runs on the worker thread. Returns an empty list when bounds are null or there is no data
	 * manager; otherwise it passes the visible bounds, the selected areas and the enabled
	 * categories to getEvents.
	 */
	private List<JSONObject> readInfoPoints(LatLngBounds mapBounds) {
		List<JSONObject> res = new ArrayList<JSONObject>();
		if (mapBounds != null) {

			prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
			Set<String> categories = new HashSet<String>();
			// "EventsOn" is split on commas and empty pieces are dropped: "a,,b" gives {a, b}, and
			// a missing preference gives an empty set.
			String cats[] = prefs.getString("EventsOn","").split(",");
			for(String c: cats)
			{
				if( c != null && !c.equals(""))
					categories.add(c);
			}

			MiPApp app = (MiPApp) getActivity().getApplication();
			if (app.getDataManager() != null) {
				
				List<LatLngBounds> areaBounds = new ArrayList<LatLngBounds>();
				prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
				// Bit i of the mask selects mapAreas().get(i): a mask of 5 (bits 0 and 2) adds the
				// bounds of areas 0 and 2, and 0 adds none.
				int areaMask = prefs.getInt("MapAreaSelected", 0x00);
				if (areaMask != 0x00)
					for (int i=0; i<Utils.getInstance().mapAreas().size(); i++) {
						// 2^i as an int, the same as 1 << i.
						int flag = (int) Math.pow (2.0, i);
						if ((areaMask & flag) >0) {
							AreaData data = Utils.getInstance().mapAreas().get(i);
							areaBounds.add(data.bounds());
						}
					}
				res = app.getDataManager().getEvents(mapBounds, areaBounds, categories);
			}
		}
		return res;
	}

	/**
	 * Pins whose category is in eventCategories take their title from roadNumber and roadName,
	 * joined by a space only when roadNumber is non-empty ("A4" and "X" give "A4 X", "" and "X"
	 * give "X"); "style" serves as both the snippet and the icon key. Other pins use title,
	 * description and category. Missing keys give "" from optString.
	 */
	public Marker initMarker(JSONObject pin) {
		LatLng pos = new LatLng(pin.optDouble("lat"), pin.optDouble("lng"));
		String style, cat = pin.optString("category");
		String title, description;
		if (Utils.getInstance().eventCategories().contains(cat)) { 
			String space = "";
			String roadNumber = pin.optString("roadNumber");
			if (roadNumber != null  && !roadNumber.equals("")) 
				space = " ";
			String roadName   = pin.optString("roadName");
			title = roadNumber + space + roadName;
			description = pin.optString("style");
			style =  description;
		}
		else  {
			title =  pin.optString("title");
			description = pin.optString("description");
			style =  pin.optString("category");
		}
		return getMap().addMarker(new MarkerOptions().position(pos).title(title).snippet(description).icon(getIconForStyle(style)));
	}

	/**
	 * Resolves the drawable "ic_pin_" + style by name. A null or empty style, or a name that
	 * matches no resource (id 0), falls back to ic_pin_info.
	 */
	private BitmapDescriptor getIconForStyle(String style) {
		BitmapDescriptor descriptor = null;
		if (style != null && !style.isEmpty()) {
			String resName = "ic_pin_" + style;
			int resId = getResources().getIdentifier(resName, "drawable", getActivity().getPackageName());
			resId = (resId == 0 ) ? R.drawable.ic_pin_info : resId;
			descriptor = BitmapDescriptorFactory.fromResource(resId);
		}
		else descriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_info);
		return descriptor;
	}

	/**
	 * Animates rather than jumps, and every intermediate camera change reaches MapCameraListener.
	 */
	public void centerOnLocation(LatLng pos, float zoomLvl) {
		CameraPosition cameraPosition = new CameraPosition.Builder()
		.target(pos)
		.zoom(zoomLvl)
		.build();

		getMap().animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}
	/**
	 * Only stored here; it takes effect at the next onResume and replaces the location-based start
	 * from onCreate.
	 */
	public void setStartPosition(LatLng startPosition,float zoomLvl)
	{
		startCameraPosition = new CameraPosition.Builder()
							.target(startPosition)
							.zoom(zoomLvl)
							.build();
	}

	/**
	 * Does nothing if the marker has not been loaded yet. Tracking is stopped first so a location
	 * update does not pull the camera away from the opened window.
	 */
	public void showInfoWindowForMarker(String id) {
		if (pinsBuffer.containsKey(id)) {
			setTrackMyLocationEnabled(false);
			Marker m = pinsBuffer.get(id);
			m.showInfoWindow();
		}
	}

	/**
	 * Deferred selection: the window opens after the next marker load has placed this id.
	 */
	public void setSelectedMarkerId(String id){
		idEventToSelect = id;
	}


	@Override
	public void onInfoWindowClick(Marker m) {
		m.hideInfoWindow();
	}


	/**
	 * Each camera change reports the new bounds to the activity and reloads both layers, which
	 * cancels any loads still running.
	 */
	public class MapCameraListener implements OnCameraChangeListener {

		@Override
		public void onCameraChange(CameraPosition position) {
			LatLngBounds bounds = getMap().getProjection().getVisibleRegion().latLngBounds;
			MainFragmentActivity mfa = (MainFragmentActivity)getActivity();
			mfa.changeMapBounds(bounds);
			loadData(bounds, REFRESH_MARKERS | REFRESH_TRAFFIC);
		}
	}

	/**
	 * Diff-based update. doInBackground reads events and lists buffered ids that are missing from
	 * the new result; onPostExecute removes those markers, adds markers only for unseen ids, and
	 * leaves the rest alone. With buffer {a, b} and result {b, c}: a is removed, c is added, b is
	 * kept.
	 */
	private class CreateInfoPointTask extends AsyncTask<LatLngBounds, Void, List<String>> {

		List<JSONObject> pins = new ArrayList<JSONObject>();
		@Override
		protected List<String> doInBackground(LatLngBounds... bounds) {
			List<String> oidsToRemove = new ArrayList<String>();
			pins = readInfoPoints(bounds[0]) ;

			// A null or empty result marks every buffered marker for removal and drops any pending
			// selection.
			if (pins != null && pins.size() !=0) {
				Set<String> newIds = new HashSet<String>();
				for (int i=0; (i<pins.size()) && !isCancelled(); i++) {
					newIds.add(pins.get(i).optString("id"));
				}

				for (Map.Entry<String, Marker> entry : pinsBuffer.entrySet()) {
					String oldId = entry.getKey();
					if ( (!newIds.contains(oldId)) && !isCancelled())
						oidsToRemove.add(oldId);
				}
			}
			else {
				for (Map.Entry<String, Marker> e : pinsBuffer.entrySet()) {
					if (!isCancelled())
						oidsToRemove.add(e.getKey());
				}
				idEventToSelect = "";
			}
			return oidsToRemove;
		}

		@Override
		protected void onPostExecute(List<String> oidsToRemove) {
			// Runs on the main thread and only for a task that was not cancelled.
			if (oidsToRemove != null) {
				if (oidsToRemove.size() > 0) {
					for (int i=0; i<oidsToRemove.size(); i++) {
						// The null check covers an id listed twice or one already gone from the
						// buffer.
						Marker m = pinsBuffer.get(oidsToRemove.get(i));
						if (m != null)
							m.remove();
						pinsBuffer.remove(oidsToRemove.get(i));
					}
				}
				if (pins != null) {
					for (JSONObject p : pins) {
						String id = p.optString("id");
						// Ids already buffered, including one repeated within pins, are not added
						// again.
						if (!pinsBuffer.containsKey(id)) {
							Marker m = initMarker(p);
							pinsBuffer.put(id, m);
						}
					}

					// The pending selection is tried only after new markers exist, and is cleared
					// whether or not it was found.
					if (idEventToSelect != null && !idEventToSelect.isEmpty()) {
						if (pinsBuffer.containsKey(idEventToSelect)) 
							pinsBuffer.get(idEventToSelect).showInfoWindow();
						idEventToSelect = "";
					}
				}
			}
		}
	}


	/**
	 * Crea le Polyline sulla mappa
	 */
	private class CreateTrafficRoutesTask extends AsyncTask<LatLngBounds, Void, List<String>> {

		/**
		 * Set by doInBackground and used by onPostExecute; null when traffic is off or no data
		 * manager exists.
		 */
		List<TrafficData> trafficArcs = new ArrayList<TrafficData>();

		@Override
		protected ArrayList<String> doInBackground(LatLngBounds... bounds) {
			ArrayList<String> oidsToRemove = new ArrayList<String>();
			trafficArcs = readTraffic(bounds[0]);

			// A null or empty result, for example after "TrafficOn" is switched off, marks every
			// polyline for removal.
			if (trafficArcs != null && trafficArcs.size() != 0) {
				Set<String> newIds = new HashSet<String>();
				for (int i=0; (i<trafficArcs.size()) && !isCancelled(); i++) {
					TrafficData t = trafficArcs.get(i);
					newIds.add(t.id);
				}

				for (Map.Entry<String, Polyline> entry : trafficBuffer.entrySet()) {
					String oldId = entry.getKey();
					if ( (!newIds.contains(oldId)) && !isCancelled())
						oidsToRemove.add(oldId);
				}
			}
			else {
				for (Map.Entry<String, Polyline> e : trafficBuffer.entrySet()) {
					if (!isCancelled())
						oidsToRemove.add(e.getKey());
				}
			}
			return oidsToRemove;
		}

		@Override
		protected void onPostExecute(List<String> oidsToRemove) {
			if (oidsToRemove != null) {
				if (oidsToRemove.size() > 0 ) {
					for (int i=0; i<oidsToRemove.size(); i++) {
						Polyline trafficRoute = trafficBuffer.get(oidsToRemove.get(i));
						if (trafficRoute != null)
							trafficRoute.remove();
						trafficBuffer.remove(oidsToRemove.get(i));
					}
				}
				if (trafficArcs != null) {
					// The isCancelled check here stops adding routes partway through if the task
					// is cancelled while this loop runs.
					for (int i=0; (i<trafficArcs.size()) && !isCancelled(); i++) {
						TrafficData tData = trafficArcs.get(i);
						if (!trafficBuffer.containsKey(tData.id)) {
							// Arcs with no points are neither drawn nor buffered, so they are
							// looked at again on the next load.
							if (tData.tPoints.size() > 0) {  
								PolylineOptions routeOptions = new PolylineOptions();
								for (LatLng p : tData.tPoints)
									routeOptions.add(p);
								// tData.color is a key into trafficColors, not a colour value.
								routeOptions.color(Utils.getInstance().trafficColors().get(tData.color));
								// The width string is parsed and scaled, then converted to pixels:
								// "4" gives 6 dip before conversion.
								float routeWidth = Float.parseFloat(tData.width) * POLYLINE_SCALING;
								routeWidth = Utils.dipToPixels(getActivity(), routeWidth);
								routeOptions.width(routeWidth);
								// A route is buffered only if it was actually added, so a missing
								// map leaves the arc to be tried on the next load.
								if (getMap() != null) {
									Polyline route = getMap().addPolyline(routeOptions);
									trafficBuffer.put(tData.id, route);
								}
							}
						}
						else {
							// For an arc already on the map only the colour is updated; its points
							// and width stay as first drawn.
							Polyline route = trafficBuffer.get(tData.id);
							if (route.getColor() != Utils.getInstance().trafficColors().get(tData.color))
								route.setColor(Utils.getInstance().trafficColors().get(tData.color));
						}
					}
				}
			}
		}
	}

	/**
	 * Saves the camera centre and zoom under "centerLat", "centerLng" and "zoomLvl".
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putDouble("centerLat", getMap().getCameraPosition().target.latitude);
		outState.putDouble("centerLng", getMap().getCameraPosition().target.longitude);
		outState.putFloat("zoomLvl", getMap().getCameraPosition().zoom);
	}


	@Override
	public void onPause() {
		// Cancelling both tasks keeps results from a load started before the pause from being
		// applied later.
		super.onPause();
		//se c'è un task asincrono in esecuzione, lo stoppa
		if (trafficTask != null) {
			trafficTask.cancel(true); 
			trafficTask = null;
		}
		
		if (infoPointTask != null) {
			infoPointTask.cancel(true); 
			infoPointTask = null;
		}
		//altrimenti il suono continua anche quando la mappa non è visibile
    if (((MainFragmentActivity)getActivity()).isDevicePhone()) {
      NewsPlayerListener npl = ((MainFragmentActivity)getActivity()).getNewsPlayerListener();
      npl.stopAudio();
    }

	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Checks only buffered event markers, not the search marker, and stops at the first window
	 * found open.
	 */
	public boolean isAtLeastOneInfoWindowShown() {
		boolean rvalue = false;
		Collection<Marker> markers = pinsBuffer.values();
		Iterator <Marker> i  = markers.iterator();
		while (i.hasNext()) {
			Marker m = i.next();

			if (m.isInfoWindowShown()) {
				rvalue = true;
				break;
			}
		}
		return rvalue;
	}
	/**
	 * Unlike the check above, visits every marker, hiding each open window; returns true if at
	 * least one was open.
	 */
	public boolean hideAllInfoWindows() {
		boolean rvalue = false;
		Collection<Marker> markers = pinsBuffer.values();
		Iterator <Marker> i  = markers.iterator();
		while (i.hasNext()) {
			Marker m = i.next();
			if (m.isInfoWindowShown()) {
				m.hideInfoWindow();
				rvalue = true;
			}
		}
		return rvalue;
	}

	/**
	 * getInfoWindow returns null, so the map draws its default frame around getInfoContents. A
	 * single inflated view is reused for every event marker; for the search marker, null contents
	 * make the map use its default title and snippet.
	 */
	class CustomInfoWindowAdapter implements InfoWindowAdapter {

		private final View mContents;

		CustomInfoWindowAdapter() {
			this.mContents = getActivity().getLayoutInflater().inflate(R.layout.map_infowindow, null);
		}

		@Override
		public View getInfoContents(Marker marker) {
			View view;
      if (marker.equals(mSearchResultMarker)){
        view = null;
      }else{
			render(marker, mContents);
			view = mContents;
      }
			return view;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}

		/**
		 * Finds the event id by a linear scan of pinsBuffer, fetches the event JSON from the data
		 * manager and fills the view through DetailInfo. A marker not in the buffer leaves the
		 * view as it was last rendered.
		 */
		private void render(Marker marker, View view) {
			for (Entry<String, Marker> m : pinsBuffer.entrySet()) {
				if (m.getValue().equals(marker)) {
					MiPApp app = (MiPApp) getActivity().getApplication(); 
					if (app.getDataManager() != null) {
						JSONObject e = app.getDataManager().getEventById(m.getKey());
						DetailInfo detail = new DetailInfo(e, inflater, view);
						detail.detailView();
					}
				}
			}
		}
	}

	/**
	 * Keeps the current zoom; does nothing when the map has no location fix yet.
	 */
	private void centerOnLastKnownLocation() {
		Location myLocation = null;
		if( getMap() != null)
			myLocation = getMap().getMyLocation();

		if (myLocation != null) {
			double posLat = myLocation.getLatitude();
			double posLng = myLocation.getLongitude();
			centerOnLocation(new LatLng(posLat, posLng), getMap().getCameraPosition().zoom);		
		}
	}

	/**
	 * When tracking is requested but localization is off, the dialog is shown and the else branch
	 * still runs, so tracking ends up off. When enabled, open info windows are hidden, the camera
	 * is centred once, and it re-centres on every location update at the current zoom.
	 */
	public void setTrackMyLocationEnabled(boolean enabled) {

		boolean localizationEnabled = Utils.isLocalizationEnabled(this.getActivity());
		if(enabled && !localizationEnabled)
		{
			showActivateLocalizationDialog();
		}

		if(enabled && localizationEnabled) {

			hideAllInfoWindows();
			mTrackButton.setChecked(true);
			//faccio un centro al primo click su Follow me
			centerOnLastKnownLocation();
			getMap().setOnMyLocationChangeListener(new OnMyLocationChangeListener() {

				@Override
				public void onMyLocationChange(Location location) {
					centerOnLocation(new LatLng(location.getLatitude(), location.getLongitude()), getMap().getCameraPosition().zoom);

				}
			});
			mTrackMyLocationEnabled = true;
		}
		else {
			mTrackButton.setChecked(false);
			getMap().setOnMyLocationChangeListener(null);
			mTrackMyLocationEnabled = false;
		}
	}

	/**
	 * "Yes" opens the system location settings, and the return is handled in onActivityResult;
	 * "No" centres on the last fix, which does nothing if there is none.
	 */
	public void showActivateLocalizationDialog() {
		// 1. Instantiate an AlertDialog.Builder with its constructor
		Builder builder = new Builder(this.getActivity(), R.style.AppCompatAlertDialogStyle);

		builder.setMessage(R.string.activate_localization_dialog_message);
		builder.setTitle(R.string.activate_localization_dialog_title);

		// 2. Chain together various setter methods to set the dialog characteristics
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
			public void onClick(
					DialogInterface dialog, int id) {
				Intent settingsIntent= new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				try {
					startActivityForResult(settingsIntent, REQUEST_ACTIVATE_LOCATION);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}});

		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){
			public void onClick(
					DialogInterface dialog, int id) {
				centerOnLastKnownLocation();
			}
		});

		// 3. Get the AlertDialog from create()
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data) {
		// Coming back from the settings screen only re-centres; tracking stays off until it is
		// turned on again.
		switch(requestCode){
			case REQUEST_ACTIVATE_LOCATION:{
				centerOnLastKnownLocation();
				break;
			}
		}
	}

  /**
   * Any marker tap stops tracking; returning false keeps the map's default tap handling (info
   * window and camera move).
   */
  @Override
  public boolean onMarkerClick(Marker marker) {
    setTrackMyLocationEnabled(false);
    return false;
  }
  /**
   * Replaces any earlier search marker, so at most one exists at a time.
   */
  public void addSearchResultMarker(LatLng pos) {
    if(getMap()!=null) {
      removeSearchResultMarker();
      mSearchResultMarker = getMap().addMarker(new MarkerOptions()
              .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_place)).position(pos));
    }
  }

  /**
   * Safe to call when no marker exists; the field is always left null.
   */
  public void removeSearchResultMarker() {
    if(mSearchResultMarker !=null)
      mSearchResultMarker.remove();
    mSearchResultMarker = null;
  }
}
