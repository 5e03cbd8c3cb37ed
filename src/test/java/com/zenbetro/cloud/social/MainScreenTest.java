/*
 * Tests MainActivity: the four tabs and their pages, the buttons on the home page, changing the
 * password, linking a staff account, and the settings rows for the agreement, the version check
 * and logout. startMain adds a fresh user with password 123456 to the backend, saves it as the
 * current user, builds the activity and waits until AppConfig.ticket is a token the backend
 * issued. It keeps the controller in main so a test can drive the lifecycle later. The helpers
 * read the page shown in mainLayout, what a WebView loaded, and the settings list as topic=value
 * strings. Screens started for a result are built separately from their intents, and their results
 * are fed back with receiveResult. The input and toast helpers come from RegisterTest.
 */
package com.zenbetro.cloud.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.zenbetro.cloud.social.RegisterTest.toastAfterClick;
import static com.zenbetro.cloud.social.RegisterTest.type;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sellario.cloud.base.IconBadgeTabItem;
import com.sellario.cloud.model.IDCard;
import com.zenbetro.facecapture.AppConfig;
import com.zenbetro.facecapture.StringUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** The main screen's tabs, home buttons, help, about and the settings menu. */
public class MainScreenTest extends BackendTestBase {
	private ActivityController<MainActivity> main;

	/** A user logged in with password 123456; the main screen opens and gets its token. */
	private Activity startMain() {
		// The user gets a number from RegisterTest.newNumber, and the stored password is the
		// md5Hex of 123456, the password later typed as the old one.
		String phone = RegisterTest.newNumber();
		JsonObject user = new JsonObject();
		user.addProperty("PhoneNumber", phone);
		user.addProperty("Password", StringUtils.md5Hex("123456"));
		backend.data.getAsJsonArray("users").add(user);
		AppConfig.currentUserMobile = phone;
		// The user is saved to preferences as well as set on AppConfig before MainActivity is
		// built.
		AppConfig.saveSettings(RuntimeEnvironment.getApplication());
		main = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> backend.tokens.contains(AppConfig.ticket));
		return main.get();
	}

	static int closedPort() throws java.io.IOException {
		// The port is bound and closed again, so it points at nothing that answers.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static View shownPage(Activity a) {
		// The tab pages are put into mainLayout, and the one on screen is its first child.
		return ((ViewGroup) a.findViewById(R.id.mainLayout)).getChildAt(0);
	}

	private static String loaded(View page) {
		// Idling the main looper lets pending WebView loads run before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		WebView web = page.findViewById(R.id.tvAbout);
		// A page loaded by URL reports that URL; otherwise the data passed to loadDataWithBaseURL
		// is returned.
		return shadowOf(web).getLastLoadedUrl() != null ? shadowOf(web).getLastLoadedUrl() : shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	/** The settings menu as "topic=value" rows (spacer rows left out). */
	private static List<String> settingsRows(Activity a) {
		ListView list = a.findViewById(R.id.listView);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Spacer rows have no tvTopic view and are skipped.
			if (row.findViewById(R.id.tvTopic) != null) {
				rows.add(((TextView) row.findViewById(R.id.tvTopic)).getText() + "=" + ((TextView) row.findViewById(R.id.tvValue)).getText());
			}
		}
		return rows;
	}

	private static void clickRow(Activity a, String topic) {
		ListView list = a.findViewById(R.id.listView);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView t = row.findViewById(R.id.tvTopic);
			if (t != null && topic.equals(t.getText().toString())) {
				// The position is passed as the row id as well.
				list.performItemClick(row, i, i);
				return;
			}
		}
		// The test fails with the topic it could not find.
		fail(topic);
	}

	@Test
	public void tabsShowTheirPagesAndKeepThem() throws Exception {
		Activity a = startMain();
		ViewGroup toolBar = a.findViewById(R.id.toolBarLayout);
		List<String> topics = new ArrayList<>();
		for (int i = 0; i < toolBar.getChildCount(); i++) {
			topics.add(((IconBadgeTabItem) toolBar.getChildAt(i)).getTopicText());
		}
		assertEquals("[首页, 帮助, 设置, 关于]", topics.toString());
		View home = shownPage(a);
		// The home page is shown first, with its face-identification button.
		assertTrue(home.findViewById(R.id.renlianrenz).isShown());

		// The tab buttons are checked by what they show: historyButton brings up help.html and
		// sbButton the about text with the version.
		a.findViewById(R.id.historyButton).performClick();
		assertEquals("file:////android_asset/html/help.html", loaded(shownPage(a)));
		a.findViewById(R.id.sbButton).performClick();
		String about = loaded(shownPage(a));
		assertTrue(about, about.contains("社保认证") && about.contains("当前版本:1.0") && about.contains(a.getString(R.string.aboutText)));
		a.findViewById(R.id.myButton).performClick();
		assertTrue(settingsRows(a).contains("当前版本=1.0"));
		a.findViewById(R.id.xinxiButton).performClick();
		// Coming back to the first tab shows the same View instance, so pages are kept, not
		// rebuilt.
		assertSame(home, shownPage(a));

		// coming back to the main screen keeps the app running
		main.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			assertFalse("Exit.Cloud.OA.Action".equals(sent.getAction()));
		}
		assertFalse(a.isFinishing());
	}

	@Test
	public void homeButtonsStartTheirScreensAndResultsReachHome() throws Exception {
		Activity a = startMain();
		a.findViewById(R.id.addButton).performClick();
		assertEquals(AddCardActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.renlianrenz).performClick();
		IntentForResult addCard = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(AddCardActivity.class.getName(), addCard.intent.getComponent().getClassName());
		// Only renlianrenz starts AddCardActivity for a result, with request code 1000. addButton
		// starts it without one.
		assertEquals(1000, addCard.requestCode);
		a.findViewById(R.id.renzhengjilu).performClick();
		assertEquals(HistoryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.xinwendongtai).performClick();
		assertEquals("wt", shadowOf(a).getNextStartedActivity().getStringExtra("cmd"));
		a.findViewById(R.id.banshizhin).performClick();
		Intent help = shadowOf(a).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		assertEquals("rz", help.getStringExtra("cmd"));
		Activity helpPage = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		// The cmd extra ends up as the anchor of the help page, so "rz" loads help.html#rz.
		assertEquals("file:////android_asset/html/help.html#rz", loaded(helpPage.getWindow().getDecorView()));

		// the card entered on AddCardActivity goes on to face capture
		IDCard card = new IDCard();
		// Returning RESULT_OK with an IDCard under "idcard" for request 1000 goes straight on to
		// FaceDetectorActivity with a requestCount of 11.
		shadowOf(a).receiveResult(addCard.intent, Activity.RESULT_OK, new Intent().putExtra("idcard", card));
		Intent capture = shadowOf(a).getNextStartedActivity();
		assertEquals(FaceDetectorActivity.class.getName(), capture.getComponent().getClassName());
		assertEquals(11, capture.getIntExtra("requestCount", 0));
	}

	@Test
	public void changePasswordThenNewOneLogsIn() throws Exception {
		Activity a = startMain();
		String phone = AppConfig.currentUserMobile;
		a.findViewById(R.id.myButton).performClick();
		clickRow(a, "修改密码");
		IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(ModPwdActivity.class.getName(), next.intent.getComponent().getClassName());
		Activity mod = Robolectric.buildActivity(ModPwdActivity.class, next.intent).setup().get();
		View button = mod.findViewById(R.id.modPwdButton);
		// The checks run in order: old password empty, new password empty, new password not 6
		// digits (the 5-character "12345" fails), then a wrong old password, reported by the
		// server in a dialog.
		assertEquals("请输入您的原始密码", toastAfterClick(button));
		type(mod, R.id.oldpwd, "123456");
		assertEquals("请输入您的新密码", toastAfterClick(button));
		type(mod, R.id.newpwd, "12345");
		assertEquals("密码设置请输入6位数字", toastAfterClick(button));
		type(mod, R.id.oldpwd, "654321");
		type(mod, R.id.newpwd, "135790");
		button.performClick();
		waitFor(() -> "原密码输入错误，请您核实 ".equals(dialogMessage()));
		type(mod, R.id.oldpwd, "123456");
		// With the server unreachable, the change ends in a toast and the loading dialog is
		// closed.
		useServer("127.0.0.1", closedPort());
		assertEquals("网络连接不可用", toastAfterClick(button));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		useServer("127.0.0.1", backend.port());
		assertEquals("修改密码成功", toastAfterClick(button));
		assertTrue(mod.isFinishing());
		// After the change only the new password logs in.
		assertTrue(RegisterTest.logsIn(phone, "135790"));
		assertFalse(RegisterTest.logsIn(phone, "123456"));
	}

	@Test
	public void linkStaffAccountShowsUserRow() {
		Activity a = startMain();
		a.findViewById(R.id.myButton).performClick();
		// Before linking, the staff row is first and has an empty value.
		assertEquals("[社管工作人员入口=, 当前版本=1.0, 使用协议=, 修改密码=, 退出登录=]", settingsRows(a).toString());
		clickRow(a, "社管工作人员入口");
		IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
		// The staff entry is started for a result with request code 9001.
		assertEquals(9001, next.requestCode);
		Activity join = Robolectric.buildActivity(JionToUserActivity.class, next.intent).setup().get();
		type(join, R.id.account, "gzry09");
		type(join, R.id.password, "123456");
		join.findViewById(R.id.jiontoButton).performClick();
		// An unknown account and a wrong password each end in their own server dialog.
		waitFor(() -> "当前关联账号不存在。".equals(dialogMessage()));
		type(join, R.id.account, "gzry02");
		type(join, R.id.password, "12345");
		join.findViewById(R.id.jiontoButton).performClick();
		waitFor(() -> "您的密码输入错误，请核实。 ".equals(dialogMessage()));
		type(join, R.id.password, "123456");
		assertEquals("关联成功", toastAfterClick(join.findViewById(R.id.jiontoButton)));
		assertTrue(join.isFinishing());
		// Feeding the linking screen's result code back makes the main screen refresh row 0 with
		// the linked user's name and community. It also saves the account to preferences.
		shadowOf(a).receiveResult(next.intent, shadowOf(join).getResultCode(), null);
		assertEquals("李社管=白沙社区", settingsRows(a).get(0));
		assertEquals("gzry02", RuntimeEnvironment.getApplication()
				.getSharedPreferences("config", Context.MODE_PRIVATE).getString("currentUserAccount", ""));

		// with an access token the server does not know, the user is sent back to log in
		AppConfig.ticket = "stale";
		join = Robolectric.buildActivity(JionToUserActivity.class, next.intent).setup().get();
		type(join, R.id.account, "gzry01");
		type(join, R.id.password, "123456");
		join.findViewById(R.id.jiontoButton).performClick();
		waitFor(() -> "AccessToken过期，请重新登录".equals(dialogMessage()));
	}

	@Test
	public void settingsRowsAgreementUpdateCheckAndLogout() throws Exception {
		Activity a = startMain();
		a.findViewById(R.id.myButton).performClick();
		clickRow(a, "使用协议");
		assertEquals(ReadMeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// the published version is the app's own; with the update service unreachable the user
		// is told why the check failed
		clickRow(a, "当前版本");
		// The first check reaches the update service and finds the same version.
		waitFor(() -> "您已经是最新版本，不需要更新！".equals(dialogMessage()));
		AlertDialog same = ShadowAlertDialog.getLatestAlertDialog();
		// Pointing the JVM's HTTPS proxy at a closed port makes the next check fail to connect.
		System.setProperty("https.proxyPort", String.valueOf(closedPort()));
		clickRow(a, "当前版本");
		// The wait is for a new dialog object, not for a message, so the earlier dialog cannot
		// satisfy it.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != same);
		assertEquals("网络连接不可用", dialogMessage());

		clickRow(a, "退出登录");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出登录吗？", shadowOf(ask).getMessage().toString());
		// Confirming logout finishes the activity and starts LoginActivity through the application
		// context.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The default "x" tells a missing key apart from the empty value logout stores.
		assertEquals("", RuntimeEnvironment.getApplication()
				.getSharedPreferences("config", Context.MODE_PRIVATE).getString("currentUserMobile", "x"));
		// initialize reloads the cleared settings, so the new LoginActivity shows its form and
		// starts nothing.
		AppConfig.initialize(RuntimeEnvironment.getApplication());
		Activity next = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		assertTrue(next.findViewById(R.id.loginButton).isShown());
		assertNull(shadowOf(next).getNextStartedActivity());
	}
}
