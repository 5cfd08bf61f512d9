package com.welberio.taximongerdriver;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 1: the start-up check. */
public class JobStartupTest extends AppTestBase {
	@Test
	public void registeredDeviceGoesToLoginWithItsImeiAndApid() {
		RunUpdate run = Robolectric.buildActivity(RunUpdate.class).setup().get();
		Intent login = started(run);
		assertEquals(NewLogin.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("IMEIStatus", false));
		assertEquals(IMEI, login.getStringExtra("IMEINo"));
		assertEquals(com.urbanairship.push.PushManager.shared().getAPID(), login.getStringExtra("APID"));
		assertNotNull(login.getStringExtra("APID"));
	}
}
