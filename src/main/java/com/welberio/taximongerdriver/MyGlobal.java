/*
 * Starts push messaging when the process starts, applies a saved language choice to the app's
 * resources, and holds process-wide values that screens set and read through plain getters and
 * setters: a context, the last location with its coordinates and accuracy, the driver key, taxi
 * type, a booking flag and details, a response code, a JSON array and a push id. The locale chosen
 * in onCreate is kept in local so that onConfigurationChanged can apply it again whenever the
 * system passes in a new configuration. The values are held in memory only and are not written
 * anywhere by these setters.
 */
package com.welberio.taximongerdriver;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.util.Log;

import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.Logger;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

public class MyGlobal extends Application {
	private Context pContext;
	private Location pLocation;
	private double xValue; 
	private double yValue; 
	private float AccValue;
	private String TaxiDrvKey;
	private int TaxiType;
	private boolean Status;
	private HashMap<String, String> BookingDetails=null;
	private int MIJResponse;
	/**
	 * Stays null unless onCreate found a saved language that differs from the current one. While
	 * it is null, configuration changes pass through unchanged.
	 */
	private Locale local = null;
	private JSONArray JArray;
	private String strAPID;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Applies the saved locale again because the incoming configuration carries the device
	    // locale, which would otherwise replace the chosen language in resources.
	    if (local != null) {
	        newConfig.locale = local;
	        Locale.setDefault(local);
	        getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources()
	                .getDisplayMetrics());
	    }
	}
	
	@Override
    public void onCreate() {
        super.onCreate();

        // takeOff has to run before enablePush and setIntentReceiver, because those use the shared
        // push manager that takeOff sets up.
        AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);
        options.gcmSender = "YOUR_GCM_SENDER_ID";
        options.transport = "gcm";
        options.productionAppKey = "YOUR_PRODUCTION_APP_KEY";
        options.productionAppSecret = "YOUR_PRODUCTION_APP_SECRET";
        options.inProduction = true;
        
        // Takeoff
        UAirship.takeOff(this, options);
        Logger.logLevel = Log.VERBOSE;
        
        PushManager.enablePush();
        PushManager.shared().setIntentReceiver(IntentReceiver.class);        	
   
        // The language comes from the private "My_Prefs" file. A missing or empty value means
        // there is no override, so the device locale is kept.
        SharedPreferences pref = getSharedPreferences("My_Prefs", Context.MODE_PRIVATE);
        Configuration pConfig = getBaseContext().getResources().getConfiguration();
        String strLanguage = pref.getString("language", "");
		
        if (!("".equals(strLanguage))){
             // Only a language that differs from the current one is applied. For example, "pt"
             // saved on a device set to "en" builds Locale("pt") and stores it in local. If the
             // saved language matches the current one, local stays null.
             if (!(pConfig.locale.getLanguage()).equals(strLanguage)){
					local = new Locale(strLanguage);
				 	Locale.setDefault(local);
				 	pConfig.locale = local;
				 	getBaseContext().getResources().updateConfiguration(pConfig, getBaseContext().getResources()
		                    .getDisplayMetrics());
             }
        }

    }   
	
	public JSONArray getJArray() {
		return JArray;
	}

	public void setJArray(JSONArray JsnArray) {
		this.JArray =  JsnArray;

	}

	public Context getAssignContext() {
		return pContext;
	}

	public void setAssignContext(Context context) {
		this.pContext =  context;
	}
	
	public Location getLocation() {
		return pLocation;
	}

	public void setLocation(Location location) {
		this.pLocation =  location;
	}	
	
	public double getXValue() {
		return xValue;
	}

	public void setXValue(double x) {
		this.xValue=x;
	}

	public double getYValue() {
		return yValue;
	}

	public void setYValue(double y) {
		this.yValue=y;
	}
	
	public float getAccValue() {
		return AccValue;
	}

	public void setAccValue(float Accuracy) {
		this.AccValue=Accuracy;
	}
	
	public String getTaxiDriverKey() {
		return TaxiDrvKey;
	}

	public void setTaxiDriverKey(String DrvKey) {
		this.TaxiDrvKey=DrvKey;
	}
	
	public int getTaxiType() {
		return TaxiType;
	}

	public void setTaxiType(int TTypeID) {
		this.TaxiType=TTypeID;
	}
	
	/**
	 * Reads the Status field, which is false until setNewBookStats is called.
	 */
	public boolean getNewBookStats(){
		return Status;
	}
	
	public void setNewBookStats(boolean NewStats) {
		this.Status=NewStats;
	}
	
	/**
	 * Returns null until setBookingDetails is called. The map is stored and returned by reference,
	 * so changes made by a caller are seen by every other reader.
	 */
	public HashMap<String, String> getBookingDetails(){
		return BookingDetails;
	}
	
	public void setBookingDetails(HashMap<String, String> bookingDetails){
		this.BookingDetails=bookingDetails;
	}
	
	public int getMIJResponse(){
		return MIJResponse;
	}
	
	public void setMIJResponse(int Response){
		this.MIJResponse=Response;
	}	
	
	public String getDriverAPID() {
		return strAPID;
	}

	public void setDriverAPID(String DrvAPID) {
		this.strAPID=DrvAPID;
	}
	
}
