/*
 * Robolectric tests of the web shell: the main screen showing the server's home page, its menu,
 * the in-app browser screen and the server settings screen. load() fetches the URL last given to a
 * WebView over real HTTP, with any extra headers it was given, and then calls the view's client as
 * a finished page. Each test builds its screen, moves the main looper clock with later() where
 * timing matters, and checks WebView URLs, window flags, dialogs and results. back() sends a full
 * back key press so that history handling can be tested.
 */
package com.zenbetro.cloud.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.sellario.b2c.vbasket.VBaskMainActivity;
import com.sellario.b2c.vbasket.WebViewActivity;
import com.sellario.cloud.activity.AppConfigActivity;
import com.zenbetro.facecapture.AppConfig;
import com.zenbetro.facecapture.SysConfigDao;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

/**
 * Tests run against the backend's server address held in AppConfig.serverUrl.
 */
public class WebShellTest extends BackendTestBase {

	/** What the browser engine does with the page the WebView was asked for: fetch it, then report it loaded. */
	private static String load(WebView web) throws Exception {
		String url = shadowOf(web).getLastLoadedUrl();
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
		if (headers != null) {
			// Sends the same extra headers the WebView was given, such as the AccessToken.
			headers.forEach(c::setRequestProperty);
		}
		// The URL is the assertion message, so a failed fetch names the page.
		assertEquals(url, 200, c.getResponseCode());
		String html;
		try (InputStream in = c.getInputStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Reports the page as finished to the screen's own client, which is what closes the
		// loading dialog.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		return html;
	}

	private static void back(Activity a) {
		// Both down and up are sent, so the screen sees a full back press whichever of the two
		// events it handles.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static void later(long ms) {
		// Advances the main looper clock by ms, running every task due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void homePageShowsAfterStartPicture() throws Exception {
		VBaskMainActivity a = Robolectric.buildActivity(VBaskMainActivity.class).setup().get();
		WebView web = a.findViewById(R.id.webView);
		assertEquals(AppConfig.serverUrl + "/index.html", shadowOf(web).getLastLoadedUrl());
		View page = (View) web.getParent();
		// The page starts transparent while the window is full screen for the start picture.
		assertEquals(0f, page.getAlpha(), 0f);
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// After 500 ms, the loading dialog is showing.
		later(500);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		assertTrue(load(web).contains("社保认证网上服务"));
		assertFalse(loading.isShowing());
		// 1500 ms after the page finished, the page is opaque and full screen has been cleared.
		later(1500);
		assertEquals(1f, page.getAlpha(), 0f);
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0);

		// a link followed in the page: back steps back to the home page, then leaves
		shadowOf(web).pushEntryToHistory(AppConfig.serverUrl + "/index.html");
		// Two history entries make back land on the home page first.
		shadowOf(web).pushEntryToHistory(AppConfig.serverUrl + "/about.html");
		back(a);
		assertEquals(AppConfig.serverUrl + "/index.html", web.getUrl());
		assertFalse(a.isFinishing());
		back(a);
		assertTrue(a.isFinishing());
	}

	@Test
	public void startPictureFromSettingsIsShown() {
		// The start picture address is read from the saved settings when the main screen starts.
		new SysConfigDao(RuntimeEnvironment.getApplication()).saveConfig("启动画面图片", "start_pic",
				AppConfig.serverUrl + "/startpic.png", 0);
		VBaskMainActivity a = Robolectric.buildActivity(VBaskMainActivity.class).setup().get();
		waitFor(() -> a.getWindow().getDecorView().getBackground() instanceof BitmapDrawable);
		// The background is the bitmap fetched from the server, 90 pixels wide.
		assertEquals(90, ((BitmapDrawable) a.getWindow().getDecorView().getBackground()).getBitmap().getWidth());
	}

	@Test
	public void menuOpensSettingsAboutAndExit() throws Exception {
		VBaskMainActivity a = Robolectric.buildActivity(VBaskMainActivity.class).setup().get();
		WebView web = a.findViewById(R.id.webView);
		RoboMenu menu = new RoboMenu(a);
		// The menu has three items, with ids 2, 3 and 4 for settings, about and exit.
		a.onPrepareOptionsMenu(menu);
		assertEquals(3, menu.size());
		assertEquals("系统设置", menu.findItem(2).getTitle());

		// settings: after saving, the home page comes from the new server
		a.onOptionsItemSelected(menu.findItem(2));
		// Settings is started for a result with request code 10.
		ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(10, settings.requestCode);
		AppConfigActivity s = Robolectric.buildActivity(AppConfigActivity.class, settings.intent).setup().get();
		((EditText) s.findViewById(R.id.serverHost)).setText("localhost");
		s.findViewById(R.id.selectButton).performClick();
		// Hands the settings result back to the main screen, as the system would.
		shadowOf(a).receiveResult(settings.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		assertEquals("http://localhost:" + backend.port() + "/index.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(load(web).contains("社保认证网上服务"));

		a.onOptionsItemSelected(menu.findItem(3));
		Intent about = shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), about.getComponent().getClassName());
		// The about page opens in the browser screen with back=close added.
		assertEquals("http://localhost:" + backend.port() + "/about.html?back=close", about.getStringExtra("url"));
		// an about address configured in full, over https, opens as it is
		Field aboutUrl = VBaskMainActivity.class.getDeclaredField("aboutUrl");
		aboutUrl.setAccessible(true);
		// The private field is set through reflection; its query is replaced by back=close.
		aboutUrl.set(a, "https://www.example.com/about.html?openwindow=true");
		a.onOptionsItemSelected(menu.findItem(3));
		assertEquals("https://www.example.com/about.html?back=close", shadowOf(a).getNextStartedActivity().getStringExtra("url"));

		a.onOptionsItemSelected(menu.findItem(4));
		assertEquals("确定要退出系统吗？", dialogMessage());
		assertFalse(a.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the posted work that finishes the screen after the confirmation.
		later(0);
		assertTrue(a.isFinishing());
	}

	@Test
	public void webViewActivityOpensPageAndStepsBack() throws Exception {
		AppConfig.ticket = "token-1";
		Intent open = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
				.putExtra("url", "/index.html").putExtra("putSession", true);
		WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
		WebView web = w.findViewById(R.id.webView);
		assertEquals(AppConfig.serverUrl + "/index.html", shadowOf(web).getLastLoadedUrl());
		assertEquals("token-1", shadowOf(web).getLastAdditionalHttpHeaders().get("AccessToken"));
		assertTrue(load(web).contains("关于我们"));
		shadowOf(web).pushEntryToHistory(AppConfig.serverUrl + "/index.html");
		shadowOf(web).pushEntryToHistory(AppConfig.serverUrl + "/about.html");
		back(w);
		assertEquals(AppConfig.serverUrl + "/index.html", web.getUrl());
		assertFalse(w.isFinishing());
		back(w);
		assertTrue(w.isFinishing());

		// a window opened with back=close closes on back, whatever lies behind it
		open.putExtra("url", AppConfig.serverUrl + "/about.html?back=close");
		w = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
		web = w.findViewById(R.id.webView);
		shadowOf(web).pushEntryToHistory(AppConfig.serverUrl + "/index.html");
		shadowOf(web).pushEntryToHistory(AppConfig.serverUrl + "/about.html?back=close");
		back(w);
		// One back press finishes the screen even though history has an entry to go back to.
		assertTrue(w.isFinishing());
	}

	@Test
	public void serverSettingsChooseNetworkAndSave() {
		AppConfigActivity s = Robolectric.buildActivity(AppConfigActivity.class).setup().get();
		assertEquals("当前版本:" + AppConfig.appVersionName, ((TextView) s.findViewById(R.id.versionText)).getText().toString());
		// The port field shows the backend's current port.
		assertEquals(String.valueOf(backend.port()), ((EditText) s.findViewById(R.id.serverPort)).getText().toString());
		View apn = s.findViewById(R.id.apnButton);
		View ipSec = s.findViewById(R.id.ipSecButton);
		// The first tap on a network type selects it and shows its badge; a second tap opens the
		// system panel.
		apn.performClick();
		assertEquals("再次点击打开APN", ShadowToast.getTextOfLatestToast());
		assertEquals("已选择", badge(apn).getText().toString());
		assertTrue(badge(apn).isShown());
		assertEquals(1, AppConfig.selectedNetworkType);
		assertNull(shadowOf(s).getNextStartedActivityForResult());
		apn.performClick();
		ShadowActivity.IntentForResult panel = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_APN_SETTINGS, panel.intent.getAction());
		// The APN panel uses request code 110 and the IPsec panel 111.
		assertEquals(110, panel.requestCode);
		ipSec.performClick();
		assertFalse(badge(apn).isShown());
		assertTrue(badge(ipSec).isShown());
		assertEquals(2, AppConfig.selectedNetworkType);
		ipSec.performClick();
		panel = shadowOf(s).getNextStartedActivityForResult();
		assertEquals("android.net.vpn.SETTINGS", panel.intent.getAction());
		assertEquals(111, panel.requestCode);

		((EditText) s.findViewById(R.id.serverHost)).setText("");
		s.findViewById(R.id.selectButton).performClick();
		// An empty host is refused with a dialog, and the screen stays open.
		assertEquals("服务器地址不正确", dialogMessage());
		assertFalse(s.isFinishing());
		((EditText) s.findViewById(R.id.serverHost)).setText("127.0.0.1");
		((EditText) s.findViewById(R.id.serverPort)).setText("");
		s.findViewById(R.id.selectButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		// With the port left empty, the saved server URL uses port 80.
		assertEquals("http://127.0.0.1:80", AppConfig.serverUrl);
		// Reloads the settings from storage, so the port and network type below are the saved
		// values.
		AppConfig.initialize(s);
		assertEquals("80", AppConfig.serverPort);
		assertEquals(2, AppConfig.selectedNetworkType);
	}

	private static TextView badge(View button) {
		// The badge is the second child of the button's parent.
		return (TextView) ((ViewGroup) button.getParent()).getChildAt(1);
	}
}
