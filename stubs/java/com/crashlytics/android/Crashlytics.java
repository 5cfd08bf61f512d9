// Stand-in for the Crashlytics crash reporter; reports nothing.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {
	/**
	 * Empty here; the real start begins crash reporting.
	 */
	public static void start(Context context) {
	}
}
