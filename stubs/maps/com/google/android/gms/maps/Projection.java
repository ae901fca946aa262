/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps, not served by any
 * registry here). Only the members the app calls, doing what the app relies on.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web Mercator, 256 pixels a tile at zoom 0, so the world is 256 * 2^zoom pixels wide.
 */
public final class Projection {
	private final CameraPosition camera;
	private final int width, height;
	private final double worldSize;

	Projection(CameraPosition camera, int width, int height) {
		this.camera = camera;
		this.width = width;
		this.height = height;
		this.worldSize = 256 * Math.pow(2, camera.zoom);
	}

	/** Pixel x and y of a point in the map view. */
	double[] toScreen(LatLng point) {
		return new double[] { x(point.longitude) - x(camera.target.longitude) + width / 2.0,
				y(point.latitude) - y(camera.target.latitude) + height / 2.0 };
	}

	private double x(double lng) {
		return (lng + 180) / 360 * worldSize;
	}

	private double y(double lat) {
		double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}

	private double lng(double x) {
		return x / worldSize * 360 - 180;
	}

	private double lat(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2 * Math.PI * y / worldSize)));
	}

	public VisibleRegion getVisibleRegion() {
		double cx = x(camera.target.longitude), cy = y(camera.target.latitude);
		LatLng sw = new LatLng(lat(cy + height / 2.0), lng(cx - width / 2.0));
		LatLng ne = new LatLng(lat(cy - height / 2.0), lng(cx + width / 2.0));
		return new VisibleRegion(new LatLngBounds(sw, ne));
	}
}
