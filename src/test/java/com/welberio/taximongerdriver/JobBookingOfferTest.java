/*
 * Drives the new-booking offer screen and the cancelled-booking notice along the push path the app
 * uses. push() hands a typed push to IntentReceiver and returns the activity it started; offer()
 * builds that intent as BookingShortcut and waits until the screen either closes or fills its
 * pickup field. take() walks the accept-then-confirm dialogs and returns the server's answer,
 * while booking() reads the test server's stored booking so a test can check or alter what the app
 * sees. The monitor test follows the repeating alarm an open offer schedules, fires its saved
 * intent through TMDBookingSrvc and PendingBookReceiver, and checks that declining or losing the
 * booking cancels it.
 */
package com.welberio.taximongerdriver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.urbanairship.push.PushManager;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The booking offer pop-up, its monitor and the cancelled-booking notice. */
public class JobBookingOfferTest extends AppTestBase {

	/**
	 * Calls onReceive directly instead of broadcasting, so the started activity is already
	 * recorded on the application shadow when this returns; the result is the intent later passed
	 * to buildActivity, or null if the receiver opened nothing.
	 */
	private Intent push(String type, String ref) {
		new IntentReceiver().onReceive(app, new Intent(PushManager.ACTION_PUSH_RECEIVED).putExtra("push_type", type)
				.putExtra("BookingRef", ref));
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Logs in before building the screen, since the offer is loaded for that driver. The wait ends
	 * on either a filled pickup field or a finishing screen, so the same helper also serves
	 * bookings the screen refuses, such as TM5001 and the server-down case.
	 */
	private BookingShortcut offer(String ref) {
		loggedIn(KEY, 1, 1);
		BookingShortcut s = Robolectric.buildActivity(BookingShortcut.class, push("new_booking", ref)).setup().get();
		waitFor(() -> s.isFinishing() || text(s, R.id.tvItemFrom).length() > 0);
		return s;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Accept, then Yes in the confirmation: the message of the take's answer. */
	private static String take(BookingShortcut s) {
		s.findViewById(R.id.btnSCAccept).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s.getString(R.string.msgTakePop), shadowOf(d).getMessage());
		// The progress dialog shown during the request is itself an AlertDialog, so the wait skips
		// it and stops only at a new message dialog that is not the confirmation.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != d
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		String msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// Dismissing the answer and idling the main looper lets the screen act on it, finishing
		// and starting MyJobList or the calendar, before the caller checks what started.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return msg;
	}

	/**
	 * Scans with no bound: a ref that is not in the data runs past the last index, where
	 * getJSONObject throws JSONException and the test fails.
	 */
	private JSONObject booking(String ref) throws Exception {
		JSONArray a = server.data().getJSONArray("bookings");
		for (int i = 0;; i++)
			if (a.getJSONObject(i).getString("booking_ref").equals(ref))
				return a.getJSONObject(i);
	}

	/** The monitor's broadcast twin as the system delivers it: the screen it opened, or null. */
	private Intent receive(Intent fired) {
		// Copies the fired intent and points the copy at PendingBookReceiver, so the same extras
		// arrive the way a system broadcast would deliver them.
		app.sendBroadcast(new Intent(fired).setClass(app, PendingBookReceiver.class));
		// The one-element array lets the lambda both poll and keep the started intent; if nothing
		// starts within the await limit, next[0] stays null, which the monitor test's last check
		// expects.
		Intent[] next = new Intent[1];
		await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 2000);
		return next[0];
	}

	/**
	 * The alarms still scheduled on the AlarmManager shadow; tests read this to see whether the
	 * booking monitor is running.
	 */
	private List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/**
	 * Checks every field the offer fills from TM1001, then that ten seconds of looper time bring
	 * the countdown to 20 seconds left, so it began at 30. Taking the booking confirms it and
	 * lowers the balance from 150.00 to 148.00, the RM 2.00 commission shown. It also opens
	 * MyJobList and leaves no monitor alarm.
	 */
	@Test
	public void offerShowsBookingAndAcceptTakesItToMyJobs() throws Exception {
		BookingShortcut s = offer("TM1001");
		assertTrue(texts(s).contains("KLCC | Mid Valley Megamall | Main entrance, Jalan Ampang"));
		assertTrue(text(s, R.id.tvItemDate).startsWith("[NOW] "));
		assertEquals("RM 18 - RM 23 (Commission: RM 2.00)", text(s, R.id.tvItemFare));
		assertEquals("RM3.00", text(s, R.id.tvItemTips));
		assertEquals("5", text(s, R.id.tvItemPoint));
		assertEquals("Credit balance: RM 150.00", text(s, R.id.tvShortcutBalance));
		assertEquals("My points: 50", text(s, R.id.tvShortcutMyPoint));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("20 seconds left", text(s, R.id.tvScreenCountdown));

		assertEquals("The booking is yours and 5 points have been deducted from your account.", take(s));
		assertTrue(s.isFinishing());
		assertEquals(MyJobList.class.getName(), started(s).getComponent().getClassName());
		assertEquals("confirmed", booking("TM1001").getString("status"));
		assertEquals(148.0, server.data().getJSONArray("drivers").getJSONObject(0).getDouble("prepaid_balance"), 0.001);
		assertTrue(alarms().isEmpty());
	}

	/**
	 * TM1003 is not a NOW booking, so taking it first opens a calendar ACTION_EDIT with the pickup
	 * as eventLocation; MyJobList starts only once the calendar's result comes back.
	 */
	@Test
	public void advanceBookingOpensCalendarReminderThenMyJobs() {
		BookingShortcut s = offer("TM1003");
		assertFalse(text(s, R.id.tvItemDate).contains("NOW"));
		take(s);
		Intent cal = started(s);
		assertEquals(Intent.ACTION_EDIT, cal.getAction());
		assertEquals("Pick up from Petaling Jaya SS2 at SS2 police station", cal.getStringExtra("eventLocation"));
		shadowOf(s).receiveResult(cal, Activity.RESULT_OK, null);
		assertEquals(MyJobList.class.getName(), started(s).getComponent().getClassName());
	}

	@Test
	public void offerRefusesWithoutCreditAndClosesWhenUnavailable() throws Exception {
		// With a balance of 1.5, Accept shows the insufficient-credit dialog without reaching the
		// server, so the booking stays pending.
		server.data().getJSONArray("drivers").getJSONObject(0).put("prepaid_balance", 1.5);
		BookingShortcut s = offer("TM1001");
		s.findViewById(R.id.btnSCAccept).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s.getString(R.string.msgTtlInsufficient), shadowOf(d).getTitle());
		assertEquals(s.getString(R.string.msgInsufficient), shadowOf(d).getMessage());
		assertEquals("pending", booking("TM1001").getString("status"));

		// TM5001 is a booking the offer cannot show, so the screen finishes and toasts the
		// not-available message.
		BookingShortcut gone = offer("TM5001");
		assertTrue(gone.isFinishing());
		assertEquals(gone.getString(R.string.msgBookNotAvailable), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void monitorReopensOfferWhilePendingAndStops() throws Exception {
		BookingShortcut s = offer("TM1001");
		// FLAG_NO_CREATE returns only an existing PendingIntent with the same request code and
		// intent, so equality with the alarm's operation proves the offer scheduled exactly this
		// service call.
		PendingIntent op = PendingIntent.getService(app, 101, new Intent(app, TMDBookingSrvc.class), PendingIntent.FLAG_NO_CREATE);
		assertEquals(1, alarms().size());
		ScheduledAlarm a = alarms().get(0);
		assertEquals(op, a.operation);
		assertEquals(90000, a.interval);
		// The first trigger must fall within the next 90 seconds but more than 60 seconds ahead,
		// and the alarm repeats every 90000 ms.
		long in = a.triggerAtTime - Calendar.getInstance().getTimeInMillis();
		assertTrue(in > 60000 && in <= 90000);
		Intent fired = shadowOf(op).getSavedIntent();

		// While the booking is still pending, running the service on the saved intent reopens the
		// offer for the same BookingRef; the broadcast route through PendingBookReceiver does the
		// same.
		Robolectric.buildIntentService(TMDBookingSrvc.class).create().get().onHandleIntent(fired);
		Intent again = shadowOf(app).getNextStartedActivity();
		assertEquals(BookingShortcut.class.getName(), again.getComponent().getClassName());
		assertEquals("TM1001", again.getStringExtra("BookingRef"));
		assertEquals("TM1001", receive(fired).getStringExtra("BookingRef"));

		// Declining closes the offer and cancels the monitor alarm.
		s.findViewById(R.id.btnSCDecline).performClick();
		assertTrue(s.isFinishing());
		assertTrue(alarms().isEmpty());

		offer("TM1001");
		assertEquals(1, alarms().size());
		// Once another driver holds the booking, the service opens nothing and cancels the alarm,
		// and the receiver route then opens nothing within the await either.
		booking("TM1001").put("status", "confirmed").put("driver_id", 2);
		Robolectric.buildIntentService(TMDBookingSrvc.class).create().get().onHandleIntent(fired);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(alarms().isEmpty());
		assertNull(receive(fired));
	}

	/**
	 * A recreated offer still loads TM1001's pickup. With the server stopped, a fresh offer for
	 * TM1002 can only close, which the final wait requires.
	 */
	@Test
	public void offerSurvivesRecreationAndClosesWhenTheServerIsDown() {
		loggedIn(KEY, 1, 1);
		ActivityController<BookingShortcut> c = Robolectric.buildActivity(BookingShortcut.class, push("new_booking", "TM1001")).setup();
		BookingShortcut s = c.recreate().get();
		waitFor(() -> text(s, R.id.tvItemFrom).length() > 0);
		assertEquals("KLCC", text(s, R.id.tvItemFrom));
		server.stop();
		BookingShortcut down = Robolectric.buildActivity(BookingShortcut.class, push("new_booking", "TM1002")).setup().get();
		waitFor(down::isFinishing);
	}

	@Test
	public void cancelledNoticeShowsBookingAndClosesWithoutOne() {
		loggedIn(KEY, 1, 1);
		// The notice is recreated before the wait, so the cancelled text and route must appear on
		// the new instance and the screen must stay open.
		TaxiNotification n = Robolectric.buildActivity(TaxiNotification.class, push("cancelled_booking", "TM4001")).setup().recreate().get();
		waitFor(() -> text(n, R.id.txtfromd).length() > 0);
		assertTrue(texts(n).contains("This booking has been cancelled. | TM4001 | "));
		assertTrue(texts(n).contains(" | Titiwangsa | Cheras | Titiwangsa LRT"));
		assertFalse(n.isFinishing());

		// TM1001 is a pending booking in the test data, so the notice has nothing to show and
		// finishes.
		TaxiNotification none = Robolectric.buildActivity(TaxiNotification.class, push("cancelled_booking", "TM1001")).setup().get();
		waitFor(none::isFinishing);
	}
}
