/*
 * Before each test, subclasses get one Backend shared for the whole run, pointed to by the app's
 * saved server settings and installed as proxy, plus the runtime permissions granted. Tests then
 * drive asynchronous work with waitFor, which alternates main-looper idling with short sleeps, and
 * read the latest alert text with dialogMessage.
 */
package com.zenbetro.cloud.social;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import com.zenbetro.backend.Backend;
import com.zenbetro.facecapture.AppConfig;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/** Runs the backend stand-in in-process and points the app's server settings at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestBase {
	/**
	 * Static, so it is created once and shared by every test; whatever a test adds to it remains
	 * for later tests.
	 */
	protected static Backend backend;

	@Before
	public void pointAppAtBackend() throws Exception {
		if (backend == null) {
			// Created with port 0; the port actually in use is read back through port().
			backend = new Backend(0);
		}
		useServer("127.0.0.1", backend.port());
		backend.useAsProxy();
		// the user has granted what the app asks for at start
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.CAMERA);
	}

	protected void useServer(String host, int port) {
		Context c = RuntimeEnvironment.getApplication();
		c.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
				.putString("serverHost", host).putString("serverPort", String.valueOf(port)).commit();
		// Re-initialising after the commit makes AppConfig pick up the new address, which tests
		// rely on to switch servers in the middle of a test.
		AppConfig.initialize(c);
	}

	/** Lets the main looper run until the condition holds (10 s at most). */
	protected static void waitFor(BooleanSupplier condition) {
		// Deadline 10 s from now. Once it passes, the assertion fails the test.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Runs the tasks posted to the main thread; the sleep gives background work time to
			// post its results.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// A final idle also runs tasks posted by the step that made the condition true. waitFor(()
		// -> true) therefore just idles once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no alert dialog has been shown yet; otherwise the text of the most
		// recent one, which may come from an earlier step.
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}
}
