/*
 * Exercises the find-bookings list, TaxiDriverActivity, which is either reached from DriverMenu's
 * Find button or built directly, against the test server's data. loaded() waits for the
 * driver-status lookup to set strDrvStatus and then for the list adapter to be replaced. reload()
 * is the shared pattern for any action that should refresh the list: remember the adapter, act,
 * advance the looper 250 ms, then wait for a new adapter. refs(), row() and tap() read or click
 * rows by booking ref and are static, so they can be called from outside this class. The tests
 * cover which bookings are listed, what a tap does for each driver status and balance, the
 * time-clash rules around AirAsia jobs, and the fare text.
 */
package com.welberio.taximongerdriver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import apiserver.ApiServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Find bookings; the driver-status, balance, clash and fare rules it rests on. */
public class JobFindBookingsTest extends AppTestBase {

	@Test
	public void listsBookingsNearTheDriverOpensDetailsAndRefreshes() throws Exception {
		loggedIn(KEY, 1, 1);
		TaxiDriverActivity find = fromMenu();
		String shown = texts(find);
		assertTrue(shown, shown.contains("Credit balance: RM 150.00 | My points: 50"));
		// The default data lists only these three refs in this order; the lat and long fields are
		// read from a freshly built row view by id.
		assertEquals("TM1001 TM1002 TM1003", refs(find));
		assertTrue(row(find, "TM1001"), row(find, "TM1001").contains(
				"KLCC | Mid Valley Megamall | Main entrance, Jalan Ampang | RM 18 - RM 23 (Commission: RM 2.00) | RM3.00 | 5 | 3.5"));
		android.view.View r = find.getListView().getAdapter().getView(position(find, "TM1001"), null, find.getListView());
		assertEquals("3.1579,101.7123", ((android.widget.TextView) r.findViewById(R.id.item_lat)).getText() + ","
				+ ((android.widget.TextView) r.findViewById(R.id.item_long)).getText());

		// Marking TM1002 canceled and pressing search drops it from the next adapter.
		booking(server, "TM1002").put("status", "canceled");
		reload(find, () -> find.findViewById(R.id.ivSearch).performClick());
		assertEquals("TM1001 TM1003", refs(find));

		BookDetails bd = details(find, "TM1001");
		// Opening the details also stores the tapped booking in the application's booking details
		// under bookref.
		assertEquals("TM1001", app.getBookingDetails().get("bookref"));
		// A booking confirmed while its details are open drops out once BookDetails returns
		// RESULT_OK and the list reloads.
		booking(server, "TM1001").put("status", "confirmed");
		reload(find, () -> shadowOf(find).receiveResult(bd.getIntent(), Activity.RESULT_OK, null));
		assertEquals("TM1003", refs(find));
	}

	@Test
	public void driverStatusAndBalanceDecideWhatATapDoes() throws Exception {
		loggedIn(KEY, 1, 1);
		fromMenu();
		JSONObject me = driver(server);
		String[] status = { "suspend1", "suspend2", "suspend3", "suspended", "notactivated" };
		int[] msg = { R.string.msgDrvStatusSuspend1, R.string.msgDrvStatusSuspend2, R.string.msgDrvStatusSuspend3,
				R.string.msgDrvStatusSuspend4, R.string.msgDrvStatusSuspend5 };
		// assertClosesWith builds a fresh list for every status, since the previous one has
		// already finished.
		for (int i = 0; i < status.length; i++) {
			me.put("status", status[i]);
			assertClosesWith(msg[i]);
		}
		// An active driver whose imei on the server is empty gets the invalid-key message instead.
		me.put("status", "active").put("imei", "");
		assertClosesWith(R.string.msgBookInvalidKey);

		// A demo driver with the right IMEI still gets through to the details screen.
		me.put("status", "demo").put("imei", IMEI);
		details(list(), "TM1001");

		// An active driver with 1.0 credit gets the insufficient-credit dialog, and the list stays
		// open with nothing started.
		me.put("status", "active").put("prepaid_balance", 1.0);
		TaxiDriverActivity find = list();
		tap(find, "TM1001");
		AlertDialog d = dialog();
		assertEquals("Insufficient credit", shadowOf(d).getTitle().toString());
		assertEquals(app.getString(R.string.msgInsufficient), ok(d));
		assertFalse(find.isFinishing());
		assertNull(started(find));
	}

	@Test
	public void confirmedAirAsiaJobTooCloseBlocksTheBooking() throws Exception {
		loggedIn(KEY, 1, 1);
		TaxiDriverActivity find = fromMenu();
		// Copying TM1001's pickup time onto the confirmed AirAsia job AA3003 makes the tap hit the
		// clash message, which also closes the list.
		booking(server, "AA3003").put("pickup_datetime", booking(server, "TM1001").getString("pickup_datetime"));
		tap(find, "TM1001");
		assertEquals(app.getString(R.string.lblAAMsg1), ok(dialog()));
		assertTrue(find.isFinishing());
		assertNull(started(find));

		// new booking | confirmed job | its type | may take: 60 min after an AirAsia job or 180 before it
		String[] rules = { "07-10 12:00|07-10 11:00|aa|true", "07-10 11:59|07-10 11:00|aa|false",
				"07-10 08:00|07-10 11:00|aa|true", "07-10 08:01|07-10 11:00|aa|false",
				"07-11 00:30|07-10 23:30|aa|true", "07-11 00:20|07-10 23:30|aa|false", "07-01 00:20|06-30 23:30|aa|false",
				"07-12 00:00|07-10 23:59|aa|true", "07-10 21:30|07-11 00:30|aa|true", "07-10 22:00|07-11 00:30|aa|false",
				"06-30 22:00|07-01 00:30|aa|false", "07-10 11:00|07-10 11:00|normal|true", "07-01 00:20|06-30 23:30|normal|true" };
		for (String r : rules) {
			// The first five characters of each time field become the date after the year prefix,
			// and the rest becomes the time with :00 appended. For example, 11:59 is 59 minutes
			// after an 11:00 AirAsia job, one short of 60, so the rule expects false; 08:01 is 179
			// minutes before it, one short of 180, so false as well. The midnight rows cross a day
			// boundary, and the normal-type rows allow even an equal time.
			String[] f = r.split("\\|");
			boolean allowed = ReflectionHelpers.callInstanceMethod(find, "TimeRules", from(String.class, "2025-" + f[0].substring(0, 5)),
					from(String.class, "2025-" + f[1].substring(0, 5)), from(String.class, f[0].substring(6) + ":00"),
					from(String.class, f[1].substring(6) + ":00"), from(String.class, f[2]));
			assertEquals(r, Boolean.parseBoolean(f[3]), allowed);
		}
	}

	@Test
	public void serverDownOpensNoBookingAndShowsNoList() throws Exception {
		loggedIn(KEY, 1, 1);
		TaxiDriverActivity find = fromMenu();
		// With the server stopped, a tap only toasts the no-server message and starts nothing, and
		// a refresh shows ivFrown instead of a list.
		server.stop();
		tap(find, "TM1001");
		waitFor(() -> app.getString(R.string.msgNoServer).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(started(find));
		reload(find, () -> find.findViewById(R.id.ivSearch).performClick());
		assertEquals(android.view.View.VISIBLE, find.findViewById(R.id.ivFrown).getVisibility());
	}

	@Test
	public void fareTextForSingaporeRangesAndNoEstimate() throws Exception {
		// SG1004 is absent from the default list, so moving it to these coordinates brings it in.
		// Without est_fare_max, TM1002 still shows a range, and an est_fare of 0 gives the
		// no-estimate text while the commission is still shown.
		booking(server, "SG1004").put("latitude", 3.15).put("longitude", 101.70);
		booking(server, "TM1002").remove("est_fare_max");
		booking(server, "TM1003").put("est_fare", 0);
		loggedIn(KEY, 1, 1);
		TaxiDriverActivity find = fromMenu();
		assertTrue(row(find, "SG1004"), row(find, "SG1004").contains("| SGD 25.5 (Commission: RM 2.50) |"));
		assertTrue(row(find, "TM1002"), row(find, "TM1002").contains("| RM 12 - RM 15 (Commission: RM 1.50) |"));
		assertTrue(row(find, "TM1003"), row(find, "TM1003").contains("| No fare estimate (Commission: RM 5.00) |"));
	}

	/** The driver menu's Find button, once the menu has a fix; returns the loaded list. */
	static TaxiDriverActivity fromMenu() {
		DriverMenu menu = Robolectric.buildActivity(DriverMenu.class).setup().get();
		waitFor(() -> ((MyGlobal) menu.getApplication()).getLocation() != null);
		menu.findViewById(R.id.btnFind).performClick();
		// open() takes the activity the menu started, and loaded() then waits for both the status
		// check and the first list.
		return loaded(open(menu, TaxiDriverActivity.class));
	}

	/**
	 * Builds the list without the menu, for tests that need a new screen after a previous one has
	 * finished.
	 */
	static TaxiDriverActivity list() {
		return loaded(Robolectric.buildActivity(TaxiDriverActivity.class).setup().get());
	}

	/** The status check runs first (as in the 250 ms a device gives it), then the list loads. */
	static TaxiDriverActivity loaded(TaxiDriverActivity find) {
		// strDrvStatus is read by reflection and stays null until the status lookup answers;
		// reload with an empty action then only waits for the first adapter to replace the initial
		// one.
		waitFor(() -> ReflectionHelpers.getField(find, "strDrvStatus") != null);
		reload(find, () -> {});
		return find;
	}

	static void reload(TaxiDriverActivity find, Runnable action) {
		// The adapter is captured before the action, so the wait can end only on a new adapter
		// instance; an action that leaves the adapter unchanged never satisfies it.
		ListAdapter before = find.getListView().getAdapter();
		action.run();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		waitFor(() -> find.getListView().getAdapter() != before);
	}

	static String refs(TaxiDriverActivity find) {
		// Joins the items' bookref values in list order with spaces, for example TM1001 TM1003
		// after TM1002 is dropped; trim removes the leading space.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < find.getListView().getCount(); i++)
			sb.append(" ").append(((HashMap<?, ?>) find.getListView().getItemAtPosition(i)).get("bookref"));
		return sb.toString().trim();
	}

	static int position(TaxiDriverActivity find, String ref) {
		// Splitting refs() gives the refs in item order, so the index found is the list position;
		// an absent ref fails the assertion with the ref in its message.
		int i = Arrays.asList(refs(find).split(" ")).indexOf(ref);
		assertTrue(ref + " not listed", i >= 0);
		return i;
	}

	/** The row as the driver sees it: its visible texts. */
	static String row(TaxiDriverActivity find, String ref) {
		ListView lv = find.getListView();
		StringBuilder sb = new StringBuilder();
		collect(lv.getAdapter().getView(position(find, ref), null, lv), sb);
		return sb.toString();
	}

	static void tap(TaxiDriverActivity find, String ref) {
		ListView lv = find.getListView();
		int i = position(find, ref);
		// performItemClick takes a row view, so one is built from the adapter for that position;
		// idling the looper runs the click's posted work before the caller looks for dialogs or
		// started screens.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the booking and opens the details screen once the clash check lets it through. */
	static BookDetails details(TaxiDriverActivity find, String ref) {
		tap(find, ref);
		// peek leaves the started intent in place, so open() can still take it.
		waitFor(() -> shadowOf(find).peekNextStartedActivity() != null);
		return open(find, BookDetails.class);
	}

	/** The message dialog now showing (not a progress dialog). */
	static AlertDialog dialog() {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && !(d instanceof ProgressDialog);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses the dialog's positive button and returns the message it showed. */
	static String ok(AlertDialog d) {
		// The message is read before the click, while the dialog is still showing.
		String msg = shadowOf(d).getMessage().toString();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return msg;
	}

	private void assertClosesWith(int msg) {
		// Each call taps TM1001 on a new list, expects the given message, and requires the list to
		// finish once OK is pressed.
		TaxiDriverActivity find = list();
		tap(find, "TM1001");
		assertEquals(app.getString(msg), ok(dialog()));
		assertTrue(find.isFinishing());
	}

	static JSONObject driver(ApiServer server) throws Exception {
		return server.data().getJSONArray("drivers").getJSONObject(0);
	}

	static JSONObject booking(ApiServer server, String ref) throws Exception {
		JSONArray all = server.data().getJSONArray("bookings");
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getString("booking_ref").equals(ref))
				return all.getJSONObject(i);
		// A ref that is not in the data fails with the ref as the error message, instead of
		// running past the array.
		throw new AssertionError(ref);
	}
}
