/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps, not served by any
 * registry here). Only the members the app calls, doing what the app relies on.
 */
package com.google.android.gms.maps;

/** Keeps the settings it is given; the stand-in draws no controls. */
public final class UiSettings {
	boolean compass, rotateGestures, tiltGestures, zoomControls, myLocationButton, mapToolbar;

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGestures = enabled;
	}

	public void setTiltGesturesEnabled(boolean enabled) {
		tiltGestures = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}

	public void setMapToolbarEnabled(boolean enabled) {
		mapToolbar = enabled;
	}
}
