/*
 * Before each test it starts ApiServer on port 18089 from the sample data file. It also sets the
 * shadow telephony device id and a GPS fix at LAT and LNG, so screens that read them get fixed
 * values; the server is stopped after each test. Subclasses drive the app through the helpers.
 * loggedIn writes the preferences DriverMenu reads, and open checks and launches the next screen.
 * waitFor pumps the main looper while background tasks finish, and texts flattens a screen into
 * one string for comparison.
 */
package com.welberio.taximongerdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apiserver.ApiServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the API server stand-in with the sample data and puts a registered device on a fix. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final String IMEI = "356938035643809";
	static final String KEY = "KEY-AHMAD-0001";
	static final double LAT = 3.1390, LNG = 101.6869;

	protected ApiServer server;
	protected MyGlobal app;

	@Before
	public void startServer() throws Exception {
		server = ApiServer.start(18089, "stubs/sample-data.json");
		app = (MyGlobal) RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(LAT);
		fix.setLongitude(LNG);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Stores what a login stores: the driver key, taxi type and AirAsia lane. */
	void loggedIn(String key, int taxiType, int aaLane) {
		// commit writes synchronously, so the values are visible to the next activity built in the
		// same test.
		app.getSharedPreferences("DrvKeyPref", 0).edit().putString("drv_key", key).commit();
		app.getSharedPreferences("My_Prefs", 0).edit().putInt("taxi_type", taxiType).putInt("aa_lane", aaLane).commit();
	}

	/** Runs the main looper until the condition holds (background tasks post their results to it). */
	static void waitFor(BooleanSupplier condition) {
		// 15000 ms is the overall limit before the test fails.
		if (!await(condition, 15000))
			fail("condition not reached");
	}

	static boolean await(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// Each pass runs the queued main-looper work, checks the condition, then sleeps 20 ms
			// so background threads can progress; a condition already true still returns after one
			// idle.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return false;
	}

	/** The screen that the given one started, as the app started it, or null. */
	static Intent started(Activity from) {
		// getNextStartedActivity removes the intent from the shadow's queue, so each call sees the
		// next one.
		return shadowOf(from).getNextStartedActivity();
	}

	/** Asserts that the given screen started the given class and creates that screen with its intent. */
	static <T extends Activity> T open(Activity from, Class<T> cls) {
		Intent next = started(from);
		assertNotNull(from.getClass().getSimpleName() + " started nothing", next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		// setup runs create, start and resume with the started intent, so the extras the app put
		// there reach the new screen.
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** The visible texts of a screen, joined with " | ". */
	static String texts(Activity a) {
		StringBuilder sb = new StringBuilder();
		collect(a.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	static void collect(View v, StringBuilder sb) {
		// Hidden or gone views are skipped together with all their children; empty texts add
		// nothing, so no separator is doubled.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(sb.length() > 0 ? " | " : "").append(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}
}
