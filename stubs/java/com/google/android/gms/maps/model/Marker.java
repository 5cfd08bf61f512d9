// Stand-in for Google Maps' Marker (nothing is drawn; the info window is a flag).
package com.google.android.gms.maps.model;

public class Marker {
	private final MarkerOptions mOptions;
	private boolean mInfoWindowShown;

	public Marker(MarkerOptions options) {
		mOptions = options;
	}

	public void showInfoWindow() {
		// Only a flag here; real Marker draws the info window.
		mInfoWindowShown = true;
	}

	public boolean isInfoWindowShown() {
		return mInfoWindowShown;
	}

	public LatLng getPosition() {
		return mOptions.getPosition();
	}

	public String getTitle() {
		return mOptions.getTitle();
	}

	public String getSnippet() {
		return mOptions.getSnippet();
	}
}
