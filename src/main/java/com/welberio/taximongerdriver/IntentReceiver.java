/*
 * Handles push broadcasts from PushManager and ignores any other action. The push_type extra picks
 * the screen to start: new and cancelled bookings pass on the booking reference, "mij" passes an
 * alert status of "new", and anything else passes the alert text.
 */
package com.welberio.taximongerdriver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.urbanairship.push.PushManager;

/**
 * Opens the screen for a received push: by "push_type", with "BookingRef" passed on.
 */
public class IntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!PushManager.ACTION_PUSH_RECEIVED.equals(intent.getAction()))
			return;

		// A missing push_type is null and falls through to the last branch.
		String strType = intent.getStringExtra("push_type");
		String strAlert = intent.getStringExtra(PushManager.EXTRA_ALERT);
		Log.i("IntentReceiver", "Push received: " + strType);

		Intent pIntent;
		if ("new_booking".equals(strType)) {
			pIntent = new Intent(context, BookingShortcut.class);
			pIntent.putExtra("BookingRef", intent.getStringExtra("BookingRef"));
		} else if ("cancelled_booking".equals(strType)) {
			pIntent = new Intent(context, TaxiNotification.class);
			pIntent.putExtra("BookingRef", intent.getStringExtra("BookingRef"));
		} else if ("mij".equals(strType)) {
			pIntent = new Intent(context, MIJAlert.class);
			pIntent.putExtra("AlertStatus", "new");
		} else {
			pIntent = new Intent(context, OtherMessage.class);
			pIntent.putExtra("MsgContent", strAlert);
		}
		// A receiver's context has no activity task of its own, so starting an activity from it
		// needs FLAG_ACTIVITY_NEW_TASK.
		pIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(pIntent);
	}
}
