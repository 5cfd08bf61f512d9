/*
 * Covers AAsiaBookList, reached from the menu's lane button, and NotAADriver, shown to drivers
 * with lane 0. lane logs in with the given aa_lane and waits until the list has rows and the count
 * label has text. tap finds a row by its bref field, clicks it and waits for either a started
 * screen or a non-progress dialog. booking looks up a booking in the server data by reference so a
 * test can edit it. The three-hour rule is also checked directly on the private TimeRules method
 * through reflection.
 */
package com.welberio.taximongerdriver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The AirAsia lane and the screen for drivers outside it. */
public class JobAirAsiaTest extends AppTestBase {

	private AAsiaBookList lane(int aaLane) {
		loggedIn(KEY, 1, aaLane);
		DriverMenu menu = Robolectric.buildActivity(DriverMenu.class).setup().get();
		menu.findViewById(R.id.btnAALane).performClick();
		AAsiaBookList list = open(menu, AAsiaBookList.class);
		waitFor(() -> list.getListView().getCount() > 0 && count(list).length() > 0);
		return list;
	}

	private static String count(AAsiaBookList list) {
		return ((TextView) list.findViewById(R.id.txtCount)).getText().toString();
	}

	/** Taps a row; returns the screen it opened, else null after the refusal dialog showed. */
	private static Intent tap(AAsiaBookList list, String ref) {
		// Clearing the shadow dialogs first means message() reports only a dialog raised by this
		// tap.
		ShadowAlertDialog.reset();
		ListView lv = list.getListView();
		int pos = 0;
		// Walks the positions until the ref matches; a ref that is not listed runs past the end
		// and fails.
		while (!ref.equals(((java.util.Map<?, ?>) lv.getItemAtPosition(pos)).get("bref")))
			pos++;
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		Intent[] next = new Intent[1];
		// The started intent is stored in a one-element array because a lambda cannot assign a
		// local variable.
		waitFor(() -> (next[0] = started(list)) != null || message() != null);
		return next[0];
	}

	private static String message() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Progress dialogs are excluded so the loading dialog is not taken for an answer.
		return d == null || d instanceof ProgressDialog ? null : shadowOf(d).getMessage().toString();
	}

	private JSONObject booking(String ref) throws Exception {
		JSONArray a = server.data().getJSONArray("bookings");
		// The loop has no bound; an unknown ref ends in the JSONArray's index exception.
		for (int i = 0;; i++)
			if (a.getJSONObject(i).getString("booking_ref").equals(ref))
				return a.getJSONObject(i);
	}

	@Test
	public void laneListsAirAsiaBookingsAndTapOpensOfferThenReloads() throws Exception {
		AAsiaBookList list = lane(1);
		assertEquals(2, list.getListView().getCount());
		assertEquals("2", count(list));
		assertTrue(texts(list).contains("KL Sentral | klia2 | AA2001"));
		assertTrue(texts(list).contains("Chinatown | klia2 | AA2002"));
		Intent offer = tap(list, "AA2001");
		assertNotNull(offer);
		assertEquals(BookingShortcut.class.getName(), offer.getComponent().getClassName());
		assertEquals("AA2001", offer.getStringExtra("BookingRef"));

		// Marking the booking confirmed for driver 1 removes it from the lane on reload, so the
		// count drops from 2 to 1.
		booking("AA2001").put("status", "confirmed").put("driver_id", 1);
		shadowOf(list).receiveResult(offer, Activity.RESULT_OK, null);
		waitFor(() -> list.getListView().getCount() == 1);
		assertEquals("1", count(list));
		assertFalse(texts(list).contains("AA2001"));
	}

	@Test
	public void noCreditDialogClosesLane() {
		// With aa_lane 2 the lane answers with the no-credit dialog, and its positive button
		// finishes the screen.
		AAsiaBookList list = lane(2);
		waitFor(() -> message() != null);
		assertEquals(list.getString(R.string.lblAAMsgNoCredit), message());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(list.isFinishing());
	}

	@Test
	public void tapRefusedForSuspendedDriverAndForAirAsiaJobWithinThreeHours() throws Exception {
		// AA3003 is set 2.5 hours after the tapped AA2001, and the tap is refused with the
		// three-hour message.
		booking("AA2001").put("pickup_datetime", "2030-06-14 12:00:00");
		booking("AA3003").put("pickup_datetime", "2030-06-14 14:30:00");
		AAsiaBookList list = lane(1);
		assertNull(tap(list, "AA2001"));
		assertTrue(message().contains("AirAsia pickup in less then 3 hours"));

		// The server's driver status is changed without reopening the list, and each following tap
		// shows the new refusal.
		server.data().getJSONArray("drivers").getJSONObject(0).put("status", "suspend1");
		assertNull(tap(list, "AA2001"));
		assertTrue(message().contains("suspension for 24 hours"));

		server.data().getJSONArray("drivers").getJSONObject(0).put("status", "suspended");
		assertNull(tap(list, "AA2001"));
		assertTrue(message().contains("suspension until further notice"));
	}

	@Test
	public void threeHourRuleCases() throws Exception {
		// The activity is only built, not created, since TimeRules is called directly.
		AAsiaBookList list = Robolectric.buildActivity(AAsiaBookList.class).get();
		Method rule = AAsiaBookList.class.getDeclaredMethod("TimeRules", String.class, String.class, String.class,
				String.class, String.class);
		rule.setAccessible(true);
		// tapped date, job date, tapped time, job time, job type, allowed
		Object[][] cases = {
				{"2030-06-14", "2030-06-14", "12:00:00", "14:30:00", "aa", false},
				{"2030-06-14", "2030-06-14", "12:00:00", "09:00:00", "aa", true},
				{"2030-06-14", "2030-06-14", "12:00:00", "12:30:00", "normal", true},
				{"2030-06-15", "2030-06-14", "01:30:00", "23:00:00", "aa", false},
				{"2030-06-15", "2030-06-14", "02:00:00", "23:00:00", "aa", true},
				{"2030-05-01", "2030-04-30", "01:00:00", "23:00:00", "aa", false},
				{"2030-06-16", "2030-06-14", "01:30:00", "23:00:00", "aa", true},
				{"2030-06-14", "2030-06-15", "22:00:00", "00:30:00", "aa", false},
				{"2030-06-14", "2030-06-15", "21:30:00", "00:30:00", "aa", true},
				{"2030-06-30", "2030-07-01", "22:00:00", "00:30:00", "aa", false},
				{"2030-06-14", "2030-06-15", "23:00:00", "00:30:00", "normal", true}};
		// From the table: at 12:00, an AA job at 14:30 the same day is 2.5 hours away and refused,
		// one at 09:00 is allowed, and a normal job is allowed. At 01:30 after a 23:00 job it is
		// refused and at 02:00 allowed; before a job at 00:30, 22:00 is refused and 21:30 allowed.
		// So a gap of exactly three hours passes, in either direction and across midnight and
		// month ends.
		for (Object[] c : cases)
			assertEquals(c[0] + " " + c[2] + " vs " + c[1] + " " + c[3], c[5], rule.invoke(list, c[0], c[1], c[2], c[3], c[4]));
	}

	@Test
	public void notAirAsiaDriverSeesCountAndCallsOffice() {
		loggedIn(KEY, 1, 0);
		DriverMenu menu = Robolectric.buildActivity(DriverMenu.class).setup().get();
		menu.findViewById(R.id.btnAALane).performClick();
		NotAADriver not = open(menu, NotAADriver.class);
		// Both AA bookings are counted here, as the lane list itself shows two.
		waitFor(() -> "2".equals(((TextView) not.findViewById(R.id.lblAACounter)).getText().toString()));
		not.findViewById(R.id.ivCallOffice).performClick();
		Intent call = started(not);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0300000000", call.getDataString());
	}
}
