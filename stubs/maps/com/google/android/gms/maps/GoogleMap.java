/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps, not served by any
 * registry here). Only the members the app calls, doing what the app relies on.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain renderer: a grey background, polylines and markers as dots, the info window as a view on
 * top. A camera move is applied at once and reported once the map view has a size.
 */
public class GoogleMap {
	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	private final Context context;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private MapView view;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);
	private boolean cameraChangePending;
	private InfoWindowAdapter infoWindowAdapter;
	private OnCameraChangeListener cameraListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnMarkerClickListener markerClickListener;
	private OnMyLocationChangeListener myLocationListener;
	private Marker infoWindowMarker;
	private View infoWindow;
	private Location myLocation;
	private final LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			myLocation = location;
			if (myLocationListener != null)
				myLocationListener.onMyLocationChange(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	GoogleMap(Context context) {
		this.context = context;
	}

	View createView(Context activity) {
		if (view != null && view.getParent() != null)
			((ViewGroup) view.getParent()).removeView(view);
		view = new MapView(activity);
		cameraChangePending = true;
		return view;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		myLocationListener = listener;
	}

	public void setPadding(int left, int top, int right, int bottom) {
		// Only the view's padding changes here, and a call made before any view exists is dropped.
		// The real map keeps its padding and moves its camera centre into the padded area, whereas
		// the projection here always centres on the full view.
		if (view != null)
			view.setPadding(left, top, right, bottom);
	}

	/** My-location follows the platform's fixes, starting from the last known one. */
	public void setMyLocationEnabled(boolean enabled) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		lm.removeUpdates(locationListener);
		myLocation = null;
		if (!enabled)
			return;
		for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
			try {
				Location last = lm.getLastKnownLocation(provider);
				if (last != null)
					myLocation = last;
				lm.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
			} catch (RuntimeException e) {
				Log.w("GoogleMap", "No location from " + provider + ": " + e);
			}
		}
	}

	public Location getMyLocation() {
		return myLocation;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		return new Projection(camera, view == null ? 0 : view.getWidth(), view == null ? 0 : view.getHeight());
	}

	public void animateCamera(CameraUpdate update) {
		// The real map animates the move over time. Here the camera jumps at once, and the change
		// listener can fire before this call returns.
		moveCamera(update);
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.position;
		cameraChangePending = true;
		reportCameraChange();
	}

	private void reportCameraChange() {
		if (view == null || view.getWidth() == 0 || view.getHeight() == 0 || !cameraChangePending)
			return;
		cameraChangePending = false;
		view.invalidate();
		if (cameraListener != null)
			cameraListener.onCameraChange(camera);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		invalidate();
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(this, options);
		polylines.add(polyline);
		invalidate();
		return polyline;
	}

	/** The markers on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/** The polylines on the map, in the order they were added. */
	public List<Polyline> getPolylines() {
		return new ArrayList<Polyline>(polylines);
	}

	public void remove(Object markerOrPolyline) {
		if (markerOrPolyline == infoWindowMarker)
			showInfoWindow(null);
		markers.remove(markerOrPolyline);
		polylines.remove(markerOrPolyline);
		invalidate();
	}

	public void invalidate() {
		if (view != null)
			view.invalidate();
	}

	public Marker getInfoWindowMarker() {
		return infoWindowMarker;
	}

	/**
	 * Shows the info window of marker, or hides the open one when marker is null. As on the real
	 * map, the adapter's window comes first, then its contents, then title and snippet.
	 */
	public void showInfoWindow(final Marker marker) {
		if (infoWindow != null && infoWindow.getParent() != null)
			((ViewGroup) infoWindow.getParent()).removeView(infoWindow);
		infoWindowMarker = marker;
		infoWindow = null;
		if (marker == null)
			return;
		View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
		if (window == null && infoWindowAdapter != null)
			window = infoWindowAdapter.getInfoContents(marker);
		if (window == null) {
			TextView text = new TextView(context);
			text.setBackgroundColor(Color.WHITE);
			text.setTextColor(Color.BLACK);
			text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
			window = text;
		}
		if (window.getParent() != null)
			((ViewGroup) window.getParent()).removeView(window);
		window.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (infoWindowClickListener != null)
					infoWindowClickListener.onInfoWindowClick(marker);
			}
		});
		infoWindow = window;
		// The real map draws the info window as a still image. Here the window view itself is
		// added live on top of the map, so its own child views stay interactive.
		if (view != null)
			view.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
	}

	private class MapView extends FrameLayout {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private float downX, downY;

		MapView(Context context) {
			super(context);
			setWillNotDraw(false);
			setBackgroundColor(Color.rgb(225, 225, 215));
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			post(new Runnable() {
				public void run() {
					reportCameraChange();
				}
			});
		}

		@Override
		protected void onDraw(Canvas canvas) {
			Projection projection = getProjection();
			paint.setStyle(Paint.Style.STROKE);
			for (Polyline line : polylines) {
				paint.setColor(line.getColor());
				paint.setStrokeWidth(line.getWidth());
				double[] last = null;
				for (LatLng point : line.getPoints()) {
					double[] p = projection.toScreen(point);
					if (last != null)
						canvas.drawLine((float) last[0], (float) last[1], (float) p[0], (float) p[1], paint);
					last = p;
				}
			}
			paint.setStyle(Paint.Style.FILL);
			for (Marker marker : markers) {
				double[] p = projection.toScreen(marker.getPosition());
				paint.setColor(marker == infoWindowMarker ? Color.BLUE : Color.RED);
				canvas.drawCircle((float) p[0], (float) p[1], 8 * getResources().getDisplayMetrics().density, paint);
			}
		}

		/** A tap within 24 dp of a marker clicks it: the listener first, then the info window. */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// The real map pans and zooms on drags. Here a drag beyond the slop is swallowed and
			// never moves the camera.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				downX = event.getX();
				downY = event.getY();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				float slop = 24 * getResources().getDisplayMetrics().density;
				if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop)
					return true;
				Projection projection = getProjection();
				for (Marker marker : markers) {
					double[] p = projection.toScreen(marker.getPosition());
					if (Math.abs(p[0] - event.getX()) < slop && Math.abs(p[1] - event.getY()) < slop) {
						if (markerClickListener == null || !markerClickListener.onMarkerClick(marker))
							showInfoWindow(marker);
						break;
					}
				}
			}
			return true;
		}
	}
}
