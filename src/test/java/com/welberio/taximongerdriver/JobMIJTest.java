/*
 * Tests MIJAlert, the screen an mij push opens, against the test server's mij entry. alert()
 * pushes through IntentReceiver, builds the started screen and waits until either the count label
 * fills or a message dialog appears, so it also serves the server's refusals. answer() presses the
 * positive button of the message dialog showing and then resets the dialog shadow, so the next
 * answer cannot pick up the old one. The notification count from nm() shows whether an answer
 * cleared or kept the alert. The last test pauses the AsyncTask executor so it can tap before the
 * count arrives and across recreation.
 */
package com.welberio.taximongerdriver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.urbanairship.push.PushManager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The MIJ alert, and the server codes it answers. */
public class JobMIJTest extends AppTestBase {
	/** Opens the alert as an "mij" push does and waits for the invitation count. */
	private MIJAlert alert() {
		new IntentReceiver().onReceive(app, new Intent(PushManager.ACTION_PUSH_RECEIVED).putExtra("push_type", "mij"));
		MIJAlert a = Robolectric.buildActivity(MIJAlert.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// A refusal never fills lblRequire, hence the alternative of a shown message dialog.
		waitFor(() -> a.lblRequire.getText().length() > 0 || shown() != null);
		return a;
	}

	private ShadowNotificationManager nm() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private int notes() {
		return nm().size();
	}

	/** The shown message dialog (not the progress one), or null. */
	private static AlertDialog shown() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
	}

	/** Answers the shown dialog with its first button (Yes/Ok) and returns its message. */
	private static String answer() {
		waitFor(() -> shown() != null);
		AlertDialog d = shown();
		// String.valueOf turns a missing message into text instead of throwing.
		String msg = String.valueOf(shadowOf(d).getMessage());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.reset();
		return msg;
	}

	private JSONObject mij() throws Exception {
		return server.data().getJSONArray("mij").getJSONObject(0);
	}

	@Test
	public void invitationIsShownCountedDownDeclinedOrAcceptedAndCleared() throws Exception {
		loggedIn(KEY, 1, 1);
		MIJAlert a = alert();
		// The first flag check requires the alert's notification to be ongoing; 10 seconds of
		// looper time leave 20 seconds, and 21 more pass the 30-second limit, so the screen has
		// closed.
		assertTrue(texts(a), texts(a).contains("3 taxis are needed at this place. | Accept if you can go. | Accept | Decline if you cannot go. | Decline | 30 seconds left"));
		assertTrue((nm().getAllNotifications().get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(texts(a), texts(a).endsWith("| 20 seconds left"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		assertTrue("closes after 30 s", a.isFinishing());

		a = alert();
		// Declining asks for confirmation, clears the notification and records no acceptance on
		// the server.
		a.DeclineBtn.performClick();
		assertEquals("Do you really want to decline this invitation?", answer());
		assertTrue(a.isFinishing());
		assertEquals(0, notes());
		assertEquals(0, mij().getJSONArray("accepted").length());

		MIJAlert b = alert();
		// Accepting records driver 1 and swaps Accept and Decline for CloseClearBtn, whose
		// confirmation also clears the notification.
		b.AcceptBtn.performClick();
		waitFor(() -> b.CloseClearBtn.isShown());
		assertTrue(texts(b), texts(b).contains("Thank you! You have accepted the invitation."));
		assertFalse(b.AcceptBtn.isShown() || b.DeclineBtn.isShown());
		assertEquals(1, mij().getJSONArray("accepted").getInt(0));
		b.CloseClearBtn.performClick();
		assertEquals("Have you arrived? Yes also clears this alert.", answer());
		assertTrue(b.isFinishing());
		assertEquals(0, notes());
	}

	@Test
	public void serverCodesGiveTheirMessages() throws Exception {
		// count: 902 no broadcast and 901 unknown key close and keep the alert; 910 nobody more needed clears it
		loggedIn(KEY, 1, 1);
		// The first alert leaves one notification; an inactive invitation then closes with the
		// no-invitation message.
		alert();
		mij().put("active", false);
		MIJAlert a = alert();
		assertEquals("There is no invitation for you at the moment.", answer());
		assertTrue(a.isFinishing());
		// An unknown key gets the invalid-key message and leaves the notification count at one.
		loggedIn("KEY-NOBODY", 1, 1);
		mij().put("active", true);
		alert();
		assertEquals("Your driver key is not valid. Please log in again.", answer());
		assertEquals(1, notes());
		loggedIn(KEY, 1, 1);
		mij().put("needed", 0);
		alert();
		answer();
		assertEquals(0, notes());

		// answer: 903 full keeps the alert as answered, 902 and 901 clear it
		mij().put("needed", 3);
		a = alert();
		// needed drops to 0 between showing and accepting, so the accept is refused as full; the
		// notification's content intent then reopens the screen already answered, with
		// CloseClearBtn and no Accept.
		mij().put("needed", 0);
		a.AcceptBtn.performClick();
		assertEquals("Enough taxis have already answered this invitation.", answer());
		assertTrue(a.isFinishing());
		assertEquals(1, notes());
		mij().put("needed", 3);
		Intent reopen = shadowOf(nm().getAllNotifications().get(0).contentIntent).getSavedIntent();
		MIJAlert b = Robolectric.buildActivity(MIJAlert.class, reopen).setup().get();
		waitFor(() -> b.CloseClearBtn.isShown());
		assertFalse(b.AcceptBtn.isShown());

		a = alert();
		mij().put("active", false);
		a.AcceptBtn.performClick();
		assertEquals("There is no invitation for you at the moment.", answer());
		assertEquals(0, notes());
		mij().put("active", true);
		a = alert();
		// Changing the driver's key on the server makes the accept fail as an invalid key, which
		// closes the alert and clears the notification.
		server.data().getJSONArray("drivers").getJSONObject(0).put("drv_key", "KEY-CHANGED").put("imei", "0");
		a.AcceptBtn.performClick();
		assertEquals("Your driver key is not valid. Please log in again.", answer());
		assertTrue(a.isFinishing());
		assertEquals(0, notes());
	}

	@Test
	public void alertTakesTapsBeforeTheCountAndSurvivesRecreation() {
		loggedIn(KEY, 1, 1);
		// With the lookup executor paused, the count cannot arrive, yet Decline already shows its
		// confirmation; after recreation, running the queued lookups must fill the count on the
		// new instance.
		PausedExecutorService lookups = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(lookups);
		new IntentReceiver().onReceive(app, new Intent(PushManager.ACTION_PUSH_RECEIVED).putExtra("push_type", "mij"));
		ActivityController<MIJAlert> c = Robolectric.buildActivity(MIJAlert.class, shadowOf(app).getNextStartedActivity()).setup();
		c.get().findViewById(R.id.btnDeclineMIJ).performClick();
		assertEquals(app.getString(R.string.msgMIJDecline), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		MIJAlert a = c.recreate().get();
		lookups.runAll();
		waitFor(() -> a.lblRequire.getText().length() > 0);
	}
}
