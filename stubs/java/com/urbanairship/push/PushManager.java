// Stand-in for the Urban Airship push library's PushManager. The APID is made once by enablePush and kept in
// the push preferences; pushes reach the receiver registered with setIntentReceiver as ACTION_PUSH_RECEIVED broadcasts.
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;

import com.urbanairship.UAirship;

import java.util.UUID;

public class PushManager {
	public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";
	public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

	private static PushManager sShared;
	private final Context mContext;
	private Class<? extends BroadcastReceiver> mReceiver;

	private PushManager(Context context) {
		mContext = context;
	}

	public static PushManager shared() {
		Context context = UAirship.shared().getApplicationContext();
		if (sShared == null || sShared.mContext != context)
			sShared = new PushManager(context);
		return sShared;
	}

	public static void enablePush() {
		// No registration with any push transport happens here, unlike the real enablePush.
		SharedPreferences prefs = shared().getPreferences();
		if (prefs.getString("apid", null) == null)
			prefs.edit().putString("apid", UUID.randomUUID().toString()).commit();
	}

	public String getAPID() {
		return getPreferences().getString("apid", null);
	}

	public SharedPreferences getPreferences() {
		// Real getPreferences returns the library's PushPreferences, not a SharedPreferences.
		return mContext.getSharedPreferences("com.urbanairship.push", Context.MODE_PRIVATE);
	}

	public void setIntentReceiver(Class<? extends BroadcastReceiver> receiver) {
		mReceiver = receiver;
	}

	public Class<? extends BroadcastReceiver> getIntentReceiver() {
		return mReceiver;
	}
}
