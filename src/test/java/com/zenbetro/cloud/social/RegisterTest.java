/*
 * Robolectric tests of registration and password reset, run against the test backend. Each test
 * opens its screen through a button on the login screen (fromLogin), fills fields by id, and reads
 * the SMS code the screen asked for straight from the backend's smsCodes map. Toasts and dialog
 * messages are checked after each click. logsIn proves the end state through a real login on a
 * fresh login screen. Phone numbers come from newNumber, so the numbers registered in one run do
 * not clash with each other or with the backend's seeded users.
 */
package com.zenbetro.cloud.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.zenbetro.facecapture.AppConfig;
import com.zenbetro.facecapture.StringUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Registration with SMS code and agreement, password reset. */
public class RegisterTest extends BackendTestBase {
	/**
	 * Static, so the counter runs on across every test in the JVM and two calls in the same
	 * millisecond still differ.
	 */
	private static int numbers;

	/**
	 * Builds an 11-digit number from "137", the current millisecond count mod 10000 and the
	 * counter, each zero-padded to four digits; at ms ending in 2345 with the counter at 7 this
	 * gives "13723450007".
	 */
	static String newNumber() {
		return String.format("137%04d%04d", System.currentTimeMillis() % 10000, numbers++);
	}

	/** Opens the screen the login screen's button leads to. */
	private Activity fromLogin(int button, Class<? extends Activity> expected) {
		// setup() drives the login screen through create, start and resume, so its click handlers
		// are wired before the button is pressed.
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(button).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		// Builds the target screen with the very intent the login screen started, so it sees the
		// same extras.
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String toastAfterClick(View v) {
		// Clearing first keeps an earlier toast from satisfying the wait below.
		ShadowToast.reset();
		v.performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Asks for an SMS code and returns it once the countdown runs. */
	private static String smsCode(Activity a, String phone) {
		Button sms = a.findViewById(R.id.getSmsCodeButton);
		sms.performClick();
		// The button label switching to the countdown text shows that the code request has been
		// handled. Only then is the code present in the backend's map.
		waitFor(() -> "59秒重新获取".equals(sms.getText().toString()));
		assertFalse(sms.isEnabled());
		// Null if the backend stored no code for this phone.
		return backend.smsCodes.get(phone);
	}

	/** Logs in from a fresh login screen; true when the main screen opens. */
	static boolean logsIn(String phone, String password) {
		// Saves an empty remembered mobile before the screen is built, so every call starts from
		// the same stored settings.
		AppConfig.currentUserMobile = "";
		AppConfig.saveSettings(RuntimeEnvironment.getApplication());
		Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The login screen shows a dialog as it opens; typing starts only once that dialog has
		// closed.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		type(a, R.id.loginAccount, phone);
		type(a, R.id.loginPwd, password);
		a.findViewById(R.id.loginButton).performClick();
		// Captured right after the click, so the wait tracks this loading dialog even if a later
		// dialog replaces the latest one.
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> !loading.isShowing());
		Intent next = shadowOf(a).getNextStartedActivity();
		// False both when nothing was started and when a screen other than the main one was
		// started.
		return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
	}

	@Test
	public void registerWithSmsCodeOpensMainAndLogsIn() {
		Activity reg = fromLogin(R.id.regButton, RegActivity.class);
		String phone = newNumber();
		type(reg, R.id.regMobile, phone);
		String code = smsCode(reg, phone);
		// Advances the main looper clock by 60 seconds, past the countdown, so the SMS button is
		// enabled and relabelled again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		Button sms = reg.findViewById(R.id.getSmsCodeButton);
		assertTrue(sms.isEnabled());
		assertEquals("获取短信验证码", sms.getText().toString());

		Button register = reg.findViewById(R.id.regButton);
		// Register stays disabled until the agreement checkbox is ticked.
		assertFalse(register.isEnabled());
		reg.findViewById(R.id.readedCheckBox).performClick();
		assertTrue(register.isEnabled());
		type(reg, R.id.smscode, code);
		type(reg, R.id.loginPassword, "654321");
		type(reg, R.id.regpassword, "654321");
		register.performClick();
		waitFor(reg::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
		// Registering saves the new user's mobile in the "config" preferences under
		// "currentUserMobile".
		assertEquals(phone, RuntimeEnvironment.getApplication()
				.getSharedPreferences("config", Context.MODE_PRIVATE).getString("currentUserMobile", ""));
		assertTrue(logsIn(phone, "654321"));
	}

	@Test
	public void registerRefusesBadInput() throws Exception {
		Activity reg = fromLogin(R.id.regButton, RegActivity.class);
		View register = reg.findViewById(R.id.regButton);
		// The dialog shown while the screen opens; the same dialog still being the latest at the
		// end shows that none of the local input checks opened a new one.
		Dialog tokenLoading = ShadowDialog.getLatestDialog();
		reg.findViewById(R.id.readedCheckBox).performClick();
		// With no mobile typed, both the SMS button and the register button stop at the same
		// message.
		assertEquals("请输入手机号码", toastAfterClick(reg.findViewById(R.id.getSmsCodeButton)));
		assertEquals("请输入手机号码", toastAfterClick(register));
		type(reg, R.id.regMobile, "13800000001");
		assertEquals("请输入短信验证码", toastAfterClick(register));
		type(reg, R.id.smscode, "000000");
		assertEquals("请输入设置的密码", toastAfterClick(register));
		type(reg, R.id.loginPassword, "12345");
		type(reg, R.id.regpassword, "12346");
		// Confirmation differing from the password (12345 against 12346) is caught before the
		// length rule.
		assertEquals("确认密码不正确", toastAfterClick(register));
		type(reg, R.id.regpassword, "12345");
		// Matching but five-digit passwords hit the six-digit rule.
		assertEquals("密码设置请输入6位数字", toastAfterClick(register));
		assertSame(tokenLoading, ShadowDialog.getLatestDialog());

		// a wrong code, then the right code for a number already registered
		String phone = newNumber();
		type(reg, R.id.regMobile, phone);
		String code = smsCode(reg, phone);
		// Picks whichever of 111111 and 222222 differs from the real code, so the code sent is
		// always wrong.
		type(reg, R.id.smscode, code.equals("111111") ? "222222" : "111111");
		type(reg, R.id.loginPassword, "123456");
		type(reg, R.id.regpassword, "123456");
		register.performClick();
		waitFor(() -> "请输入正确的短信验证码".equals(dialogMessage()));
		// Runs out the countdown so the SMS button can be used again for the next number.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		// The test expects this number to be registered in the backend already, which is what
		// draws the duplicate message.
		type(reg, R.id.regMobile, "13800000001");
		type(reg, R.id.smscode, smsCode(reg, "13800000001"));
		register.performClick();
		waitFor(() -> "该手机号已注册".equals(dialogMessage()));
		assertFalse(reg.isFinishing());
		// Points the app at a port nothing listens on, so the request fails with the
		// network-unavailable toast.
		useServer("127.0.0.1", MainScreenTest.closedPort());
		assertEquals("网络连接不可用", toastAfterClick(register));
	}

	@Test
	public void agreementLinkShowsReadme() throws Exception {
		Activity reg = fromLogin(R.id.regButton, RegActivity.class);
		reg.findViewById(R.id.showTextButton).performClick();
		Intent next = shadowOf(reg).getNextStartedActivity();
		assertEquals(ReadMeActivity.class.getName(), next.getComponent().getClassName());
		Activity readme = Robolectric.buildActivity(ReadMeActivity.class, next).setup().get();
		// Runs the posted main-thread work so the WebView has been given its page.
		shadowOf(Looper.getMainLooper()).idle();
		String url = shadowOf((WebView) readme.findViewById(R.id.tvAbout)).getLastLoadedUrl();
		assertEquals("file:////android_asset/html/readme.html", url);
	}

	@Test
	public void resetPasswordBySmsCode() throws Exception {
		String phone = newNumber();
		JsonObject user = new JsonObject();
		user.addProperty("PhoneNumber", phone);
		user.addProperty("Password", StringUtils.md5Hex("123456"));
		// Seeds the account directly in the backend with the MD5 hex of its password, so the reset
		// has an existing user to change.
		backend.data.getAsJsonArray("users").add(user);

		Activity lost = fromLogin(R.id.lostPasswordButton, LostPasswordActivity.class);
		View resetLayout = lost.findViewById(R.id.resetLayout);
		// The reset fields stay hidden until a code has been typed, as the check after typing one
		// confirms.
		assertFalse(resetLayout.isShown());
		// an unknown number gets a code, but no account to reset
		String unknown = newNumber();
		type(lost, R.id.mobile, unknown);
		// A number the backend does not know still receives a code; the refusal only comes when
		// the reset is submitted.
		type(lost, R.id.smscode, smsCode(lost, unknown));
		assertTrue(resetLayout.isShown());
		type(lost, R.id.repassword, "246810");
		lost.findViewById(R.id.regButton).performClick();
		waitFor(() -> "当前账号不存在，请您先进行注册".equals(dialogMessage()));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		type(lost, R.id.mobile, phone);
		String code = smsCode(lost, phone);
		// Same trick as in registration: a code that surely differs from the real one.
		type(lost, R.id.smscode, code.equals("111111") ? "222222" : "111111");
		lost.findViewById(R.id.regButton).performClick();
		waitFor(() -> "请输入正确的短信验证码".equals(dialogMessage()));
		type(lost, R.id.smscode, code);
		// The right code is in place now; only the unreachable server stops the reset.
		useServer("127.0.0.1", MainScreenTest.closedPort());
		assertEquals("网络连接不可用", toastAfterClick(lost.findViewById(R.id.regButton)));
		// Restores the real backend so the same click now succeeds.
		useServer("127.0.0.1", backend.port());
		// Cleared so the success toast checked after finishing is not an older one.
		ShadowToast.reset();
		lost.findViewById(R.id.regButton).performClick();
		waitFor(lost::isFinishing);
		assertEquals("重置密码成功", ShadowToast.getTextOfLatestToast());
		assertTrue(logsIn(phone, "246810"));
		// The old password no longer works once the reset has gone through.
		assertFalse(logsIn(phone, "123456"));
	}
}
