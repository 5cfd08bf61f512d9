// Stand-in for Google Maps' GoogleMap: keeps its markers and camera, draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private LatLng mTarget;
	private float mZoom;

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		return marker;
	}

	/**
	 * Applies instantly here; real GoogleMap animates the camera gradually.
	 */
	public void animateCamera(CameraUpdate update) {
		mTarget = update.target;
		mZoom = update.zoom;
	}

	/**
	 * Not in real GoogleMap.
	 */
	public List<Marker> getMarkers() {
		return mMarkers;
	}

	public LatLng getCameraTarget() {
		return mTarget;
	}

	public float getCameraZoom() {
		return mZoom;
	}
}
