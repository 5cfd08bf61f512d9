/*
 * Collects a location fix for a caller that passes a LocationResult to init. init registers
 * network and GPS updates plus a satellite listener, then runs showTime every 250 ms. Each tick
 * reads the best provider's last known location and decides whether to keep waiting. Both location
 * listeners copy every fix into the MyGlobal application object, while gpsStatusListener keeps
 * sat_count current for needToStop. When waiting ends, all listeners are removed and gotLocation
 * is called once, and only if a location was found.
 */
package com.welberio.taximongerdriver;

import android.content.Context;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.Iterator;

public class UserLocation {
	/**
	 * Tick length in milliseconds, so counts advances four times per second.
	 */
	private static final int iteration_timeout_step = 250;
	/**
	 * Number of satellites reported by the GPS status that lets waiting end after the first
	 * second.
	 */
	private static final int min_gps_sat_count = 5;
	private Location pLoc = null;
	private Context pContext;
	private MyGlobal varGlobal; // Global class variable - Location values
	private LocationManager pLocManager;
	LocationResult pLocResult;
	private Handler pHandler = new Handler();
	private boolean gps_enable = false;
	private int counts = 0;
	private int sat_count = 0;

	/**
	 * Receives the final location; it is not called when no location appears within the time
	 * limit.
	 */
	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	public void init(Context ctx, LocationResult result) {
		pContext = ctx;
		pLocResult = result;
		
		//Required for accessing Global variable class
		varGlobal = (MyGlobal) pContext.getApplicationContext();

		// location manager
		pLocManager = (LocationManager) pContext.getSystemService(Context.LOCATION_SERVICE);

		// gps check
		gps_enable = pLocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// Resets the per-round state so init can start a new round.
		pLoc = null;
		counts = 0;
		// network location request
		pLocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F,
				networkLocationListener);

		// gps location request
		pLocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F,
				gpsLocationListener);

		// gps listener
		pLocManager.addGpsStatusListener(gpsStatusListener);

		// start iterations
		pHandler.postDelayed(showTime, iteration_timeout_step);
	}

	// check pts for stop
	private Boolean needToStop() {
		// With GPS off, the first non-null location ends waiting. With GPS on, ticks 1 to 4 (the
		// first second) always continue; after that, five or more satellites stop waiting, and
		// from tick 40 (10 s) three satellites are enough.
		if (gps_enable) {
			// gps enabled
			if (counts <= 4) {
				// min 1 second before checking pts
				return false;
			} else if (sat_count >= min_gps_sat_count) {
				// minimum sat count
				return true;
			} else if ((counts >= 40) && (sat_count >= 3)) {
				// don't wait for sat_count after 10 seconds, use what you have
				return true;
			} else {
				return false; // less 5 sat and time < 10s
			}
		} else {
			return true;
		}
	}

	private Runnable showTime = new Runnable() {
		public void run() {

			boolean stop = false;

			// Tick 121 comes just over 30 s in at 250 ms per tick, which forces a stop even
			// without a location.
			counts++;

			// max waiting time = 30 sec
			if (counts > 120) {
				stop = true;
			}

			// updating location:
			pLoc = getLocation(pContext);

			// if location == null, waiting for location until the 30 seconds are up
			if (pLoc == null && !stop) {
				pHandler.postDelayed(this, iteration_timeout_step);
				return;
			}

			// check for stopping GPS service
			if (stop || needToStop()) {
				pLocManager.removeUpdates(gpsLocationListener);
				pLocManager.removeUpdates(networkLocationListener);
				pLocManager.removeGpsStatusListener(gpsStatusListener);
				// Resets the count so the next round starts from zero.
				sat_count = 0;
				if (pLoc != null)
					pLocResult.gotLocation(pLoc);
				return;
			} else {
				pHandler.postDelayed(this, iteration_timeout_step);
			}
		}
	};

	public final GpsStatus.Listener gpsStatusListener = new android.location.GpsStatus.Listener() {

		public void onGpsStatusChanged(int event) {
			try {
				switch (event) {
					case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
						GpsStatus status = pLocManager.getGpsStatus(null);
						Iterable<GpsSatellite> satellites = status.getSatellites();

						// Counts every satellite the status reports, starting again from zero on
						// each status event.
						sat_count = 0;
						Iterator<GpsSatellite> satI = satellites.iterator();
						while (satI.hasNext()) {
							GpsSatellite satellite = satI.next();
							Log.i("Satellite", satellite.toString());
							sat_count++;
						}
						break;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// A failed status read pushes the count above the minimum, so needToStop ends
				// waiting once the first second has passed.
				sat_count = min_gps_sat_count + 1;
			}
		}
	};

	/**
	 * Asks for the best enabled provider, favouring fine accuracy, and returns its last cached fix
	 * without waiting. Any failure, such as having no enabled provider, gives null.
	 */
	public static Location getLocation(Context pCtx) {
		Location pLocToReturn = null;

		Criteria pCriteria;
		String strLocationProvider;

		try {
			LocationManager pLocationManager = (LocationManager) pCtx.getSystemService(Context.LOCATION_SERVICE);

			pCriteria = new Criteria();

			pCriteria.setAccuracy(Criteria.ACCURACY_FINE);
			pCriteria.setAltitudeRequired(false);
			pCriteria.setBearingRequired(false);
			pCriteria.setCostAllowed(true);

			strLocationProvider = pLocationManager.getBestProvider(pCriteria, true);

			pLocToReturn = pLocationManager.getLastKnownLocation(strLocationProvider);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (pLocToReturn == null)
			return null;
		else
			return pLocToReturn;
	}

	public final LocationListener gpsLocationListener = new LocationListener() {

		public void onLocationChanged(Location location) {

			// Load received data into Global variables
			varGlobal.setLocation(location);
			// XValue holds the latitude and YValue the longitude.
			varGlobal.setXValue(location.getLatitude());
			varGlobal.setYValue(location.getLongitude());
			varGlobal.setAccValue(location.getAccuracy());
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	public final LocationListener networkLocationListener = new LocationListener() {

		public void onLocationChanged(Location location) {

			// Load received data into Global variables
			varGlobal.setLocation(location);
			// Identical to the GPS listener, so whichever provider reported last is what MyGlobal
			// holds.
			varGlobal.setXValue(location.getLatitude());
			varGlobal.setYValue(location.getLongitude());
			varGlobal.setAccValue(location.getAccuracy());
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
}
