/*
 * Shows the take-booking screen with a custom title bar, then loads the taxi type and driver key
 * from the My_Prefs preference file into fields.
 */
package com.welberio.taximongerdriver;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;

public class TakeBooking extends Activity{
	private MyGlobal GlobalVar;
	private SharedPreferences pref;
	private int TaxiType;
	private String DrvKey;
	private static String strURL;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.take_booking);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
		R.layout.mytitle);
		
		//Init Global Variable
		GlobalVar = (MyGlobal) getApplicationContext();
		//Get Shared Pref
		pref = getSharedPreferences("My_Prefs", MODE_PRIVATE);
		
		TaxiType = pref.getInt("taxi_type", 0);
		// Null when no key has been saved in My_Prefs; TMDService reads its key from the
		// DrvKeyPref file instead.
		DrvKey = pref.getString("drv_key", null);
		
	}
}
