/*
 * Splash screen that waits three seconds, then opens DriverMenu when a driver key is saved in
 * DrvKeyPref, or NewLogin otherwise. Both launch Runnables finish this activity, so Back does not
 * return to the splash.
 */
package com.welberio.taximongerdriver;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.Button;

/*										Startup/Welcome Screen
 * 
 * To check if there is authentication (Saved Preference), and launch the respective screens.
 * 
 */
public class Welcome extends Activity {
	
	Button button;
	private Handler mHandler = new Handler();
	
	/* Run Login Activity */
	private Runnable mLaunchLogin = new Runnable() {
		@Override
		public void run() {
			Intent i = new Intent(getApplicationContext(), NewLogin.class);
    		startActivity(i);
    		finish();
		}
	};
	
	/* Run Menu Activity */
	private Runnable mLaunchMenu = new Runnable() {
		@Override
		public void run() {
			Intent i = new Intent(getApplicationContext(), DriverMenu.class);
			startActivity(i);
			finish();
		}
	};
	
	/* Called on activity start */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //Hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        
        // The same preference file and key that TaxiNotification reads the driver key from.
        SharedPreferences pref = getSharedPreferences("DrvKeyPref", MODE_PRIVATE);
        String Registered = pref.getString("drv_key", null);
        
        // A key of any value, even an empty one, counts as registered; only an absent key opens
        // the login screen.
        if(Registered == null){
        	mHandler.postDelayed(mLaunchLogin, 3000);
        } else {
        	mHandler.postDelayed(mLaunchMenu, 3000);
        }
        
    }

    /* A splash left before its 3 seconds opens nothing */
    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
