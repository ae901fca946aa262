/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps, not served by any
 * registry here). Only the members the app calls, doing what the app relies on.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The map lives as long as the fragment, so markers survive a detach and attach; getMap() is ready
 * from onCreateView on.
 */
public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (map == null)
			map = new GoogleMap(getActivity().getApplicationContext());
		return map.createView(getActivity());
	}

	public GoogleMap getMap() {
		return map;
	}
}
