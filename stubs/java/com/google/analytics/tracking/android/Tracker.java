// Stand-in for Google Analytics' Tracker; records nothing.
package com.google.analytics.tracking.android;

public class Tracker {
	/**
	 * Empty here; real Tracker sends the event.
	 */
	public void trackEvent(String category, String action, String label, Long value) {
	}
}
