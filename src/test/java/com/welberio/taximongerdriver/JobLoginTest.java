/*
 * Covers the start of the app: the Welcome splash timing, the NewLogin screen reached through
 * RunUpdate for a given device IMEI, what a login saves, the messages for failed logins and an
 * unreachable server, the GPS warning and the forgot-password screen. loginOn() sets the IMEI on
 * the TelephonyManager shadow before building RunUpdate, so RunUpdate reads that value when it
 * opens NewLogin. submit() fills the form and returns the next new toast. The tests then check the
 * DrvKeyPref and My_Prefs preferences and the drivers' entries on the test server.
 */
package com.welberio.taximongerdriver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Welcome splash, login and its outcomes, forgot password. */
public class JobLoginTest extends AppTestBase {
	/**
	 * The device IMEI used where the login form is expected; after a form login the server stores
	 * it on that driver.
	 */
	static final String NEW_IMEI = "359999000000001";

	/** The device's IMEI as RunUpdate reads it; NewLogin as RunUpdate opens it. */
	NewLogin loginOn(String imei) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
		return open(Robolectric.buildActivity(RunUpdate.class).setup().get(), NewLogin.class);
	}

	JSONObject driver(int i) throws Exception {
		return server.data().getJSONArray("drivers").getJSONObject(i);
	}

	String submit(NewLogin login, String user, String pswd) {
		// Counting toasts before the click lets the wait see a new toast even when its text
		// matches the previous one.
		int toasts = ShadowToast.shownToastCount();
		((EditText) login.findViewById(R.id.txtEmail)).setText(user);
		((EditText) login.findViewById(R.id.txtPsswd)).setText(pswd);
		login.findViewById(R.id.btnLogin).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		return ShadowToast.getTextOfLatestToast();
	}

	SharedPreferences prefs() {
		return app.getSharedPreferences("My_Prefs", 0);
	}

	@Test
	public void welcomeOpensLoginWithoutKeyAndMenuWithKeyAfterThreeSeconds() {
		// Three seconds is the boundary: at 2900 ms nothing has started, and 100 ms later the next
		// screen opens, NewLogin when drv_key is null and DriverMenu when it is set.
		for (String key : new String[] { null, KEY }) {
			app.getSharedPreferences("DrvKeyPref", 0).edit().putString("drv_key", key).commit();
			Welcome w = Robolectric.buildActivity(Welcome.class).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
			assertNull(started(w));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			assertEquals((key == null ? NewLogin.class : DriverMenu.class).getName(), started(w).getComponent().getClassName());
			assertTrue(w.isFinishing());
		}
		// A splash that is backed out of and destroyed opens nothing, even after a full 3000 ms of
		// looper time.
		ActivityController<Welcome> left = Robolectric.buildActivity(Welcome.class).setup();
		left.get().onBackPressed();
		left.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertNull("a splash left early opens nothing", started(left.get()));
	}

	@Test
	public void loginSurvivesRecreationAndSaysWhenTheServerIsDown() {
		ActivityController<NewLogin> c = Robolectric.buildActivity(NewLogin.class,
				new Intent().putExtra("IMEIStatus", false).putExtra("IMEINo", NEW_IMEI)).setup();
		// The form must still work after recreation; with the server stopped, a submit toasts the
		// no-server message.
		c.recreate();
		server.stop();
		assertEquals(app.getString(R.string.msgNoServer), submit(c.get(), "ahmad", "ahmad123"));
	}

	@Test
	public void registeredDeviceLogsInByImeiAndStoresTheDriver() {
		// With the registered IMEI, NewLogin finishes without any form input and opens the menu,
		// storing the key in DrvKeyPref, taxi_type and aa_lane in My_Prefs, and the key on the
		// application.
		NewLogin login = loginOn(IMEI);
		waitFor(login::isFinishing);
		open(login, DriverMenu.class);
		assertEquals(login.getString(R.string.msgLoginSuccess), ShadowToast.getTextOfLatestToast());
		assertEquals(KEY, app.getSharedPreferences("DrvKeyPref", 0).getString("drv_key", null));
		assertEquals(1, prefs().getInt("taxi_type", 0));
		assertEquals(1, prefs().getInt("aa_lane", 0));
		assertEquals(KEY, app.getTaxiDriverKey());
	}

	@Test
	public void emailLoginStoresCredentialsThatLaterLogInSilently() throws Exception {
		// Blanking the driver's imei lets NEW_IMEI reach the form; an email login then stores
		// username and pswd and binds NEW_IMEI on the server.
		driver(1).put("imei", "");
		NewLogin login = loginOn(NEW_IMEI);
		assertEquals(login.getString(R.string.msgLoginSuccess), submit(login, "siti@example.com", "siti123"));
		open(login, DriverMenu.class);
		assertEquals("KEY-SITI-0002", app.getSharedPreferences("DrvKeyPref", 0).getString("drv_key", null));
		assertEquals(0, prefs().getInt("aa_lane", -1));
		assertEquals("siti@example.com", prefs().getString("username", null));
		assertEquals("siti123", prefs().getString("pswd", null));
		assertEquals(NEW_IMEI, driver(1).getString("imei"));

		// After the imei is blanked and logged_in is cleared, the next start logs in with the
		// stored credentials without a submit, setting logged_in and the IMEI again.
		driver(1).put("imei", "").put("logged_in", false);
		NewLogin again = loginOn(NEW_IMEI);
		waitFor(again::isFinishing);
		open(again, DriverMenu.class);
		assertTrue(driver(1).getBoolean("logged_in"));
		assertEquals(NEW_IMEI, driver(1).getString("imei"));
	}

	@Test
	public void failedLoginsShowTheirMessageAndStayOnLogin() throws Exception {
		driver(2).put("imei", "");
		NewLogin login = loginOn(NEW_IMEI);
		// Each driver gives its own failure, and the screen stays with nothing started.
		assertEquals(login.getString(R.string.msgLoginAuthError), submit(login, "ahmad", "wrong"));
		assertEquals(login.getString(R.string.msgLoginNotActivated), submit(login, "limwei", "lim123"));
		assertEquals(login.getString(R.string.msgLoginIMEINotMatch), submit(login, "siti", "siti123"));
		assertEquals(login.getString(R.string.msgLoginSuspended), submit(login, "rajesh", "rajesh123"));
		assertNull(started(login));

		// Driver 2, once given a matching IMEI, fails on start as suspended: the four form toasts
		// plus this one make five, and no key is saved.
		driver(2).put("imei", "356938035643825");
		NewLogin suspended = loginOn("356938035643825");
		waitFor(() -> ShadowToast.shownToastCount() == 5);
		assertEquals(login.getString(R.string.msgLoginSuspended), ShadowToast.getTextOfLatestToast());
		assertNull(started(suspended));
		assertNull(app.getSharedPreferences("DrvKeyPref", 0).getString("drv_key", null));
	}

	@Test
	public void loginWarnsWhenGpsIsOff() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS off with the network provider on is enough for the login screen to show the
		// turn-on-GPS warning.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		loginOn(NEW_IMEI);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(warning);
		assertTrue(shadowOf(warning).getMessage().toString().contains("turn on your gps"));
	}

	@Test
	public void forgotPasswordFromLoginSendsOrSaysUnknown() {
		NewLogin login = loginOn(NEW_IMEI);
		login.findViewById(R.id.txtForgot).performClick();
		ForgotPassword forgot = open(login, ForgotPassword.class);
		TextView result = forgot.findViewById(R.id.tvForgotResult);
		String[] emails = { "ahmad@example.com", "nobody@example.com" };
		int[] msgs = { R.string.msgForgotSent, R.string.msgForgotUnknown };
		for (int i = 0; i < 2; i++) {
			// The result field is cleared before each send so that the wait sees the new answer: a
			// known email gets msgForgotSent and an unknown one msgForgotUnknown.
			result.setText("");
			((EditText) forgot.findViewById(R.id.txtForgotEmail)).setText(emails[i]);
			forgot.findViewById(R.id.btnForgotSend).performClick();
			waitFor(() -> result.getText().length() > 0);
			assertEquals(forgot.getString(msgs[i]), result.getText().toString());
		}
	}
}
