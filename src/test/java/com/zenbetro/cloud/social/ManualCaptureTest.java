/*
 * Covers manual identification with a single photo. openManual submits a person on
 * ManualAddCardActivity through FaceVerifyTest.submit, checks that ManualFaceDetectorActivity
 * comes next, and builds it from that intent. upload types a reason, clicks upload and waits until
 * the activity finishes or shows a dialog that ends the wait. The photo can come from the camera
 * intent, which the test answers by writing a JPEG to its output path, or from
 * SelectPhotoActivity, which it answers with a "photos" array of paths. The @Before gives the
 * backend and AppConfig the same token and sets the user.
 */
package com.zenbetro.cloud.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.widget.EditText;

import com.sellario.cloud.activity.SelectPhotoActivity;
import com.zenbetro.facecapture.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;

/** Manual identification with one photo, taken or picked. */
public class ManualCaptureTest extends BackendTestBase {

	@Before
	public void loggedIn() {
		backend.tokens.add("face-token");
		AppConfig.ticket = "face-token";
		AppConfig.currentUserMobile = "13900000041";
	}

	private static void photo(File file) throws Exception {
		// A plain 480 × 640 dark grey JPEG at quality 90 is enough to be read as a picture.
		Bitmap b = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.DKGRAY);
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private Activity openManual() {
		Activity entry = Robolectric.buildActivity(ManualAddCardActivity.class).setup().get();
		Intent next = FaceVerifyTest.submit(entry, "周建华", "460100194607160166");
		assertEquals(ManualFaceDetectorActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(ManualFaceDetectorActivity.class, next).setup().get();
	}

	private static void upload(Activity a, String reason) {
		((EditText) a.findViewById(R.id.tvReason)).setText(reason);
		a.findViewById(R.id.bnRenGongUpload).performClick();
		// A dialog whose message starts with 正在 does not end the wait. Any other message, or the
		// activity finishing, does.
		waitFor(() -> a.isFinishing() || dialogMessage() != null && !dialogMessage().startsWith("正在"));
	}

	@Test
	public void photoTakenThenPickedIsUploadedForReview() throws Exception {
		Activity a = openManual();
		// An empty reason is rejected first; the missing photo only after a reason is given.
		upload(a, "");
		assertEquals("请输入人工认证原因", dialogMessage());
		upload(a, "卧床不起");
		assertEquals("请拍摄或选择一张有老人和近期报纸的照片", dialogMessage());

		// Tapping the face image brings up the take and pick buttons.
		a.findViewById(R.id.ivFace).performClick();
		a.findViewById(R.id.btn_take_photo).performClick();
		Intent take = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.getAction());
		// The test plays the camera's part by writing the photo where EXTRA_OUTPUT points.
		photo(new File(((Uri) take.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(a).receiveResult(take, Activity.RESULT_OK, null);
		upload(a, "卧床不起");
		// A successful upload finishes the activity.
		assertTrue(a.isFinishing());

		// a second one for the same person waits behind the first
		Activity again = openManual();
		again.findViewById(R.id.ivFace).performClick();
		again.findViewById(R.id.btn_pick_photo).performClick();
		Intent pick = shadowOf(again).getNextStartedActivity();
		assertEquals(SelectPhotoActivity.class.getName(), pick.getComponent().getClassName());
		File picked = new File(AppConfig.cameraDir, "picked.jpg");
		photo(picked);
		shadowOf(again).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("photos", new String[] { picked.getPath() }));
		upload(again, "卧床不起");
		assertTrue(dialogMessage().startsWith("您的人工认证正在审核中"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void unreadablePhotoIsToldAndTakingOneWorksOnAndroid7() throws Exception {
		Activity a = openManual();
		File picked = new File(AppConfig.cameraDir, "broken.jpg");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			out.write("not a picture".getBytes());
		}
		a.findViewById(R.id.btn_pick_photo).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("photos", new String[] { picked.getPath() }));
		upload(a, "卧床不起");
		assertEquals("照片处理失败", dialogMessage());
		// After the failure, no loading dialog is left showing.
		assertFalse(OfflineCaptureTest.loadingShown());

		// from Android 7.0 (API 24) on, a file:// target may not leave the app unless it allows so
		int sdk = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 24);
		ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
		try {
			a.findViewById(R.id.btn_take_photo).performClick();
			Intent take = shadowOf(a).getNextStartedActivity();
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.getAction());
			// the check Android makes as the intent leaves the app (Robolectric records it first)
			ReflectionHelpers.callInstanceMethod(take, "prepareToLeaveProcess", ClassParameter.from(Context.class, a));
		} finally {
			// Both changes are undone in finally so later tests run with the real SDK level and a
			// lax VM policy.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
			StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		}
	}
}
