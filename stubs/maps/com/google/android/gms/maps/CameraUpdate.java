/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps, not served by any
 * registry here). Only the members the app calls, doing what the app relies on.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
	final CameraPosition position;

	CameraUpdate(CameraPosition position) {
		this.position = position;
	}
}
