/*
 * Shows a map with a passenger marker and a taxi marker and centres the camera on the taxi. Both
 * coordinate pairs come from the launching intent, or from the saved bundle after recreation. The
 * "from" and "note" strings come from the global booking details and fill the passenger marker's
 * snippet. A driver position of exactly (0, 0) is replaced by the last location held in the global
 * object. Analytics tracking starts and stops with the activity's visible lifetime.
 */
package com.welberio.taximongerdriver;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

public class MapPreview extends FragmentActivity {

	MyGlobal globalVar;

	private String strSDImgFol, strFrom, strPhoneNo, strNote;
	/**
	 * cX/cY hold the passenger latitude and longitude, and dX/dY the driver's, as named by the
	 * extras keys.
	 */
	double cX, cY, dX, dY;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		this.setContentView(R.layout.fullmap);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.mytitle);

		globalVar = (MyGlobal) getApplicationContext();

		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			// Without extras all four stay 0.0, which addMarker treats as having no driver
			// position.
			if (extras != null) {
				cX = extras.getDouble("PsgrLat");
				cY = extras.getDouble("PsgrLong");
				dX = extras.getDouble("DrvLat");
				dY = extras.getDouble("DrvLong");
			}
		} else {
			cX = savedInstanceState.getDouble("PsgrLat");
			cY = savedInstanceState.getDouble("PsgrLong");
			dX = savedInstanceState.getDouble("DrvLat");
			dY = savedInstanceState.getDouble("DrvLong");
		}

		// The availability result is not checked, and the map fragment is used regardless.
		GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getApplicationContext());

		HashMap<String, String> BookingDetails = globalVar.getBookingDetails();

		strFrom = BookingDetails.get("from");
		strNote = BookingDetails.get("note");

		LatLng CoordinateCust = new LatLng(cX, cY);
		// The markers are placed as soon as the fragment's map is fetched in onCreate.
		addMarker(((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
				.getMap(), CoordinateCust);
	}

	/**
	 * Starts UserLocation with a callback that does nothing, stores any location it returns in the
	 * global object, and then copies the global X and Y values into the driver coordinates.
	 */
	private void GetStartPoint() {

		try {
			UserLocation pULocation = new UserLocation();

			UserLocation.LocationResult pLocationResult = new UserLocation.LocationResult() {
				@Override
				public void gotLocation(Location pLoc) {
					// do nothing. just to initialize the data

				}
			};

			pULocation.init(this, pLocationResult);

			Location meLoc = UserLocation.getLocation(
					getApplicationContext());

			if (meLoc != null) {
				globalVar.setLocation(meLoc);
			}

			dX = globalVar.getXValue();
			dY = globalVar.getYValue();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys match the ones onCreate reads back after recreation.
		outState.putDouble("PsgrLat", cX);
		outState.putDouble("PsgrLong", cY);
		outState.putDouble("DrvLat", dX);
		outState.putDouble("DrvLong", dY);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	/* Add Marker */
	private void addMarker(GoogleMap gMap, LatLng CoorCust) {
		// fall back to the last known location when no driver position was given
		Location pLoca = globalVar.getLocation();
		// Both values must be exactly zero. For example, a launch without extras gives (0, 0) and
		// uses the global location; if that is null too, the taxi marker stays at (0, 0).
		if (dX == 0 && dY == 0) {
			if (pLoca != null) {
				dX = pLoca.getLatitude();
				dY = pLoca.getLongitude();
			}
		}

		LatLng CoordinateDrv = new LatLng(dX, dY);

		Marker markCust = gMap.addMarker(new MarkerOptions()
				.position(CoorCust)
				.draggable(false)
				.title(getResources().getString(R.string.msgHereOnMap))
				.snippet(
						strFrom + " (" + getResources().getString(R.string.lblNote) + ": " + strNote
								+ ")")
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.ic_passanger)));
		markCust.showInfoWindow();

		gMap.addMarker(new MarkerOptions()
				.position(CoordinateDrv)
				.draggable(false)
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.ic_taxi)));

		// Zoom level 15 is centred on the driver, not the passenger.
		gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(CoordinateDrv, 15));
	}
}
