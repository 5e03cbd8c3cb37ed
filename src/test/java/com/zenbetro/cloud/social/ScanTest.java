/*
 * Robolectric tests of the barcode capture screen, the screen each result is routed to, and the
 * EAN product lookup page. DeviceCamera shadows Camera to keep the camera the capture screen
 * opened. scan() then renders a barcode with ZXing at that camera's preview size and feeds it as
 * one NV21 preview frame. After the screen finishes, scan() returns whatever the application
 * started next. The media player and vibrator shadows record the beep and the vibration. shown()
 * turns the product page's WebView data back into text so its content can be checked.
 */
package com.zenbetro.cloud.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.sellario.b2c.vbasket.WebViewActivity;
import com.sellario.cloud.activity.CodeScanActivity;
import com.sellario.cloud.activity.CodeScanResultActivity;
import com.sellario.cloud.activity.EanScanResultActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Barcode scan from the camera's preview frames, the result's routing, the EAN lookup. */
@Config(shadows = ScanTest.DeviceCamera.class)
public class ScanTest extends BackendTestBase {

	/** The device camera: Robolectric's, remembering the camera opened. */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * Set on each open(); scan() reads it right after surfaceCreated, so the capture screen
		 * must have opened the camera by then.
		 */
		static Camera opened;

		@Implementation
		protected static Camera open() {
			// Delegates to Robolectric's own camera and only remembers the result.
			opened = ShadowCamera.open();
			return opened;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void device() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		// Registers one camera at index 0 with a 90-degree sensor orientation before any capture
		// screen asks for camera info.
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		// Gives every data source empty media info so the shadow player accepts it, and records
		// each created player so the beep can be checked.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	/** Opens the capture screen, holds the barcode before the camera and returns the screen opened for the result. */
	private Intent scan(Intent start, BarcodeFormat format, String contents) throws Exception {
		ActivityController<CodeScanActivity> c = Robolectric.buildActivity(CodeScanActivity.class, start).setup();
		// Robolectric's SurfaceView has a fake holder; calling its callbacks by hand stands in for
		// the surface becoming ready, which is when the capture screen opens the camera.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) c.get().findViewById(R.id.preview_view))
				.getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceCreated(holder);
		}
		Camera.Size size = DeviceCamera.opened.getParameters().getPreviewSize();
		// Encodes the barcode at the full preview size so the frame holds only the code and its
		// white margin.
		BitMatrix code = new MultiFormatWriter().encode(contents, format, size.width, size.height);
		// NV21 holds width×height luminance bytes followed by half as many chroma bytes; a 640×480
		// preview needs 307200 + 153600 = 460800 bytes.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		for (int i = 0; i < nv21.length; i++) {
			// Luminance pixels are black (0) where the matrix is set and white (0xFF) elsewhere,
			// and every chroma byte is 0xFF. Index i maps to x = i % width, y = i / width, so with
			// width 640, i = 1281 is x 1, y 2.
			nv21[i] = (byte) (i >= size.width * size.height || !code.get(i % size.width, i / size.width) ? 0xFF : 0);
		}
		shadowOf(DeviceCamera.opened).invokePreviewCallback(nv21);
		waitFor(() -> c.get().isFinishing());
		// Ends the capture screen's lifecycle before the next scan in the same test builds a new
		// one.
		c.pause().stop().destroy();
		// Null when the capture screen finished without starting anything, as in the web-page
		// request case.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void scanBeepsAndShowsText() throws Exception {
		Intent result = scan(new Intent(), BarcodeFormat.QR_CODE, "SB-460100-0001");
		// The first player created is the scan beep, and it has been started.
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertEquals(200, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertEquals(CodeScanResultActivity.class.getName(), result.getComponent().getClassName());
		CodeScanResultActivity a = Robolectric.buildActivity(CodeScanResultActivity.class, result).setup().get();
		assertEquals("SB-460100-0001", ((TextView) a.findViewById(R.id.textResult)).getText().toString());
	}

	@Test
	public void scanResultRouting() throws Exception {
		Intent result = scan(new Intent(), BarcodeFormat.EAN_13, "6901234567892");
		// An EAN-13 result goes to the product lookup screen with the digits in the "code" extra.
		assertEquals(EanScanResultActivity.class.getName(), result.getComponent().getClassName());
		assertEquals("6901234567892", result.getStringExtra("code"));

		result = scan(new Intent(), BarcodeFormat.QR_CODE, "http://news.example/card.html");
		// A QR code holding an http address opens it in the in-app browser.
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, result).setup().get();
		assertEquals("http://news.example/card.html", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());

		// a scan a web page asked for ends the capture screen and opens no result screen
		assertNull(scan(new Intent().putExtra("jsApi", true), BarcodeFormat.EAN_8, "69000010"));
	}

	private EanScanResultActivity lookUp(String code) {
		// Builds the lookup screen directly with the code, skipping the camera.
		return Robolectric.buildActivity(EanScanResultActivity.class, new Intent().putExtra("code", code)).setup().get();
	}

	/** The page the WebView makes of the data it was given: base64 decoded, else a URL's text cut at '#' and %-decoded. */
	private static String shown(EanScanResultActivity a) {
		TextView title = a.findViewById(R.id.titleText);
		// Waits for the result title, which is set once the lookup has been handled.
		waitFor(() -> "条码扫描结果".equals(title.getText().toString()));
		ShadowWebView.LoadData d = shadowOf((WebView) a.findViewById(R.id.webView1)).getLastLoadData();
		// Data sent without base64 is decoded only up to the first '#'.
		return "base64".equals(d.encoding) ? new String(Base64.decode(d.data, Base64.DEFAULT), StandardCharsets.UTF_8)
				: Uri.decode(d.data.split("#")[0]);
	}

	@Test
	public void eanLookupShowsProductOrNotFound() {
		String page = shown(lookUp("6901234567892"));
		assertTrue(page, page.contains("海口椰香食品有限公司") && page.contains("3.50") && page.contains("海南省海口市"));

		// For an unknown code, the page shows only the code itself, along with a not-found toast.
		assertEquals("6900000000007", shown(lookUp("6900000000007")));
		assertEquals("没有找到相关信息", ShadowToast.getTextOfLatestToast());

		// quotes become entities with a '#', and a '%' stays as it is
		JsonObject p = backend.data.getAsJsonObject("products").getAsJsonObject("6901234567892").deepCopy();
		p.addProperty("fac_name", "O'Neil \"椰香\" 100%食品");
		backend.data.getAsJsonObject("products").add("6901234567885", p);
		page = shown(lookUp("6901234567885"));
		assertTrue(page, page.contains("O&#39;Neil &quot;椰香&quot; 100%食品") && page.contains("已注册"));
	}
}
