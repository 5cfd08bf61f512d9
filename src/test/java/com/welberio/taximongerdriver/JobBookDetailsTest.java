/*
 * Exercises BookDetails opened from the find-bookings list, using helpers imported from
 * JobFindBookingsTest. A take is a confirm dialog followed by an answer dialog. The local take
 * helpers press through both and return the answer's message, so each server outcome can be
 * checked by editing the server data and taking again from the same intent. The file also checks
 * the map preview's markers and camera, and the calendar intent raised for an advance booking.
 */
package com.welberio.taximongerdriver;

import static com.welberio.taximongerdriver.JobFindBookingsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;

/** Booking details and take, the calendar reminder, the map preview; the take's answers. */
public class JobBookDetailsTest extends AppTestBase {

	@Test
	public void showsTheBookingTakesItAndSetsAReminderForAnAdvanceBooking() throws Exception {
		loggedIn(KEY, 1, 1);
		BookDetails bd = details(fromMenu(), "TM1003");
		String shown = texts(bd);
		assertTrue(shown, shown.contains("Credit balance: RM 150.00 | My points: 50"));
		assertTrue(shown, shown.contains("Petaling Jaya SS2 | KLIA | SS2 police station | RM 75 - RM 90 (Commission: RM 5.00) | RM10.00 | 10"));
		bd.findViewById(R.id.ivExpandMap).performClick();
		assertEquals(MapPreview.class.getName(), started(bd).getComponent().getClassName());

		bd.findViewById(R.id.btnTakeThis).performClick();
		AlertDialog ask = dialog();
		assertEquals("Please confirm", shadowOf(ask).getTitle().toString());
		assertEquals(app.getString(R.string.msgTakePop), ok(ask));
		// Taking TM1003 costs 5.00 credit and 10 points: the balance goes from 150.00 to 145.0 and
		// the points from 50 to 40.
		assertEquals("The booking is yours and 10 points have been deducted from your account.", ok(dialog()));
		JSONObject b = booking(server, "TM1003"), me = driver(server);
		assertEquals("confirmed", b.getString("status"));
		assertEquals(1, b.getInt("driver_id"));
		assertEquals(145.0, me.getDouble("prepaid_balance"), 0.001);
		assertEquals(40, me.getInt("booking_points"));

		Intent cal = started(bd);
		assertEquals(Intent.ACTION_EDIT, cal.getAction());
		assertEquals("vnd.android.cursor.item/event", cal.getType());
		assertEquals("Pick up from Petaling Jaya SS2 at SS2 police station", cal.getStringExtra("eventLocation"));
		// The reminder's beginTime, formatted to the minute in the default time zone, must equal
		// the first 16 characters of the pickup time.
		assertEquals(b.getString("pickup_datetime").substring(0, 16),
				new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(cal.getLongExtra("beginTime", 0))));
		assertFalse(bd.isFinishing());
		// Returning from the calendar, even with a cancel, finishes the details screen with
		// RESULT_OK.
		shadowOf(bd).receiveResult(cal, Activity.RESULT_CANCELED, null);
		assertTrue(bd.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(bd).getResultCode());
	}

	@Test
	public void mapPreviewShowsPassengerAndDriverCentredOnTheDriver() {
		loggedIn(KEY, 1, 1);
		BookDetails bd = details(fromMenu(), "TM1001");
		bd.findViewById(R.id.ivExpandMap).performClick();
		MapPreview mp = open(bd, MapPreview.class);
		GoogleMap map = ((SupportMapFragment) mp.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		assertEquals(2, map.getMarkers().size());
		Marker psgr = map.getMarkers().get(0), drv = map.getMarkers().get(1);
		// Marker 0 is the passenger at the booking's coordinates with its info window open. Marker
		// 1 is the driver at AppTestBase's fix, where the camera is centred at zoom 15.
		assertEquals("3.1579,101.7123", at(psgr.getPosition()));
		assertEquals("The passenger is here", psgr.getTitle());
		assertEquals("KLCC (Note: Main entrance, Jalan Ampang)", psgr.getSnippet());
		assertTrue(psgr.isInfoWindowShown());
		assertEquals(LAT + "," + LNG, at(drv.getPosition()));
		assertEquals(LAT + "," + LNG, at(map.getCameraTarget()));
		assertEquals(15f, map.getCameraZoom(), 0);

		ActivityController<MapPreview> again = Robolectric.buildActivity(MapPreview.class, mp.getIntent()).setup();
		// Recreating the activity must rebuild the markers rather than lose them.
		again.recreate();
		map = ((SupportMapFragment) again.get().getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		assertEquals("recreated", "3.1579,101.7123", at(map.getMarkers().get(0).getPosition()));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void takeGivesTheMessageForEachServerAnswer() throws Exception {
		loggedIn(KEY, 1, 1);
		TaxiDriverActivity find = fromMenu();
		Intent tm1001 = details(find, "TM1001").getIntent();
		JSONObject me = driver(server), b = booking(server, "TM1001");

		// Each step sets one server condition, checks its message and restores the data before the
		// next: booking taken, low balance, too few points, a suspend1 status, an empty imei.
		b.put("status", "confirmed");
		assertEquals(app.getString(R.string.msgBookNotAvailable), take(tm1001));
		b.put("status", "pending");
		me.put("prepaid_balance", 1.5);
		assertEquals(app.getString(R.string.msgError1), take(tm1001));
		me.put("prepaid_balance", 150.0).put("booking_points", 3);
		// TM1001 needs 5 points, so 3 points fails with a message naming that need.
		assertEquals("You don't have enough points. This booking needs 5 points.", take(tm1001));
		me.put("booking_points", 50).put("status", "suspend1");
		assertEquals(app.getString(R.string.msgError99), take(tm1001));
		me.put("status", "active").put("imei", "");
		assertEquals(app.getString(R.string.msgError2), take(tm1001));
		me.put("imei", IMEI);

		// another driver takes it between the pending check and the take
		JSONObject racy = new JSONObject(b.toString()) {
			int reads;

			@Override
			public String optString(String name) {
				return name.equals("status") && reads++ == 0 ? "pending" : super.optString(name);
			}
		};
		JSONArray all = server.data().getJSONArray("bookings");
		// Index 0 holds TM1001; put returns the copy itself, so the stored copy is the confirmed
		// one, and b is put back afterwards.
		all.put(0, racy.put("status", "confirmed"));
		assertEquals(app.getString(R.string.msgError0), take(tm1001));
		all.put(0, b);

		BookDetails bd = Robolectric.buildActivity(BookDetails.class, tm1001).setup().get();
		// Here a successful take starts no calendar screen and finishes the details screen.
		assertEquals("The booking is yours and 5 points have been deducted from your account.", take(bd));
		assertTrue(bd.isFinishing());
		assertNull(started(bd));

		// With another booking stored as MyGlobal's booking details, taking TM1001 gives
		// msgConfirmGet.
		app.setBookingDetails((HashMap<String, String>) find.getListView().getItemAtPosition(position(find, "TM1002")));
		assertEquals(app.getString(R.string.msgConfirmGet), take(tm1001));
	}

	private static String at(LatLng p) {
		return p.latitude + "," + p.longitude;
	}

	private static String take(Intent details) {
		return take(Robolectric.buildActivity(BookDetails.class, details).setup().get());
	}

	/** Take, Yes, then the answer's message (Ok pressed). */
	private static String take(BookDetails bd) {
		bd.findViewById(R.id.btnTakeThis).performClick();
		ok(dialog());
		return ok(dialog());
	}
}
