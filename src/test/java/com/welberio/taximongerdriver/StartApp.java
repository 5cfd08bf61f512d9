/*
 * Walks the app from RunUpdate through each screen it starts, building each in turn from the
 * intent the previous one started, and prints every screen's name with its visible texts.
 */
package com.welberio.taximongerdriver;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command: launches RunUpdate as the host does and follows the screens that
 * the app itself starts, printing each with its visible texts.
 */
public class StartApp extends AppTestBase {
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Activity screen = Robolectric.buildActivity(RunUpdate.class).setup().get();
		while (screen != null) {
			final Activity shown = screen;
			final Intent[] next = new Intent[1];
			// Waits up to the 5000 limit for this screen to start another. If nothing starts,
			// next[0] stays null and the walk ends after printing this screen.
			await(() -> (next[0] = started(shown)) != null, 5000);
			System.out.println("== " + shown.getClass().getSimpleName() + ": " + texts(shown));
			screen = next[0] == null ? null : Robolectric.buildActivity(
					(Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName()),
					next[0]).setup().get();
		}
	}
}
