/*
 * Wires the six menu buttons to one click listener that picks the next screen by view id. On
 * creation it also asks for a location fix and schedules the repeating tracker broadcast. The fix
 * arrives through pLocResult, which copies the location and its latitude and longitude into the
 * application-wide MyGlobal. GlobalVar and the two preference files are static and set in
 * onCreate, so both listeners depend on onCreate having run first.
 */
package com.welberio.taximongerdriver;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

/**
 * Main menu after login. Takes a location fix into MyGlobal and starts the 30 s tracker alarm.
 */
public class DriverMenu extends Activity {
	private static MyGlobal GlobalVar;
	private static SharedPreferences pref;
	private static SharedPreferences DrvKeyPref;

	private MyLocation.LocationResult2 pLocResult = new MyLocation.LocationResult2() {
		@Override
		public void gotLocation(Location location) {
			GlobalVar.setLocation(location);
			GlobalVar.setXValue(location.getLatitude());
			GlobalVar.setYValue(location.getLongitude());
		}
	};

	private View.OnClickListener pMenuClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent pIntent;
			switch (v.getId()) {
			case R.id.btnFind:
				pIntent = new Intent(DriverMenu.this, TaxiDriverActivity.class);
				break;
			case R.id.btnMyJobs:
				pIntent = new Intent(DriverMenu.this, MyJobList.class);
				// MyJobList gets the stored driver key (null when none is stored) and the taxi
				// type (0 when unset).
				pIntent.putExtra("DriverKey", DrvKeyPref.getString("drv_key", null));
				pIntent.putExtra("TaxiTypeID", pref.getInt("taxi_type", 0));
				break;
			case R.id.btnAALane:
				// aa_lane 0 means the driver is not in the AA lane.
				if (pref.getInt("aa_lane", 0) != 0) {
					pIntent = new Intent(DriverMenu.this, AAsiaBookList.class);
				} else {
					pIntent = new Intent(DriverMenu.this, NotAADriver.class);
				}
				break;
			case R.id.btnMyAcc:
				pIntent = new Intent(DriverMenu.this, DriverAccount.class);
				break;
			case R.id.btnHistory:
				pIntent = new Intent(DriverMenu.this, DriverHistory.class);
				break;
			// Any other id reaches here; among the registered buttons that is only btnTopup, so it
			// opens the top-up screen.
			default:
				pIntent = new Intent(DriverMenu.this, MOLTopUp.class);
				break;
			}
			startActivity(pIntent);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.drivermenu);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.mytitle);

		GlobalVar = (MyGlobal) getApplicationContext();
		pref = getSharedPreferences("My_Prefs", MODE_PRIVATE);
		DrvKeyPref = getSharedPreferences("DrvKeyPref", MODE_PRIVATE);

		int[] btnIds = { R.id.btnFind, R.id.btnMyJobs, R.id.btnAALane, R.id.btnMyAcc, R.id.btnHistory, R.id.btnTopup };
		for (int id : btnIds) {
			findViewById(id).setOnClickListener(pMenuClick);
		}

		// Both run on every creation. setTrackerService cancels the current PendingIntent and sets
		// the alarm again, so recreating the menu replaces the alarm rather than adding a second
		// one.
		GetDrvPosition();
		setTrackerService();
	}

	private void GetDrvPosition() {
		// A failure to start the location request is only logged, so the menu still opens without
		// a fix.
		try {
			MyLocation pMyLocation = new MyLocation();
			pMyLocation.getLocation(this, pLocResult);
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("exc Menu StartPoint", ex.getMessage());
		}
	}

	/** Same alarm as MyJobList's: request code 180686 lets its logout cancel it. */
	private void setTrackerService() {
		Intent CoorUpdater = new Intent(this, TrackerReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 180686, CoorUpdater, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// The first broadcast fires at once, then every 30000 ms, and RTC_WAKEUP wakes the device
		// for each one.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 30000, pendingIntent);
	}
}
