/*
 * Opens a job from My jobs into WelbeRioScan and drives every action on it against the live
 * ApiServer data. The actions are expanding details, scanning or typing the customer code,
 * calling, navigating, the options menu, arrival, boarding and cancelling. Each test sets the
 * driver's position through scan(), then reads the result in two ways: through the alert or toast
 * the screen shows, and through the booking object that booking() returns from the server's data.
 */
package com.welberio.taximongerdriver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.CallLog;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The job screen, with its distance, cancel-time and code rules. */
public class JobScanTest extends AppTestBase {
	/**
	 * PICK_LAT and PICK_LNG are TM3001's pickup point, as the Waze link below shows. KM is degrees
	 * per kilometre, taking 110.6 km per degree, so PICK_LAT - 4.5 * KM puts the driver about 4.5
	 * km south.
	 */
	static final double PICK_LAT = 3.1478, PICK_LNG = 101.6953, KM = 1 / 110.6;

	/** The job screen opened from My jobs, with the driver at the given point. */
	private WelbeRioScan scan(String ref, double drvLat, double drvLng) {
		loggedIn(KEY, 1, 1);
		MyJobList jobs = Robolectric.buildActivity(MyJobList.class).setup().get();
		waitFor(() -> jobs.getListView().getAdapter() != null);
		Intent job = JobMyJobsTest.tap(jobs, ref);
		// The X value takes the latitude and the Y value the longitude. Both are set before the
		// job screen is built from the tapped row's intent.
		app.setXValue(drvLat);
		app.setYValue(drvLng);
		return Robolectric.buildActivity(WelbeRioScan.class, job).setup().get();
	}

	/**
	 * The loop has no end test, so an unknown ref runs past the array and getJSONObject throws.
	 * The object returned is the server's live booking, so changes made to it show in the next
	 * answer.
	 */
	private JSONObject booking(String ref) throws Exception {
		JSONArray all = server.data().getJSONArray("bookings");
		for (int i = 0;; i++)
			if (all.getJSONObject(i).getString("booking_ref").equals(ref))
				return all.getJSONObject(i);
	}

	/**
	 * Polls until the latest alert dialog is showing with exactly this message, then returns it.
	 * An older alert with a different text never satisfies the wait.
	 */
	private static AlertDialog alert(String msg) {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && msg.equals(String.valueOf(shadowOf(d).getMessage()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Idles the main looper after the click, so the work the button queued (the next alert or a
	 * finish) runs before the test goes on.
	 */
	private static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The alert record is reset first, so alert() and the null check in
	 * codeCheckRightWrongAndEmpty only see dialogs raised by this confirm.
	 */
	private void code(WelbeRioScan s, String typed) {
		ShadowAlertDialog.reset();
		((TextView) s.findViewById(R.id.txtKey)).setText(typed);
		s.findViewById(R.id.btnConfirm).performClick();
	}

	@Test
	public void showsTheJobExpandsAndVerifiesTheScannedCode() throws Exception {
		WelbeRioScan s = scan("TM3001", LAT, LNG);
		assertTrue(texts(s), texts(s).startsWith("Taxi Driver | TM3001 | " + app.getBookingDetails().get("time") + " | Merdeka Square | Sri Hartamas"));
		View more = s.findViewById(R.id.llMoreInfo);
		assertEquals(View.GONE, more.getVisibility());
		// The first click on llAllInfo reveals the details. The second hides them, but not at
		// once, so the looper runs for a second before GONE is checked.
		s.findViewById(R.id.llAllInfo).performClick();
		assertTrue(texts(s), texts(s).contains("0191234521 | Royal Selangor Club | RM 15 - RM 18 (Commission: RM 2.00) | RM1.00 | 0"));
		s.findViewById(R.id.llAllInfo).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, more.getVisibility());

		s.findViewById(R.id.btnScan).performClick();
		Intent qr = started(s);
		assertEquals("la.droid.qr.scan", qr.getAction());
		// A result code of -1 is Activity.RESULT_OK. The server accepts C3A1 by comparing it with
		// the booking's customer_code, ignoring case, and sets code_verified.
		shadowOf(s).receiveResult(qr, -1, new Intent().putExtra("la.droid.qr.result", "C3A1"));
		s.findViewById(R.id.btnConfirm).performClick();
		ok(alert(app.getString(R.string.msgScanSuccess)));
		assertTrue(booking("TM3001").getBoolean("code_verified"));
		assertTrue(s.isFinishing());
	}

	@Test
	public void callsNavigatesAndOffersTheMenu() throws Exception {
		WelbeRioScan s = scan("TM3001", LAT, LNG);
		// This one-row cursor stands in for the call log. After the call goes idle, the screen
		// issues a delete whose selection args are the customer's number, as the assertion below
		// reads.
		shadowOf(s.getContentResolver()).setCursor(CallLog.Calls.CONTENT_URI, new BaseCursor() {
			int row = -1;
			public int getCount() { return 1; }
			public boolean moveToNext() { return ++row < 1; }
			public void close() {}
		});
		s.findViewById(R.id.btnCall).performClick();
		Intent call = started(s);
		assertEquals(Intent.ACTION_CALL + " tel:0191234521", call.getAction() + " " + call.getDataString());
		// The switch to the idle call state is what leads to the call-log delete that is checked
		// next.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertArrayEquals(new String[] { "0191234521" }, shadowOf(s.getContentResolver()).getDeleteStatements().get(0).getSelectionArgs());

		String waze = "waze://?ll=3.1478,101.6953&navigate=yes";
		s.findViewById(R.id.btnGPS).performClick();
		assertEquals(waze, started(s).getDataString());
		// With activity checks on, a link that no activity resolves cannot be started. Only a
		// market store is registered here, so the Waze link fails and the screen opens the store
		// page for com.waze instead.
		shadowOf(app).checkActivities(true);
		ComponentName store = new ComponentName("com.android.vending", "Store");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
		IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
		market.addCategory(Intent.CATEGORY_DEFAULT);
		market.addDataScheme("market");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, market);
		s.findViewById(R.id.btnGPS).performClick();
		assertEquals("market://details?id=com.waze", started(s).getDataString());
		shadowOf(app).checkActivities(false);

		assertEquals("View map|Cancel booking|Navigate|Insert code|", JobMyJobsTest.titles(s));
		shadowOf(s).clickMenuItem(0);
		Intent map = started(s);
		assertEquals(MapPreview.class.getName(), map.getComponent().getClassName());
		// The map gets the pickup latitude and the driver's longitude; LNG is the driver's value
		// because scan() set it.
		assertEquals(PICK_LAT + " " + LNG, map.getDoubleExtra("PsgrLat", 0) + " " + map.getDoubleExtra("DrvLong", 0));
		shadowOf(s).clickMenuItem(2);
		assertEquals(waze, started(s).getDataString());
		// Insert code opens a dialog with its own field and confirm button, and ends in the same
		// success alert as btnConfirm.
		shadowOf(s).clickMenuItem(3);
		((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtInsKey)).setText("C3A1");
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDConfirm).performClick();
		alert(app.getString(R.string.msgScanSuccess));
	}

	@Test
	public void arrivalWithin5KmAndBoardingWithin15Km() throws Exception {
		// At 5.5 km from the pickup the driver is beyond the 5 km arrival range. The screen only
		// shows a toast, and the booking never gets "arrived"; at 4.5 km the server records it.
		WelbeRioScan s = scan("TM3001", PICK_LAT - 5.5 * KM, PICK_LNG);
		s.findViewById(R.id.btnHere).performClick();
		assertEquals(app.getString(R.string.msgDistanceFar), ShadowToast.getTextOfLatestToast());
		assertFalse(booking("TM3001").has("arrived"));
		s = scan("TM3001", PICK_LAT - 4.5 * KM, PICK_LNG);
		s.findViewById(R.id.btnHere).performClick();
		alert(app.getString(R.string.msgImHereSuccess));
		assertTrue(booking("TM3001").getBoolean("arrived"));

		// Boarding allows 15 km. At 15.5 km east the screen refuses with an alert rather than a
		// toast, and the booking stays confirmed; at 14.5 km it completes.
		s = scan("TM3001", PICK_LAT, PICK_LNG + 15.5 * KM);
		s.findViewById(R.id.btnBoarded).performClick();
		alert(app.getString(R.string.msgDistanceFar));
		assertEquals("confirmed", booking("TM3001").getString("status"));
		s = scan("TM3001", PICK_LAT, PICK_LNG + 14.5 * KM);
		s.findViewById(R.id.btnBoarded).performClick();
		ok(alert(app.getString(R.string.msgDoConfirm100)));
		assertEquals("completed", booking("TM3001").getString("status"));
		assertTrue(s.isFinishing());
	}

	@Test
	public void cancelOnlyMoreThan60MinutesAhead() throws Exception {
		// Seconds and nanos are dropped so the stored pickup matches the minute arithmetic. TM3001
		// is clamped to 23:59 when an hour ahead would pass midnight, so in either case its pickup
		// is at most 60 minutes away.
		LocalDateTime now = LocalDateTime.now().withSecond(0).withNano(0);
		LocalDateTime in60 = now.plusMinutes(60), endOfDay = now.withHour(23).withMinute(59);
		DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
		booking("TM3001").put("pickup_datetime", (in60.isAfter(endOfDay) ? endOfDay : in60).format(f));
		// At 62 minutes, TM3002 is still more than 3600 s ahead by the time the server checks, so
		// cancelling is allowed.
		booking("TM3002").put("pickup_datetime", now.plusMinutes(62).format(f));

		WelbeRioScan s = scan("TM3001", LAT, LNG);
		// Within 60 minutes, both the button and menu item 1 refuse at once, without the
		// msgCancelBookInit question, and the booking stays confirmed.
		s.findViewById(R.id.btnCnclThis).performClick();
		alert(app.getString(R.string.msgCancelBookNotSuccess));
		ShadowAlertDialog.reset();
		shadowOf(s).clickMenuItem(1);
		alert(app.getString(R.string.msgCancelBookNotSuccess));
		assertEquals("confirmed", booking("TM3001").getString("status"));

		s = scan("TM3002", LAT, LNG);
		s.findViewById(R.id.btnCnclThis).performClick();
		// Cancelling asks first. OK on the question sends the request, and OK on the success alert
		// finishes the screen.
		ok(alert(app.getString(R.string.msgCancelBookInit)));
		ok(alert(app.getString(R.string.msgCancelBookSuccess)));
		assertEquals("canceled", booking("TM3002").getString("status"));
		assertTrue(s.isFinishing());
	}

	@Test
	public void codeCheckRightWrongAndEmpty() throws Exception {
		WelbeRioScan s = scan("TM3001", LAT, LNG);
		// C3B2 is rejected and the booking stays unverified. An empty code only produces a toast
		// and raises no alert. Lower-case c3a1 passes because the server compares codes ignoring
		// case.
		code(s, "C3B2");
		alert(app.getString(R.string.msgScanNotSuccess));
		assertFalse(booking("TM3001").has("code_verified"));
		code(s, "");
		assertEquals(app.getString(R.string.msgEmptyCCode), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		code(s, "c3a1");
		alert(app.getString(R.string.msgScanSuccess));
		assertTrue(booking("TM3001").getBoolean("code_verified"));
	}

	@Test
	public void serverDownGivesEachActionItsFailureAndTheScreenSurvivesRecreation() throws Exception {
		// The pickup is 62 minutes ahead so the screen offers the cancel question instead of
		// refusing at once. The driver stands at the pickup so both distance rules pass. Every
		// failure below therefore comes from the stopped server.
		booking("TM3001").put("pickup_datetime", LocalDateTime.now().plusMinutes(62).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		WelbeRioScan s = scan("TM3001", PICK_LAT, PICK_LNG);
		// A second screen built from the same intent and then recreated must still show the job.
		WelbeRioScan again = Robolectric.buildActivity(WelbeRioScan.class, s.getIntent()).setup().recreate().get();
		assertTrue(texts(again), texts(again).startsWith("Taxi Driver | TM3001 | "));
		server.stop();
		code(s, "C3A1");
		alert(app.getString(R.string.msgScanNotSuccess));
		s.findViewById(R.id.btnHere).performClick();
		alert(app.getString(R.string.msgImHereNotSuccess));
		s.findViewById(R.id.btnCnclThis).performClick();
		ok(alert(app.getString(R.string.msgCancelBookInit)));
		alert(app.getString(R.string.msgCancelBookNotSuccess));
		s.findViewById(R.id.btnBoarded).performClick();
		alert(app.getString(R.string.msgDoConfirm901));
	}
}
