/*
 * Robolectric test of the login screen's update offer. The backend's published version is raised
 * to 2.0; opening the login screen then brings an offer dialog. Declining it closes the dialog; a
 * second login screen's offer is accepted. The package is then downloaded with progress shown,
 * saved under a versioned name and handed to the installer. The seeded version is put back in a
 * finally block.
 */
package com.zenbetro.cloud.social;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The login screen's silent update check offers a newer published version and installs it. */
public class UpdateTest extends BackendTestBase {

	/** Opens the login screen and waits for its update offer (another than the last one). */
	private static AlertDialog offer(Activity[] login) {
		// The dialog before building the screen, so an earlier offer is not mistaken for the new
		// one.
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		// Passed back through the array so the caller can reach the screen that made the offer.
		login[0] = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != last
				&& "有新版本更新".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void newerVersionIsOfferedDownloadedAndHandedToInstaller() throws Exception {
		JsonObject update = backend.data.getAsJsonObject("update");
		String seeded = update.get("appVersion").getAsString();
		update.addProperty("appVersion", "2.0");
		try {
			Activity[] login = new Activity[1];
			AlertDialog offer = offer(login);
			// The offer's message is the backend's update description.
			assertEquals(update.get("appUpdateDescription").getAsString(), dialogMessage());
			offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			// Runs the dismissal posted to the main looper.
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(offer.isShowing());

			offer(login).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
			// the update line under the page went through the file's bytes
			TextView version = login[0].findViewById(R.id.versionText);
			ProgressBar bar = ((ViewGroup) version.getParent().getParent()).findViewById(R.id.progressBar);
			assertTrue(version.isShown());
			assertEquals("正在安装新版本:2.0", version.getText().toString());
			byte[] apk = update.get("package").getAsString().getBytes(StandardCharsets.UTF_8);
			// The bar's maximum and progress both equal the package's byte count, so the whole
			// file was counted.
			assertEquals(apk.length, bar.getMax());
			assertEquals(apk.length, bar.getProgress());
			Intent install = shadowOf(login[0]).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertTrue(install.getData().getPath().endsWith("/update_2.0.apk"));
			// The saved file holds exactly the bytes the backend served.
			assertArrayEquals(apk, Files.readAllBytes(Paths.get(install.getData().getPath())));
		} finally {
			// Restored even when an assertion fails, since the backend data outlives this test.
			update.addProperty("appVersion", seeded);
		}
	}
}
