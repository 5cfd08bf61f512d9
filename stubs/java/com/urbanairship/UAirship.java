// Stand-in for the Urban Airship push library's UAirship (takeOff keeps the application for PushManager).
package com.urbanairship;

import android.app.Application;
import android.content.Context;

public class UAirship {
	private static UAirship sShared;
	private final Application mApp;

	private UAirship(Application app) {
		mApp = app;
	}

	public static void takeOff(Application app, AirshipConfigOptions options) {
		// Options ignored here; real takeOff configures the library from them.
		sShared = new UAirship(app);
	}

	public static UAirship shared() {
		if (sShared == null)
			throw new IllegalStateException("takeOff must be called first");
		return sShared;
	}

	public Context getApplicationContext() {
		return mApp;
	}
}
