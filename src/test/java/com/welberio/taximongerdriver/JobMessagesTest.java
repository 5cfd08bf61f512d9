/*
 * Sends a push broadcast through IntentReceiver into the OtherMessage screen and checks that its
 * texts come back after a recreate and that the close button finishes it. It then opens three
 * screens directly, which nothing in the app starts, and checks that none finishes on start.
 */
package com.welberio.taximongerdriver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Other message; the plain screens nothing starts. */
public class JobMessagesTest extends AppTestBase {
	@Test
	public void otherMessageShowsTheTextAndCloses() {
		new IntentReceiver().onReceive(app, new Intent(PushManager.ACTION_PUSH_RECEIVED)
				.putExtra(PushManager.EXTRA_ALERT, "Office closed on Friday"));
		ActivityController<OtherMessage> c = Robolectric.buildActivity(OtherMessage.class, shadowOf(app).getNextStartedActivity()).setup();
		assertEquals("Taxi Driver | Office closed on Friday | Close", texts(c.get()));
		// recreate() rebuilds the activity from its saved state, and the rebuilt screen must show
		// the same title, message and button texts.
		OtherMessage m = c.recreate().get();
		assertEquals("Taxi Driver | Office closed on Friday | Close", texts(m));
		m.findViewById(R.id.btnMsgClose).performClick();
		assertTrue(m.isFinishing());
	}

	@Test
	public void plainScreensOpen() {
		for (Class<? extends Activity> c : java.util.List.of(TakeBooking.class, NewMapTest.class, drvreg.class)) {
			Activity a = Robolectric.buildActivity(c).setup().get();
			assertFalse(c.getSimpleName(), a.isFinishing());
		}
	}
}
