/*
 * Lets the code register and remove a GpsStatus listener on SDK 35 under Robolectric;
 * JobTrackingTest's shadow extends this class.
 */
package com.welberio.taximongerdriver;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Host setting: on a device, an app that targets SDK 17 (as this one does) may still add and
 * remove a GpsStatus listener on SDK 35; Robolectric refuses both above SDK 30 whatever the target.
 */
@Implements(LocationManager.class)
public class LocationManagerTarget17 extends ShadowLocationManager {
	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		// Reports success without storing the listener, which is why JobTrackingTest calls the
		// listener itself.
		return true;
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
	}
}
