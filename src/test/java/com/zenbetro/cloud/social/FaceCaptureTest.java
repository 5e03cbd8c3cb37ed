/*
 * Drives the face capture activity under Robolectric, reaching it through the ID card entry
 * screen. A shadow camera records the opened camera and the JPEG callback, so tests can feed
 * preview frames or pictures. In one test, a shadow face detector always reports a face. Results
 * are read from the number of thumbnails in previewLayout, from toasts and dialogs, and from the
 * records the backend stores.
 */
package com.zenbetro.cloud.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenbetro.facecapture.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;

/** Face capture from preview frames of the (shadow) camera, then the upload. */
@Config(shadows = FaceCaptureTest.DeviceCamera.class)
public class FaceCaptureTest extends BackendTestBase {

	/** The device camera: Robolectric's, remembering the camera opened and the picture asked for. */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * Overwritten by every open; frame() feeds preview data through it, and tests read its
		 * parameters.
		 */
		static Camera opened;
		static Camera.PictureCallback pictureWanted;

		@Implementation
		protected static Camera open(int cameraId) {
			// Delegates to Robolectric's open, so preview callbacks and parameters keep working.
			opened = ShadowCamera.open(cameraId);
			return opened;
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
			// Only the JPEG callback is kept. No picture arrives until the test calls it.
			pictureWanted = jpeg;
		}
	}

	/** The device's face detector, finding one face in the middle of the picture. */
	@Implements(FaceDetector.class)
	public static class FaceFound {
		/**
		 * Always returns a count of 1 and fills only faces[0], centred in the bitmap with an eye
		 * distance of a quarter of its width: for 640x480 that is (320, 240) with 160.
		 */
		@Implementation
		protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
			// Face has no public constructor, so an instance is created and its fields are set
			// reflectively.
			faces[0] = Shadow.newInstanceOf(FaceDetector.Face.class);
			ReflectionHelpers.setField(faces[0], "mMidPointX", bitmap.getWidth() / 2f);
			ReflectionHelpers.setField(faces[0], "mMidPointY", bitmap.getHeight() / 2f);
			ReflectionHelpers.setField(faces[0], "mEyesDist", bitmap.getWidth() / 4f);
			return 1;
		}
	}

	@Before
	public void cameras() {
		// The token is both accepted by the backend and sent by the app, so the uploads are
		// authorised.
		backend.tokens.add("face-token");
		AppConfig.ticket = "face-token";
		// Two cameras: id 0 faces back (orientation 90) and id 1 faces front (orientation 270).
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			info.orientation = id == 0 ? 90 : 270;
			ShadowCamera.addCameraInfo(id, info);
		}
	}

	/** The capture screen as the ID card entry opens it for this person, with its camera running. */
	private Activity openCapture(String name, String number, int count) {
		Activity entry = Robolectric.buildActivity(AddCardActivity.class).setup().get();
		Intent capture = FaceVerifyTest.submit(entry, name, number).putExtra("requestCount", count);
		Activity a = Robolectric.buildActivity(FaceDetectorActivity.class, capture).setup().get();
		// Robolectric creates no real surface, so the surface callbacks are called by hand before
		// the size change that starts the preview.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) a.findViewById(R.id.surface_view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : holder.getCallbacks()) {
			c.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(0, 320, 470);
		// Returns with the preview running and face detection started; callers then press start.
		a.findViewById(R.id.startFaceButton).performClick();
		return a;
	}

	/** One 320x240 NV21 preview frame, as the camera delivers it. */
	private static void frame() {
		// NV21 uses width × height × 3 / 2 bytes: 320 × 240 gives 115200.
		byte[] nv21 = new byte[320 * 240 * 3 / 2];
		shadowOf(DeviceCamera.opened).invokePreviewCallback(nv21);
		// Idles the main looper once, so the frame's thumbnail is laid out.
		waitFor(() -> true);
	}

	private static int shots(Activity a) {
		// Each accepted shot adds one thumbnail to previewLayout.
		return ((LinearLayout) a.findViewById(R.id.previewLayout)).getChildCount();
	}

	@Test
	public void autoCaptureUploadsElevenShotsAndRecordsIdentification() {
		// The backend record is later matched by this number in its Operator field.
		AppConfig.currentUserMobile = "13900000011";
		Activity a = openCapture("李秀英", "460100194102110112", 11);
		a.findViewById(R.id.start).performClick();
		// with the face box on, a frame in which no face is found is not taken
		frame();
		assertEquals(0, shots(a));
		// After this click, frames are taken without a face being found.
		a.findViewById(R.id.showFaceBoxButton).performClick();
		for (int i = 0; i < 11; i++) {
			frame();
		}
		// Eleven equals the requestCount passed in, after which the upload starts.
		assertEquals(11, shots(a));
		waitFor(a::isFinishing);
		assertEquals("已加入认证", ShadowToast.getTextOfLatestToast());
		int found = 0;
		// Exactly one stored record must belong to this operator, carrying the card's CP0100
		// value.
		for (JsonElement e : backend.data.getAsJsonArray("records")) {
			JsonObject r = e.getAsJsonObject();
			if (r.get("Operator").getAsString().equals("13900000011")) {
				assertEquals("P002", r.get("CP0100").getAsString());
				found++;
			}
		}
		assertEquals(1, found);
		// the identification shows up in the history, with its face
		Activity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		waitFor(() -> HistoryTest.rows(history).size() == 1);
		assertEquals("李秀英", HistoryTest.rows(history).get(0));
		ImageView face = HistoryTest.row(history, 0).findViewById(R.id.ivFace);
		assertTrue(((BitmapDrawable) face.getDrawable()).getBitmap().getWidth() > 0);
	}

	@Test
	@Config(shadows = FaceFound.class)
	public void manualFrontCameraShotsRefusedResetTheCapture() throws Exception {
		AppConfig.currentUserMobile = "13900000012";
		Activity a = openCapture("李秀英", "460100194102110112", 3);
		a.findViewById(R.id.iv_light).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, DeviceCamera.opened.getParameters().getFlashMode());
		// Switching opens camera 1, and the button then names the other camera.
		a.findViewById(R.id.switchCamera).performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals("后摄像头", ((TextView) a.findViewById(R.id.switchCamera)).getText().toString());
		// In this mode shots come from takePicture instead of preview frames.
		a.findViewById(R.id.auto_button).performClick();
		a.findViewById(R.id.start).performClick();
		Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.GRAY);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		for (int i = 0; i < 3; i++) {
			// The callback is cleared before it is called, so each pass uses the request made
			// after the previous shot; if the activity asked for no further picture, wanted is
			// null and the call throws.
			Camera.PictureCallback wanted = DeviceCamera.pictureWanted;
			DeviceCamera.pictureWanted = null;
			wanted.onPictureTaken(jpeg.toByteArray(), DeviceCamera.opened);
			waitFor(() -> true);
			// The third shot starts the upload, so the count is checked only for the first two.
			if (i < 2) {
				// with the face box on, shots in which the detector finds a face are taken
				assertEquals(i + 1, shots(a));
			}
		}
		// three shots are too few for the server: the capture starts over
		waitFor(() -> dialogMessage() != null && dialogMessage().startsWith("认证失败! 请将面部充满取景框"));
		// The refusal resets the capture: thumbnails are cleared, the prompt is restored and the
		// activity stays open.
		assertEquals(0, shots(a));
		assertEquals("点击下面的相机按钮开始检测", ((TextView) a.findViewById(R.id.count_down)).getText().toString());
		assertFalse(a.isFinishing());
	}

	@Test
	public void failedUploadOffersResubmit() throws Exception {
		AppConfig.currentUserMobile = "13900000013";
		Activity a = openCapture("李秀英", "460100194102110112", 11);
		a.findViewById(R.id.showFaceBoxButton).performClick();
		a.findViewById(R.id.start).performClick();
		// The real port is kept for later. The ServerSocket only reserves a free port and is
		// closed on leaving the block, so the app is pointed at a port nobody is listening on.
		int port = backend.port();
		try (ServerSocket s = new ServerSocket(0)) {
			useServer("127.0.0.1", s.getLocalPort());
		}
		// Set again after the settings were reloaded by useServer.
		AppConfig.currentUserMobile = "13900000013";
		for (int i = 0; i < 11; i++) {
			frame();
		}
		// After a failed upload this button carries the resubmit label.
		TextView resubmit = a.findViewById(R.id.switchCamera);
		waitFor(() -> "提交认证".equals(resubmit.getText().toString()));
		assertEquals("人脸认证失败\n失败原因：网络连接不可用", dialogMessage());
		useServer("127.0.0.1", port);
		// The ticket is set again after the settings are reloaded, so the resubmitted upload is
		// authorised.
		AppConfig.ticket = "face-token";
		resubmit.performClick();
		assertEquals("重新提交检测", ((TextView) a.findViewById(R.id.count_down)).getText().toString());
		waitFor(a::isFinishing);
		// Resubmitting sends the eleven shots already taken; none are captured again.
		assertEquals(11, shots(a));
	}

	@Test
	public void cameraPermissionIsAskedAndItsAnswerHandled() {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		Activity a = openCapture("李秀英", "460100194102110112", 11);
		// Opening the screen without the camera permission requests it.
		assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		String[] camera = { Manifest.permission.CAMERA };
		// Request code 1 with a denial must produce the permission dialog.
		a.onRequestPermissionsResult(1, camera, new int[] { PackageManager.PERMISSION_DENIED });
		waitFor(() -> true);
		assertEquals("没有权限启动相机！请检查" + AppConfig.appLabel + "是否有启动相机的权限", dialogMessage());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// Cleared so the assertion below proves that the grant opened a camera again.
		DeviceCamera.opened = null;
		a.onRequestPermissionsResult(1, camera, new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(shadowOf(DeviceCamera.opened).isPreviewing());
	}

	@Test
	public void shotPendingWhenThePageIsLeftIsKeptAndStartGoesOn() {
		Activity a = openCapture("李秀英", "460100194102110112", 11);
		a.findViewById(R.id.showFaceBoxButton).performClick();
		a.findViewById(R.id.start).performClick();
		// the page goes away while the shot's thumbnail is still to be laid out
		shadowOf(DeviceCamera.opened).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
		waitFor(() -> true);
		// The pending shot survives the pause.
		assertEquals(1, shots(a));
		// back on the page the camera opens again, and start takes the next shots
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
		// After resume the surface size is reported again, as a returning surface would be.
		shadowOf((SurfaceView) a.findViewById(R.id.surface_view)).getFakeSurfaceHolder().emitSurfaceChanged(0, 320, 470);
		a.findViewById(R.id.start).performClick();
		frame();
		assertEquals(2, shots(a));
	}
}
