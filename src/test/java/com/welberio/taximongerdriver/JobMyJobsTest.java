/*
 * Tests the confirmed-jobs list opened from DriverMenu: its rows, tapping a row into WelbeRioScan,
 * the options menu and the logout dialog. The helpers tap and titles are also used by JobScanTest.
 * Each test runs against the ApiServer held in server, and edits its live data to steer the
 * answers. The logout test stops the server and then restarts it, so both failure messages are
 * seen before a logout succeeds.
 */
package com.welberio.taximongerdriver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;

import apiserver.ApiServer;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My jobs, and logout success vs failure. */
public class JobMyJobsTest extends AppTestBase {

	/**
	 * Opens My jobs the way a driver does, from the menu button. The adapter is null until loading
	 * ends, so this waits for it and callers can then read rows at once.
	 */
	private MyJobList myJobs() {
		loggedIn(KEY, 1, 1);
		DriverMenu menu = Robolectric.buildActivity(DriverMenu.class).setup().get();
		menu.findViewById(R.id.btnMyJobs).performClick();
		MyJobList jobs = open(menu, MyJobList.class);
		waitFor(() -> jobs.getListView().getAdapter() != null);
		return jobs;
	}

	/**
	 * Clicks every row whose bookref equals ref, so a duplicate ref is clicked once per match. It
	 * then returns whatever started(jobs) reports next.
	 */
	static Intent tap(MyJobList jobs, String ref) {
		ListView lv = jobs.getListView();
		for (int i = 0; i < lv.getCount(); i++)
			if (ref.equals(((Map<?, ?>) lv.getItemAtPosition(i)).get("bookref")))
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		return started(jobs);
	}

	/**
	 * Opens the options menu and joins the item titles, each followed by '|', so three items read
	 * "A|B|C|".
	 */
	static String titles(Activity a) {
		a.openOptionsMenu();
		Menu m = shadowOf(a).getOptionsMenu();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < m.size(); i++)
			sb.append(m.getItem(i).getTitle()).append('|');
		return sb.toString();
	}

	/**
	 * Clicks the menu item with the given id. A nonzero button id is then clicked in the latest
	 * dialog; 0 skips that step for items that open no dialog.
	 */
	private static void menu(MyJobList jobs, int id, int button) {
		shadowOf(jobs).clickMenuItem(id);
		if (button != 0)
			ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	@Test
	public void listsConfirmedJobsAndOpensThemAndTheMenuScreens() {
		MyJobList jobs = myJobs();
		String shown = texts(jobs);
		assertTrue(shown, shown.contains("TM3001 | 0191234521 | RM 15 - RM 18 (Commission: RM 2.00) | RM1.00"));
		ListView lv = jobs.getListView();
		assertEquals(3, lv.getCount());
		assertEquals("Bangsar", ((Map<?, ?>) lv.getItemAtPosition(2)).get("from"));
		for (String ref : new String[] { "TM3001", "AA3003" }) {
			Intent job = tap(jobs, ref);
			assertEquals(WelbeRioScan.class.getName(), job.getComponent().getClassName());
			assertEquals(ref, job.getStringExtra("BookRef"));
			assertEquals(ref, app.getBookingDetails().get("bookref"));
		}
		assertEquals("Log out|Find bookings|My account|", titles(jobs));
		// Menu ids 1 and 2 start screens directly. Id 0 opens the logout dialog, whose btnLOHide
		// button sends the home intent instead of logging out.
		menu(jobs, 1, 0);
		assertEquals(TaxiDriverActivity.class.getName(), started(jobs).getComponent().getClassName());
		menu(jobs, 2, 0);
		assertEquals(DriverAccount.class.getName(), started(jobs).getComponent().getClassName());
		menu(jobs, 0, R.id.btnLOHide);
		assertTrue(started(jobs).hasCategory(Intent.CATEGORY_HOME));
		// Notification 88 carries the confirmed-job count, which is three here, as in the list.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(88);
		assertEquals("You have 3 confirmed job(s).", n.tickerText.toString());
		// The ivFrown image leads back to TaxiDriverActivity and also finishes the list.
		jobs.findViewById(R.id.ivFrown).performClick();
		assertEquals(TaxiDriverActivity.class.getName(), started(jobs).getComponent().getClassName());
		assertTrue(jobs.isFinishing());
	}

	@Test
	public void myJobsSaysWhenTheServerIsDown() {
		loggedIn(KEY, 1, 1);
		// The server is stopped before the screen is built. The toast only appears later, so
		// waitFor polls for msgNoServer.
		server.stop();
		Robolectric.buildActivity(MyJobList.class).setup();
		waitFor(() -> app.getString(R.string.msgNoServer).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void logoutClearsNotificationsAndTrackerOrShowsWhyItFailed() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		MyJobList jobs = myJobs();
		// Four notifications are posted beforehand, so the test can see whether logout removes all
		// of them.
		for (int id : new int[] { 99, 88, 77, 66 })
			nm.notify(id, new Notification());
		// With the stored imei blanked, the logout request matches no driver and tsk_logout
		// answers "fail", which the screen shows as msgLogOutFail1. A stopped server gives
		// msgLogOutFail2 instead.
		server.data().getJSONArray("drivers").getJSONObject(0).put("imei", "");
		menu(jobs, 0, R.id.btnLOQuit);
		assertEquals(app.getString(R.string.msgLogOutFail1), ShadowToast.getTextOfLatestToast());
		server.stop();
		menu(jobs, 0, R.id.btnLOQuit);
		assertEquals(app.getString(R.string.msgLogOutFail2), ShadowToast.getTextOfLatestToast());
		// Neither failure finishes the screen, clears the notifications or cancels the tracker
		// alarm.
		assertFalse(jobs.isFinishing());
		assertEquals(4, shadowOf(nm).size());
		assertNotNull(shadowOf(am).getNextScheduledAlarm());

		// The restarted server listens on the same port and reloads the data file, so the imei is
		// back and this logout succeeds. It finishes the screen, removes every notification and
		// the alarm, and marks the driver logged_in false.
		server = ApiServer.start(18089, "stubs/sample-data.json");
		menu(jobs, 0, R.id.btnLOQuit);
		assertTrue(jobs.isFinishing());
		assertEquals(0, shadowOf(nm).size());
		assertNull(shadowOf(am).getNextScheduledAlarm());
		assertFalse(server.data().getJSONArray("drivers").getJSONObject(0).getBoolean("logged_in"));
	}
}
