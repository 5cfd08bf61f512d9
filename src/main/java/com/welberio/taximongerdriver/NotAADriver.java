/*
 * Shows a screen with a button that places a phone call and a label with a count of AA bookings.
 * onCreate loads the saved driver key and settings into static fields. It then starts a thread
 * that runs AACounter and posts the number to the label through runOnUiThread.
 */
package com.welberio.taximongerdriver;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotAADriver extends Activity
{
	/**
	 * Static, so these values are shared by all instances; onCreate fills them before the counting
	 * thread reads them.
	 */
	private static SharedPreferences pref, DrvKeyPref;
	private static String strURL, strTask, strDrvKey;
	private static int TaxiType, AADriver;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.not_aa_driver);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.mytitle);
 		
 		pref = getSharedPreferences("My_Prefs", MODE_PRIVATE);
        DrvKeyPref = getSharedPreferences("DrvKeyPref", MODE_PRIVATE);
        strURL = getResources().getString(R.string.api_url);
        
        strDrvKey = DrvKeyPref.getString("drv_key", null);
        TaxiType = pref.getInt("taxi_type", 0);
        AADriver = pref.getInt("aa_lane", 0);

        ImageView CallOffice = (ImageView) findViewById(R.id.ivCallOffice);
        CallOffice.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				callTxM();
			}
		});
        
        final TextView lblCounter = (TextView) findViewById(R.id.lblAACounter);
        // The count is fetched off the main thread and shown on it.
        new Thread(new Runnable()
		{
			public void run()
			{
				// The network lookup runs on this worker thread; only the setText call goes back
				// to the UI thread.
				final int TtlAACounter = AACounter(strDrvKey);
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						lblCounter.setText(Integer.toString(TtlAACounter));
					}
				});
			}
		}).start();
	}

	private void callTxM()
	{		
		try 
		{
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			// ACTION_CALL dials the number directly; only ActivityNotFoundException is caught
			// below.
			callIntent.setData(Uri.parse("tel:0300000000"));
			startActivity(callIntent);
		} 
		catch (ActivityNotFoundException activityException) 
			{ Log.e("DriverApp", "Call failed", activityException); }
	}
	
	/**
	 * Returns the count of the first element whose booking_type is "aa". Adding the array length
	 * to i ends the loop after the match. For example,
	 * [{"booking_type":"x","count":3},{"booking_type":"aa","count":5}] gives 5. No match, a
	 * missing count or a JSONException gives 0.
	 */
	private int AACounter(String AppKey)
	{
		JSONArray jArray;
		JSONObject jObj;
		String strStatus;
		int AACounter = 0;
		
		try 
		{
			strTask = getResources().getString(R.string.tsk_count_aabooking);
			jArray = JSONfunctions.getBookCount(strURL + strTask, strDrvKey);
			
			for(int i = 0; i < jArray.length(); i++)
			{
				jObj = jArray.getJSONObject(i);
				strStatus = jObj.getString("booking_type");
				
				if(strStatus.equals("aa"))
				{
					AACounter = jObj.optInt("count");
					i+=jArray.length();
				}
			}
		} 
		catch (JSONException e) { e.printStackTrace(); }
		
		return AACounter;
	}
}
