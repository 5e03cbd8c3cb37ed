/*
 * Exercises LoginActivity against the test backend. It covers the token fetched at start, the jump
 * straight to the main screen for a saved user, a successful login and its saved settings, the
 * error messages, the order of permission requests and a server that cannot be reached. startLogin
 * builds the activity and waits out any dialog shown at start. login types the phone and password,
 * clicks, waits for the loading dialog to close and returns the next started intent, or null when
 * nothing was started.
 */
package com.zenbetro.cloud.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zenbetro.facecapture.AppConfig;
import com.zenbetro.facecapture.LoadingDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

public class LoginTest extends BackendTestBase {

	private Activity startLogin() {
		Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The dialog is captured right after setup and may be null when none was shown. The wait
		// below accepts that case.
		Dialog token = ShadowDialog.getLatestDialog();
		waitFor(() -> token == null || !token.isShowing());
		return a;
	}

	private Intent login(Activity a, String phone, String password) {
		((EditText) a.findViewById(R.id.loginAccount)).setText(phone);
		((EditText) a.findViewById(R.id.loginPwd)).setText(password);
		a.findViewById(R.id.loginButton).performClick();
		// The latest dialog after the click is taken as the loading dialog.
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> !loading.isShowing());
		// getNextStartedActivity consumes the intent, so each call sees only what was started
		// since the last one.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void startShowsLoginFormAndGetsToken() {
		Activity a = startLogin();
		for (int id : new int[] { R.id.loginAccount, R.id.loginPwd, R.id.loginButton, R.id.regButton, R.id.lostPasswordButton }) {
			assertTrue(a.findViewById(id).isShown());
		}
		// The ticket starts empty and is filled in when the token request answers, so the test
		// waits for it before checking it against the backend.
		waitFor(() -> !AppConfig.ticket.isEmpty());
		assertTrue(backend.tokens.contains(AppConfig.ticket));
		// Without a saved user, the login screen stays where it is.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void savedLoginGoesStraightToMain() {
		AppConfig.currentUserMobile = "13800000001";
		// Saving and then calling initialize reloads the settings from preferences, so the
		// activity sees a user who is already logged in.
		AppConfig.saveSettings(RuntimeEnvironment.getApplication());
		AppConfig.initialize(RuntimeEnvironment.getApplication());
		Activity a = startLogin();
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void loginOpensMainAndSavesUser() {
		Activity a = startLogin();
		Intent next = login(a, "13800000002", "123456");
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The account name the backend holds for this phone becomes the current account.
		assertEquals("gzry01", AppConfig.currentUserAccount);
		assertEquals("13800000002", RuntimeEnvironment.getApplication()
				.getSharedPreferences("config", Context.MODE_PRIVATE).getString("currentUserMobile", ""));
	}

	@Test
	public void loginErrorsShowTheirMessages() {
		Activity a = startLogin();
		// A failed login starts nothing. Each failure is reported in a dialog instead.
		assertNull(login(a, "13800000002", "wrong"));
		assertEquals("您的密码输入错误，请核实，或在“忘记密码”中进行修改", dialogMessage());
		assertNull(login(a, "13900000000", "123456"));
		assertEquals("当前账号不存在，请您先进行注册", dialogMessage());
		((EditText) a.findViewById(R.id.loginPwd)).setText("");
		a.findViewById(R.id.loginButton).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("请输入登录密码", ShadowToast.getTextOfLatestToast());
		// After the failed logins, no user has been set.
		assertEquals("", AppConfig.currentUserMobile);
	}

	@Test
	public void deniedPermissionsAreAskedOnceEachInTurn() {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
		Activity a = startLogin();
		List<Integer> asked = new ArrayList<>();
		PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
		// Each request is answered with a denial and the next one is followed. A request identical
		// to the last means nothing new was asked, and the cap of 5 ends the loop if the asking
		// never stops.
		while (r != null && asked.size() < 5) {
			asked.add(r.requestCode);
			a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
			PermissionsRequest next = shadowOf(a).getLastRequestedPermission();
			r = next == r ? null : next;
		}
		// Three denied permissions give three request codes in this order, with none repeated.
		assertEquals("[1, 3, 2]", asked.toString());
	}

	@Test
	public void failureReachesUserWhenServerIsDown() throws Exception {
		int closed;
		// The port is free but closed as soon as it is read, so connecting to it fails.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		useServer("127.0.0.1", closed);
		Activity a = startLogin();
		assertNull(login(a, "13800000002", "123456"));
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("网络连接不可用", ShadowToast.getTextOfLatestToast());
		// The loading dialog is dismissed after the failure.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
