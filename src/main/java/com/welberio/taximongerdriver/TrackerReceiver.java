/*
 * Starts TMDService for every broadcast it receives, whatever the intent's action, so each
 * delivery triggers a driver location update. A failure to start the service is only logged.
 */
package com.welberio.taximongerdriver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TrackerReceiver extends BroadcastReceiver {
    public static final String ACTION_PULSE_SERVER_ALARM = "com";
    
    @Override
    public void onReceive(Context ctx, Intent intent) {
        try {
        	Intent LocUpdater = new Intent(ctx,TMDService.class);
			ctx.startService(LocUpdater);
			Log.d("TrackerReceiver","Called TMDService to update driver location");
        } catch(Exception ex) {
        	Log.e("TrackerReceiver Error",ex.getMessage());
        }
    }

}
