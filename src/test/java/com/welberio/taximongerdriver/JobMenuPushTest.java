/*
 * Checks DriverMenu's buttons, its first location fix and the repeating tracker alarm, and which
 * screen each kind of push opens. push() broadcasts to the receiver class PushManager reports,
 * idles the main looper so that receiver runs, and fails if nothing started; the test then reads
 * the component and extras of the started intent.
 */
package com.welberio.taximongerdriver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The driver menu and push messages. */
public class JobMenuPushTest extends AppTestBase {

	@Test
	public void menuOpensEachScreenTakesAFixAndStartsTheTracker() {
		loggedIn(KEY, 1, 1);
		DriverMenu menu = Robolectric.buildActivity(DriverMenu.class).setup().get();
		int[] buttons = { R.id.btnFind, R.id.btnMyJobs, R.id.btnAALane, R.id.btnMyAcc, R.id.btnHistory, R.id.btnTopup };
		Class<?>[] screens = { TaxiDriverActivity.class, MyJobList.class, AAsiaBookList.class, DriverAccount.class,
				DriverHistory.class, MOLTopUp.class };
		for (int i = 0; i < buttons.length; i++) {
			menu.findViewById(buttons[i]).performClick();
			Intent next = started(menu);
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			// Index 1 is My Jobs, the only screen whose extras are checked: the driver key and the
			// taxi type.
			if (i == 1) {
				assertEquals(KEY, next.getStringExtra("DriverKey"));
				assertEquals(1, next.getIntExtra("TaxiTypeID", 0));
			}
		}
		// With the last loggedIn argument at 0, the AirAsia lane button opens NotAADriver instead
		// of the list.
		loggedIn(KEY, 1, 0);
		menu.findViewById(R.id.btnAALane).performClick();
		assertEquals(NotAADriver.class.getName(), started(menu).getComponent().getClassName());

		waitFor(() -> app.getLocation() != null);
		assertEquals(LAT, app.getXValue(), 1e-6);
		assertEquals(LNG, app.getYValue(), 1e-6);

		// The tracker is a 30000 ms RTC_WAKEUP alarm, and FLAG_NO_CREATE finds its TrackerReceiver
		// broadcast only if the menu already created it.
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(30000, alarm.getIntervalMs());
		PendingIntent tracker = PendingIntent.getBroadcast(app, 180686, new Intent(app, TrackerReceiver.class),
				PendingIntent.FLAG_NO_CREATE);
		assertEquals(tracker, alarm.operation);
	}

	/** Sends a push as the push service does: to the receiver the app registered. */
	Intent push(String type, String ref, String alert) {
		Intent i = new Intent(PushManager.ACTION_PUSH_RECEIVED).setClass(app, PushManager.shared().getIntentReceiver())
				.putExtra(PushManager.EXTRA_ALERT, alert).putExtra("BookingRef", ref);
		// A null type leaves push_type out entirely, which is the case that opens OtherMessage.
		if (type != null)
			i.putExtra("push_type", type);
		app.sendBroadcast(i);
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertNotNull(type + " opened nothing", next);
		return next;
	}

	@Test
	public void pushOpensBookingOfferCancelNoticeMijAlertOrMessage() {
		// Each push_type opens its own screen and passes on the BookingRef; mij sets AlertStatus
		// to new, and an untyped push shows its alert text.
		Intent offer = push("new_booking", "TM1001", "New booking");
		assertEquals(BookingShortcut.class.getName(), offer.getComponent().getClassName());
		assertEquals("TM1001", offer.getStringExtra("BookingRef"));
		Intent cancelled = push("cancelled_booking", "TM4001", "Booking cancelled");
		assertEquals(TaxiNotification.class.getName(), cancelled.getComponent().getClassName());
		assertEquals("TM4001", cancelled.getStringExtra("BookingRef"));
		Intent mij = push("mij", null, "Taxis needed");
		assertEquals(MIJAlert.class.getName(), mij.getComponent().getClassName());
		assertEquals("new", mij.getStringExtra("AlertStatus"));
		Intent other = push(null, null, "Office closed on Friday");
		assertEquals(OtherMessage.class.getName(), other.getComponent().getClassName());
		Activity msg = Robolectric.buildActivity(OtherMessage.class, other).setup().get();
		assertTrue(texts(msg).contains("Office closed on Friday"));
	}
}
