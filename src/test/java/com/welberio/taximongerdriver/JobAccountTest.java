/*
 * Covers the account screen reached from the menu, its history pager and its top-up round trip,
 * all against the ApiServer data. account logs in with a chosen aa_lane, opens DriverAccount
 * through the menu button and waits until the driver's name appears. refs reads the bookref field
 * of each ListView row. The tests compare whole joined screen texts, so any layout or format
 * change on these screens shows up here.
 */
package com.welberio.taximongerdriver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ListView;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.taptwo.android.widget.ViewFlow;

/** My account, History and Top-up. */
public class JobAccountTest extends AppTestBase {

	private DriverAccount account(int aaLane) {
		loggedIn(KEY, 1, aaLane);
		DriverMenu menu = Robolectric.buildActivity(DriverMenu.class).setup().get();
		menu.findViewById(R.id.btnMyAcc).performClick();
		DriverAccount acc = open(menu, DriverAccount.class);
		waitFor(() -> texts(acc).contains("Ahmad Zaki"));
		return acc;
	}

	private static String refs(ListView lv) {
		StringBuilder sb = new StringBuilder();
		// A list without an adapter counts as no rows; each ref is followed by a space, so "TM5001
		// " matches a whole ref.
		for (int i = 0; lv.getAdapter() != null && i < lv.getCount(); i++)
			sb.append(((Map<?, ?>) lv.getItemAtPosition(i)).get("bookref")).append(' ');
		return sb.toString();
	}

	@Test
	public void accountShowsDriverDetailsAndAirAsiaRowOnlyForLaneDrivers() {
		DriverAccount acc = account(1);
		assertEquals("Taxi Driver | Ahmad Zaki | HBA 1234 | 0123456701 | ahmad@example.com | 150.00 | 300.00 | 50 | History | Top up",
				texts(acc));
		acc.findViewById(R.id.buttonHistory).performClick();
		assertEquals(DriverHistory.class.getName(), started(acc).getComponent().getClassName());
		// With aa_lane 0 the 300.00 amount is absent from the same screen.
		acc = account(0);
		assertEquals("Taxi Driver | Ahmad Zaki | HBA 1234 | 0123456701 | ahmad@example.com | 150.00 | 50 | History | Top up",
				texts(acc));
	}

	@Test
	public void historyShowsCurrentAndLastThreeMonthsOnSwipeablePages() throws Exception {
		// Booking index 11 is moved to the present moment so it falls in the current month; the
		// others keep their sample dates.
		JSONObject b = server.data().getJSONArray("bookings").getJSONObject(11); // TM5001, completed
		b.put("pickup_datetime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		DriverAccount acc = account(1);
		acc.findViewById(R.id.buttonHistory).performClick();
		DriverHistory h = open(acc, DriverHistory.class);
		ListView cur = (ListView) h.findViewById(R.id.lvCurrent), prev = (ListView) h.findViewById(R.id.lvPrevMonths);
		// Both lists are filled asynchronously, so the test waits until each has an adapter.
		waitFor(() -> cur.getAdapter() != null && prev.getAdapter() != null);
		assertTrue(refs(cur), refs(cur).contains("TM5001 "));
		assertEquals("TM5002 TM5003 ", refs(prev));
		String page = texts(h);
		assertTrue(page, page.startsWith("Taxi Driver | Current month | ") && page.contains("Brickfields | Sunway Pyramid | completed"));
		// texts skips invisible views, so the absence of TM5002 shows the second page is not on
		// screen yet.
		assertFalse(page, page.contains("TM5002"));

		ViewFlow flow = (ViewFlow) h.findViewById(R.id.viewflow);
		long t = SystemClock.uptimeMillis();
		float y = flow.getHeight() / 2f;
		// A leftward drag from x 400 to x 100 within 20 ms moves the flow to the next page; the
		// looper idle lets it settle.
		flow.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, y, 0));
		flow.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 250, y, 0));
		flow.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, y, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		page = texts(h);
		assertTrue(page, page.startsWith("Taxi Driver | Last three months | TM5002") && !page.contains("Brickfields"));
	}

	@Test
	public void topUpLoadsTheSessionPageLeavesOnSecondBackAndAccountRefreshes() throws Exception {
		DriverAccount acc = account(1);
		acc.findViewById(R.id.buttonTopUp).performClick();
		// peek leaves the intent queued, so open below still finds it; it is kept to hand the
		// result back later.
		Intent topup = shadowOf(acc).peekNextStartedActivityForResult().intent;
		MOLTopUp t = open(acc, MOLTopUp.class);
		WebView web = (WebView) t.findViewById(R.id.webview);
		assertEquals("http://127.0.0.1:18089/topup?session=" + KEY, shadowOf(web).getLastLoadedUrl());
		// The first back press only shows the exit toast and stays; the second one finishes.
		t.onBackPressed();
		assertEquals(app.getString(R.string.msgExitTopup), ShadowToast.getTextOfLatestToast());
		assertFalse(t.isFinishing());
		t.onBackPressed();
		assertTrue(t.isFinishing());

		server.data().getJSONArray("drivers").getJSONObject(0).put("prepaid_balance", 200.0);
		// Feeding the result back makes the account reload, and the server balance of 200.0 shows
		// as 200.00.
		shadowOf(acc).receiveResult(topup, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
		waitFor(() -> texts(acc).contains("| 200.00 |"));

		// With no stored driver key the account still shows the balance, and even a cancelled
		// result reloads it.
		loggedIn(null, 1, 1);
		DriverAccount noKey = Robolectric.buildActivity(DriverAccount.class).setup().get();
		waitFor(() -> texts(noKey).contains("| 200.00 |"));
		server.data().getJSONArray("drivers").getJSONObject(0).put("prepaid_balance", 250.0);
		shadowOf(noKey).receiveResult(topup, Activity.RESULT_CANCELED, null);
		waitFor(() -> texts(noKey).contains("| 250.00 |"));
	}
}
