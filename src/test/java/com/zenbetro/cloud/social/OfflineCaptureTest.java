/*
 * Drives the offline face-capture flow under Robolectric, from the entry form through the capture
 * screen to the upload list, where stored cards are searched, uploaded, moved to the failed tab,
 * retaken or deleted. The helpers must run in order: startCapture submits the form, builds the
 * capture screen from the intent the form started, creates its fake preview surface and presses
 * its two start buttons, and only then can frame() feed it preview data. State shared across calls
 * lives in static fields: the camera the shadow last opened, the backend's tokens and records, and
 * the AppConfig ticket and operator number that loggedIn sets.
 */
package com.zenbetro.cloud.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.sellario.cloud.model.OfflineCard;
import com.zenbetro.facecapture.AppConfig;
import com.zenbetro.facecapture.OfflineCardDao;
import com.zenbetro.facecapture.OfflineCardVerifier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Offline entry and capture stored locally, the upload list. */
@Config(shadows = OfflineCaptureTest.DeviceCamera.class)
public class OfflineCaptureTest extends BackendTestBase {

	/** The device camera: Robolectric's, focusing by "auto" only, remembering the camera opened. */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * Overwritten on every open; frame(), startCapture and the tests read it, so they always
		 * address the most recently opened camera.
		 */
		static Camera opened;

		@Implementation
		protected static Camera open(int cameraId) {
			// Robolectric's shadow builds the camera first; only then are its supported focus
			// modes narrowed to "auto" and "macro", which startCapture checks the screen chose
			// from.
			opened = ShadowCamera.open(cameraId);
			shadowOf(opened.getParameters()).setSupportedFocusModes("auto", "macro");
			return opened;
		}
	}

	/**
	 * Before each test a back-facing camera rotated 90 degrees is registered at index 0, since
	 * ShadowCamera holds no camera info until one is added.
	 */
	@Before
	public void backCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
	}

	/** Fills the offline form and presses start; the toast it shows, if any. */
	private static String submit(Activity entry, String name, String number) {
		// Resetting first makes the return value null when this submission shows no toast, rather
		// than a toast left from an earlier call; the valid entry in the first test depends on
		// that null.
		ShadowToast.reset();
		((EditText) entry.findViewById(R.id.cardname)).setText(name);
		((EditText) entry.findViewById(R.id.cardnum)).setText(number);
		entry.findViewById(R.id.startButton).performClick();
		waitFor(() -> true);
		return ShadowToast.getTextOfLatestToast();
	}

	/** The offline capture screen a person's entry on the offline form opens, its camera on and started. */
	private static Activity startCapture(String name, String number) {
		Activity entry = Robolectric.buildActivity(OfflineAddCardActivity.class).setup().get();
		submit(entry, name, number);
		// The intent the form started is read from the shadow and used to build the capture
		// screen, so the card and requestCount extras reach it exactly as the form set them.
		Intent capture = shadowOf(entry).getNextStartedActivity();
		Activity a = Robolectric.buildActivity(OfflineFaceDetectorActivity.class, capture).setup().get();
		// Robolectric does not create the preview surface, so every registered callback is sent
		// surfaceCreated by hand and then a 320x470 size change; the focus-mode check after that
		// shows the camera was opened and configured by this point.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) a.findViewById(R.id.surface_view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : holder.getCallbacks()) {
			c.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(0, 320, 470);
		assertEquals("auto", DeviceCamera.opened.getParameters().getFocusMode());
		// startFaceButton is pressed before start, and both are pressed before any frame is fed;
		// thumbnails are counted only after this.
		a.findViewById(R.id.startFaceButton).performClick();
		a.findViewById(R.id.start).performClick();
		return a;
	}

	/** Takes a person's faces offline, as a user does from the offline entry form. */
	static void captureOffline(String name, String number, boolean facesFound) {
		Activity a = startCapture(name, number);
		// With facesFound true, the face box stays on, so every frame must be reported as holding
		// a face by a shadow the caller installs, as uploadListSendsCardsAndSortsThemByResult
		// does.
		if (!facesFound) {
			// with the face box on, a frame without a face is not taken; with it off, every one is
			frame();
			assertEquals(0, ((LinearLayout) a.findViewById(R.id.previewLayout)).getChildCount());
			a.findViewById(R.id.showFaceBoxButton).performClick();
		}
		// Eleven frames match the requestCount of 11 the form puts on the intent; after the
		// eleventh thumbnail the screen finishes, shows the save toast and returns RESULT_OK.
		for (int i = 0; i < 11; i++) {
			frame();
		}
		assertEquals(11, ((LinearLayout) a.findViewById(R.id.previewLayout)).getChildCount());
		waitFor(a::isFinishing);
		assertEquals("保存离线人脸成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	/** One 320x240 NV21 preview frame, as the camera delivers it. */
	private static void frame() {
		// 320*240*3/2 = 115200 bytes, the NV21 size of such a frame: a 76800-byte luma plane plus
		// a 38400-byte interleaved chroma plane, here all zeros.
		shadowOf(DeviceCamera.opened).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
		waitFor(() -> true);
	}

	/** The card rows the upload list shows (the search header left out). */
	static List<View> rows(Activity list) {
		ListView lv = list.findViewById(R.id.listview);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			// Only children that contain a tvName view count as rows, which drops the search
			// header; ListView counts only laid-out children, so rows scrolled out of view are not
			// returned.
			if (lv.getChildAt(i).findViewById(R.id.tvName) != null) {
				rows.add(lv.getChildAt(i));
			}
		}
		return rows;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Whether a "please wait" dialog is still up. */
	static boolean loadingShown() {
		// Every dialog shown so far is checked, not only the latest, because a later message
		// dialog can sit above an earlier progress dialog.
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
	}

	@Test
	public void offlineEntryIsCheckedLocallyAndStoresTheFaces() {
		Activity entry = Robolectric.buildActivity(OfflineAddCardActivity.class).setup().get();
		assertEquals("请输入姓名", submit(entry, "", "460100194102110112"));
		assertEquals("请输入身份证号码", submit(entry, "李秀英", ""));
		// This number differs from the accepted one only in its last character, and the next one
		// only in its middle digits, so each toast tests a different rule.
		assertEquals("身份证号码校验位不正确", submit(entry, "李秀英", "460100194102110113"));
		assertEquals("身份证号码输入不正确", submit(entry, "李秀英", "460100194102300112"));
		// getNextStartedActivity removes the intent it returns, so null here shows that none of
		// the four rejected entries started a screen, and the next call sees only the valid
		// entry's intent.
		assertEquals(null, shadowOf(entry).getNextStartedActivity());
		assertEquals(null, submit(entry, "李秀英", "460100194102110112"));
		Intent capture = shadowOf(entry).getNextStartedActivity();
		assertEquals(OfflineFaceDetectorActivity.class.getName(), capture.getComponent().getClassName());
		assertEquals(11, capture.getIntExtra("requestCount", 0));
		assertEquals("李秀英", ((OfflineCard) capture.getSerializableExtra("idcard")).getName());
		assertEquals("", ((EditText) entry.findViewById(R.id.cardname)).getText().toString());

		captureOffline("李秀英", "460100194102110112", false);
		// A newly built list reads the card that was stored when the capture screen finished.
		Activity list = Robolectric.buildActivity(OfflineUploadActivity.class).setup().get();
		waitFor(() -> rows(list).size() == 1);
		View row = rows(list).get(0);
		assertEquals("李秀英", text(row, R.id.tvName));
		assertEquals("460100194102110112", text(row, R.id.tvIdCard));
		assertEquals("离线采集状态，待上传", text(row, R.id.tvErrorInfo));
		// the first stored face: a snapshot of the 320x240 thumbnail
		assertEquals(320, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.ivFace)).getDrawable()).getBitmap().getWidth());
	}

	/** Slides a row sideways by dx pixels, opening its menu (dx > 0: 重新上传/重新拍照, dx < 0: 删除). */
	private static View slide(Activity list, int row, int dx) {
		ListView lv = list.findViewById(R.id.listview);
		View v = rows(list).get(row);
		// Both coordinates are relative to the list: x is its horizontal middle and y the middle
		// of the chosen row, measured from the row's top inside the list.
		float x = lv.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Six events 20 ms apart: DOWN, four MOVEs and UP, where min(i, 4) keeps the UP at the
		// final offset; for dx = 300 the x positions are x, x+75, x+150, x+225, x+300, x+300.
		for (int i = 0; i <= 5; i++) {
			MotionEvent e = MotionEvent.obtain(t, t + i * 20, i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP
					: MotionEvent.ACTION_MOVE, x + dx * Math.min(i, 4) / 4f, y, 0);
			lv.dispatchTouchEvent(e);
			e.recycle();
		}
		waitFor(() -> true);
		return v;
	}

	/**
	 * The token goes both to the backend's accepted list and to the app's ticket, and the mobile
	 * number set here is what the upload test later finds in the record's Operator field.
	 */
	private static void loggedIn() {
		backend.tokens.add("offline-token");
		AppConfig.ticket = "offline-token";
		AppConfig.currentUserMobile = "13900000021";
	}

	private static int closedPort() throws IOException {
		// An ephemeral port is bound and the socket closed before returning, so connections to
		// that port should be refused; the upload test uses this to make the server unreachable.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static void confirm() {
		// Acts on the most recently shown alert dialog, so it must be called right after the
		// action that opens the confirmation.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	@Config(shadows = FaceCaptureTest.FaceFound.class)
	public void uploadListSendsCardsAndSortsThemByResult() throws IOException {
		loggedIn();
		captureOffline("郑永发", "460100194809180181", true);
		captureOffline("王小明", "460100195201010031", true);
		Activity list = Robolectric.buildActivity(OfflineUploadActivity.class).setup().get();
		waitFor(() -> rows(list).size() == 2);
		// The card captured last is listed first.
		assertEquals("王小明", text(rows(list).get(0), R.id.tvName));
		((EditText) list.findViewById(R.id.tvSearchKeyword)).setText("郑");
		list.findViewById(R.id.bnSearch).performClick();
		waitFor(() -> rows(list).size() == 1);
		assertEquals("郑永发", text(rows(list).get(0), R.id.tvName));
		((EditText) list.findViewById(R.id.tvSearchKeyword)).setText("");
		list.findViewById(R.id.bnSearch).performClick();
		waitFor(() -> rows(list).size() == 2);
		// An empty keyword restores both rows and also leaves a message dialog up.
		assertEquals("请输入姓名或身份证号码", dialogMessage());

		// an unknown person goes to the failed tab, to be taken again or deleted
		slide(list, 0, 300).findViewById(R.id.uploadButton).performClick();
		confirm();
		waitFor(() -> rows(list).size() == 1);
		assertTrue(dialogMessage().startsWith("很抱歉，系统未找到您的信息"));
		list.findViewById(R.id.failCardButton).performClick();
		waitFor(() -> rows(list).size() == 1);
		View failed = rows(list).get(0);
		assertEquals("身份信息没有登记", text(failed, R.id.tvErrorInfo));
		assertEquals("重新拍照", text(failed, R.id.uploadButton));
		failed.findViewById(R.id.uploadButton).performClick();
		// On a failed card the same button starts the capture screen for a result with that card
		// instead of uploading.
		ShadowActivity.IntentForResult again = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(OfflineFaceDetectorActivity.class.getName(), again.intent.getComponent().getClassName());
		assertEquals("王小明", ((OfflineCard) again.intent.getSerializableExtra("idcard")).getName());
		slide(list, 0, -300).findViewById(R.id.deleteButton).performClick();
		confirm();
		waitFor(() -> rows(list).isEmpty());

		// a fresh card: with the server down it stays; then its ID check passes and its eleven
		// faces are identified
		list.findViewById(R.id.allOfflineCardButton).performClick();
		waitFor(() -> rows(list).size() == 1);
		// Toasts are reset after the switch so the wait sees only the failure toast from this
		// attempt.
		useServer("127.0.0.1", closedPort());
		ShadowToast.reset();
		slide(list, 0, 300).findViewById(R.id.uploadButton).performClick();
		confirm();
		waitFor(() -> "认证失败".equals(ShadowToast.getTextOfLatestToast()));
		// After the failed attempt no dialog is left showing and the card keeps its pending
		// status, so the same row can be retried.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("离线采集状态，待上传", text(rows(list).get(0), R.id.tvErrorInfo));
		useServer("127.0.0.1", backend.port());
		loggedIn();
		slide(list, 0, 300).findViewById(R.id.uploadButton).performClick();
		confirm();
		waitFor(() -> "人脸认证已完成，谢谢！".equals(dialogMessage()));
		waitFor(() -> rows(list).isEmpty());
		// The backend's last record is the one this upload added; its CP0100 code and the operator
		// number from loggedIn are checked.
		JsonObject record = backend.data.getAsJsonArray("records").get(backend.data.getAsJsonArray("records").size() - 1).getAsJsonObject();
		assertEquals("P009", record.get("CP0100").getAsString());
		assertEquals("13900000021", record.get("Operator").getAsString());
		list.findViewById(R.id.failCardButton).performClick();
		waitFor(() -> true);
		assertTrue(rows(list).isEmpty());
	}

	@Test
	public void captureSoundsAreReleasedOncePlayed() {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Every media source is given a 100 ms duration with no preparation delay, and every
		// player created is recorded so its final state can be checked.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
				.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
		captureOffline("李秀英", "460100194102110112", false);
		// Advancing the main looper one second lets every 100 ms clip finish, so any player not in
		// END was not released after playing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(players.size() > 11);
		for (ShadowMediaPlayer p : players) {
			assertEquals(ShadowMediaPlayer.State.END, p.getState());
		}
	}

	@Test
	public void shotPendingWhenThePageIsLeftIsKept() {
		Activity a = startCapture("李秀英", "460100194102110112");
		a.findViewById(R.id.showFaceBoxButton).performClick();
		// the page goes away while the shot's thumbnail is still to be laid out
		shadowOf(DeviceCamera.opened).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
		waitFor(() -> true);
		// One thumbnail shows the shot fed before the pause was still laid out.
		assertEquals(1, ((LinearLayout) a.findViewById(R.id.previewLayout)).getChildCount());
	}

	@Test
	public void failedCardSaveIsShownAsAFailure() {
		// storage that takes no card row
		new OfflineCardDao(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL("drop table offline_card");
		Activity a = startCapture("李秀英", "460100194102110112");
		a.findViewById(R.id.showFaceBoxButton).performClick();
		for (int i = 0; i < 11; i++) {
			frame();
		}
		assertEquals("保存人脸失败", dialogMessage());
		// The save failure is shown in a dialog, and the capture screen stays open rather than
		// finishing with the success toast.
		assertFalse(a.isFinishing());
	}

	@Test
	public void cardWithoutPhotosIsToldToRetakeThem() {
		loggedIn();
		String[][] persons = { { "郑永发", "460100194809180181" }, { "李秀英", "460100194102110112" } };
		// Each card is stored with status -1 and no faces before a fresh list is built, so the
		// upload is refused for missing photos and no progress dialog may remain open.
		for (String[] person : persons) {
			OfflineCard card = new OfflineCard();
			card.setName(person[0]);
			card.setCradnum(person[1]);
			card.setStatus(-1);
			new OfflineCardDao(RuntimeEnvironment.getApplication()).insertCard(card);
			OfflineUploadActivity list = Robolectric.buildActivity(OfflineUploadActivity.class).setup().get();
			// A reference comparison is exact here because person comes from the same array; the
			// second pass swaps in OfflineCardVerifier and sets its root view before any rows are
			// read, so both list variants are checked.
			if (person == persons[1]) {
				// the list of the flavour that also models faces
				list.presenter = new OfflineCardVerifier(list);
				list.setContentView(list.presenter.getRootView());
			}
			waitFor(() -> rows(list).size() == 1);
			slide(list, 0, 300).findViewById(R.id.uploadButton).performClick();
			confirm();
			waitFor(() -> "没有人脸照片信息，请重新拍摄".equals(dialogMessage()));
			assertFalse(loadingShown());
		}
	}
}
