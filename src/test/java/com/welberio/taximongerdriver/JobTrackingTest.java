/*
 * Tests the tracker path and MyLocation's rules. The tracker path runs from TrackerReceiver's
 * broadcast into TMDService, which sends the fix and posts the count notes. MyLocation's rules
 * cover which fix it picks and when its polling stops. Satellite counts come from the
 * GpsStatusTarget17 shadow through a static field that locate() also reads. locate() sets the
 * providers' last-known fixes, then runs the main looper for 40 s and collects every fix
 * delivered. UserLocation is covered only by its 30 s limit.
 */
package com.welberio.taximongerdriver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Location tracking (TrackerReceiver -> TMDService), and MyLocation's rules. */
@Config(shadows = JobTrackingTest.GpsStatusTarget17.class)
public class JobTrackingTest extends AppTestBase {
	/** Host setting: a target-17 app reads GpsStatus on SDK 35 as on a device; the sky shows this many satellites. */
	@Implements(LocationManager.class)
	public static class GpsStatusTarget17 extends LocationManagerTarget17 {
		/**
		 * This field is static and shared by every test in the class.
		 * myLocationStopsByGpsStateTicksAndSatellites sets it and resets it to 0 at its end.
		 */
		static int satellites;

		@Implementation
		protected GpsStatus getGpsStatus(GpsStatus status) {
			// Builds a status holding `satellites` GPS satellites, each marked with ephemeris,
			// almanac and used in the fix.
			GnssStatus.Builder b = new GnssStatus.Builder();
			for (int i = 1; i <= satellites; i++)
				b.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 45, 90, true, true, true, false, 0, false, 0);
			return GpsStatus.create(b.build(), 0);
		}
	}

	/** The tracker alarm's broadcast, and the service it starts run as the system runs it. */
	private void track() {
		// The broadcast must start TMDService. The service is then built and onHandleIntent is
		// called directly, so its work is done before track() returns.
		app.sendBroadcast(new Intent(app, TrackerReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		Intent svc = shadowOf(app).getNextStartedService();
		assertEquals(TMDService.class.getName(), svc.getComponent().getClassName());
		Robolectric.buildIntentService(TMDService.class, svc).create().get().onHandleIntent(svc);
	}

	/** The texts of the posted notifications, sorted. */
	private String notes() {
		// The TreeSet sorts the texts and drops duplicates, giving a stable string to compare.
		TreeSet<String> t = new TreeSet<>();
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			t.add(n.extras.getString(Notification.EXTRA_TEXT));
		return t.toString();
	}

	@Test
	public void trackerSendsTheFixAndPostsTheCounts() throws Exception {
		loggedIn(KEY, 1, 1);
		track();
		JSONObject me = server.data().getJSONArray("drivers").getJSONObject(0);
		assertEquals(LAT, me.getDouble("last_lat"), 1e-6);
		assertEquals(LNG, me.getDouble("last_lng"), 1e-6);
		assertEquals("[2AirAsia Booking(s) Still Available, 3Booking(s) Still Available, You have 3 confirmed job(s).]", notes());
	}

	@Test
	public void airAsiaLaneOfflineAndNoBookings() throws Exception {
		// With 0 as the third loggedIn argument, no AirAsia note is posted.
		loggedIn(KEY, 1, 0);
		track();
		assertEquals("[3Booking(s) Still Available, You have 3 confirmed job(s).]", notes());

		loggedIn(KEY, 1, 1);
		track();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network, the tracker sends no track and the notes list ends up empty.
		// last_lat is removed first, so a send would have shown.
		shadowOf(cm).setActiveNetworkInfo(null);
		JSONObject me = server.data().getJSONArray("drivers").getJSONObject(0);
		me.remove("last_lat");
		track();
		assertEquals("[]", notes());
		assertFalse("no track sent offline", me.has("last_lat"));

		shadowOf(cm).setActiveNetworkInfo(online);
		track();
		// Once every booking is completed, only the confirmed-jobs note remains, now reading 0.
		JSONArray bs = server.data().getJSONArray("bookings");
		for (int i = 0; i < bs.length(); i++)
			bs.getJSONObject(i).put("status", "completed");
		track();
		assertEquals("[You have 0 confirmed job(s).]", notes());
	}

	@Test
	public void trackerSendsTheLastPositionWhileNoFixIsCached() throws Exception {
		loggedIn(KEY, 1, 0);
		// No provider has a last-known fix, so the position sent is the one held in the X and Y
		// values.
		for (String p : new String[] {"gps", "network", "passive"})
			shadowOf(lm()).setLastKnownLocation(p, null);
		app.setXValue(LAT);
		app.setYValue(LNG);
		track();
		JSONObject me = server.data().getJSONArray("drivers").getJSONObject(0);
		assertEquals(LAT, me.getDouble("last_lat"), 1e-6);
		assertEquals(LNG, me.getDouble("last_lng"), 1e-6);
	}

	private LocationManager lm() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Enables exactly the providers given fixes (time ms, accuracy m) and returns the fixes MyLocation delivers. */
	private List<Location> locate(Object... fixes) {
		// The fixes come in triples of provider, time and accuracy. Only the providers named are
		// enabled, and getLocation must report started exactly when at least one is. With
		// satellites above 0, one satellite-status event is given to the listener before the
		// looper runs.
		for (String p : new String[] {"gps", "network", "passive"}) {
			shadowOf(lm()).setProviderEnabled(p, false);
			shadowOf(lm()).setLastKnownLocation(p, null);
		}
		for (int i = 0; i < fixes.length; i += 3) {
			Location l = new Location((String) fixes[i]);
			l.setTime((Long) fixes[i + 1]);
			l.setAccuracy((Float) fixes[i + 2]);
			shadowOf(lm()).setProviderEnabled((String) fixes[i], true);
			shadowOf(lm()).setLastKnownLocation((String) fixes[i], l);
		}
		List<Location> got = new ArrayList<>();
		MyLocation ml = new MyLocation();
		boolean started = ml.getLocation(app, new MyLocation.LocationResult2() {
			@Override
			public void gotLocation(Location location) {
				got.add(location);
			}
		});
		assertEquals(fixes.length > 0, started);
		if (GpsStatusTarget17.satellites > 0)
			ml.gpsStatusListener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		return got;
	}

	private String chosen(Object... fixes) {
		Location l = locate(fixes).get(0);
		return l.getProvider() + "@" + l.getTime();
	}

	@Test
	public void myLocationTakesTheNewestFixUnlessAnOlderOneIsMoreAccurate() {
		// At equal accuracy the newest time wins (network 200 over gps 100). On a tie in time, gps
		// is kept. An older fix wins when the newer one is less accurate, so gps at 100 and 10 m
		// beats network at 200 and 50 m.
		assertEquals("network@200", chosen("gps", 100L, 10f, "network", 200L, 10f, "passive", 50L, 10f));
		assertEquals("passive@300", chosen("gps", 100L, 10f, "network", 200L, 10f, "passive", 300L, 10f));
		assertEquals("gps@100", chosen("gps", 100L, 10f, "network", 100L, 10f, "passive", 100L, 10f));
		assertEquals("gps@100", chosen("gps", 100L, 10f, "network", 200L, 50f));
		assertEquals("network@200", chosen("gps", 100L, 10f, "network", 200L, 10f));
		assertEquals("passive@200", chosen("gps", 100L, 10f, "passive", 200L, 10f));
		assertEquals("network@200", chosen("network", 200L, 10f, "passive", 100L, 10f));
		assertEquals("network@200", chosen("network", 200L, 10f));
		assertEquals(0, locate().size());
	}

	@Test
	public void myLocationStopsByGpsStateTicksAndSatellites() {
		assertEquals("without gps the first fix is the last", 1, locate("network", 100L, 10f).size());
		// Both the shadow's getGpsStatus and locate() read this count; locate() fires the status
		// event only when it is above 0.
		GpsStatusTarget17.satellites = 5;
		assertEquals("5 satellites stop after the first second", 6, locate("gps", 100L, 10f).size());
		GpsStatusTarget17.satellites = 3;
		assertEquals("3 satellites stop after 10 s", 41, locate("gps", 100L, 10f).size());
		GpsStatusTarget17.satellites = 2;
		assertEquals("else 30 s", 122, locate("gps", 100L, 10f).size());
		GpsStatusTarget17.satellites = 0;
	}

	@Test
	public void pollingWithoutAFixStopsOnCancelAndAfterThirtySeconds() {
		List<Location> got = new ArrayList<>();
		for (String p : new String[] {"gps", "network", "passive"})
			shadowOf(lm()).setLastKnownLocation(p, null);
		MyLocation ml = new MyLocation();
		ml.getLocation(app, new MyLocation.LocationResult2() {
			@Override
			public void gotLocation(Location location) {
				got.add(location);
			}
		});
		ml.cancelTimer();
		new UserLocation().init(app, new UserLocation.LocationResult() {
			@Override
			public void gotLocation(Location location) {
				got.add(location);
			}
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		Location fix = new Location("gps");
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm()).setLastKnownLocation("gps", fix);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		assertEquals(0, got.size());
	}
}
