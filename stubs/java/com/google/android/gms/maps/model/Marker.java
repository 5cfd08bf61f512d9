// Stand-in for Google Maps' Marker (nothing is drawn; the info window is a flag).
package com.google.android.gms.maps.model;

public class Marker {
	private final LatLng mPosition;
	private final String mTitle;
	private final String mSnippet;
	private boolean mInfoWindowShown;

	public Marker(MarkerOptions options) {
		mPosition = options.getPosition();
		mTitle = options.getTitle();
		mSnippet = options.getSnippet();
	}

	public void showInfoWindow() {
		mInfoWindowShown = true;
	}

	public boolean isInfoWindowShown() {
		return mInfoWindowShown;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}
}
