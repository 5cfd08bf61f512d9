/*
 * Checks what RunUpdate does at start-up against the ApiServer. A registered device goes to
 * NewLogin with its IMEI and APID, and login is held back until an APID exists. An unknown device
 * opens NewLogin without an IMEI login. A higher server version offers an update that downloads
 * and installs, or shows a download error when the server is gone. Any other version, or none,
 * goes straight to login.
 */
package com.welberio.taximongerdriver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.urbanairship.push.PushManager;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The start-up check. */
public class JobStartupTest extends AppTestBase {
	@Test
	public void registeredDeviceGoesToLoginWithItsImeiAndApid() {
		RunUpdate run = Robolectric.buildActivity(RunUpdate.class).setup().get();
		Intent login = started(run);
		assertEquals(NewLogin.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("IMEIStatus", false));
		assertEquals(IMEI, login.getStringExtra("IMEINo"));
		assertEquals(PushManager.shared().getAPID(), login.getStringExtra("APID"));
		assertNotNull(login.getStringExtra("APID"));
	}

	@Test
	public void loginWaitsForTheApid() {
		// Clearing the push preferences removes the stored APID. No login starts until enablePush
		// produces a new one, and the new APID is passed on.
		PushManager.shared().getPreferences().edit().clear().commit();
		RunUpdate run = Robolectric.buildActivity(RunUpdate.class).setup().get();
		assertNull(started(run));
		PushManager.enablePush();
		Intent[] login = new Intent[1];
		waitFor(() -> (login[0] = started(run)) != null);
		assertEquals(NewLogin.class.getName(), login[0].getComponent().getClassName());
		assertEquals(PushManager.shared().getAPID(), login[0].getStringExtra("APID"));
	}

	@Test
	public void unregisteredDeviceOpensLoginWithoutImeiLogin() {
		// The server holds no driver with this device id, so tskCheckIMEI answers imeiflag 0.
		// Login then opens with IMEIStatus false and no IMEI-login dialog.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("359999000000001");
		NewLogin login = open(Robolectric.buildActivity(RunUpdate.class).setup().get(), NewLogin.class);
		assertFalse(login.getIntent().getBooleanExtra("IMEIStatus", true));
		assertEquals("359999000000001", login.getIntent().getStringExtra("IMEINo"));
		assertNull("no IMEI login started", ShadowDialog.getLatestDialog());
	}

	@Test
	public void higherServerVersionOffersUpdateThatDownloadsAndInstalls() throws Exception {
		// version.txt now answers 2, higher than the app's version. An update offer appears and no
		// login is started.
		server.data().put("version", 2);
		RunUpdate run = Robolectric.buildActivity(RunUpdate.class).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertNull("no login while the update is offered", started(run));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(run.getString(R.string.lblUpdateTitle), shadowOf(offer).getTitle());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] install = new Intent[1];
		waitFor(() -> (install[0] = started(run)) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The file saved by the download is the server's driver.apk, whose body begins with "PK".
		assertTrue(new String(Files.readAllBytes(Paths.get(install[0].getData().getPath()))).startsWith("PK"));

		// A second RunUpdate makes a new offer, told apart from the first dialog by identity. The
		// server is stopped before it is accepted, so the download ends in a "Download error"
		// dialog and nothing is installed.
		RunUpdate again = Robolectric.buildActivity(RunUpdate.class).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != offer);
		server.stop();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Download error".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		assertNull("no install after a failed download", started(again));
	}

	@Test
	public void equalLowerOrUnreadableVersionGoesToLogin() throws Exception {
		// The loop runs version 1, then 0, then -1; at -1 the server is stopped, so no version can
		// be read. Every case must still start NewLogin with the IMEI.
		for (int version = 1; version >= -1; version--) {
			if (version >= 0)
				server.data().put("version", version);
			else
				server.stop();
			RunUpdate run = Robolectric.buildActivity(RunUpdate.class).setup().get();
			Intent login = started(run);
			assertNotNull("version " + version, login);
			assertEquals(NewLogin.class.getName(), login.getComponent().getClassName());
			assertEquals(IMEI, login.getStringExtra("IMEINo"));
		}
	}
}
