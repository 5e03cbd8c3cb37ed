/*
 * Covers the ID card entry that comes before face capture. It checks the input validation toasts,
 * the refusal dialogs the backend returns for particular cards, and the logout on an expired
 * token. It also checks a successful submit that stores the card and starts capture with it. The
 * stored cards list is tested last, including rows whose view is reused. submit is shared with
 * FaceCaptureTest.
 */
package com.zenbetro.cloud.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.sellario.cloud.model.IDCard;
import com.zenbetro.facecapture.AppConfig;
import com.zenbetro.facecapture.CardListPage;
import com.zenbetro.facecapture.IdCardDao;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

/** The ID card entry in front of face capture. */
public class FaceVerifyTest extends BackendTestBase {

	@Before
	public void loggedIn() {
		// The same token is registered with the backend and used by the app, so requests pass.
		backend.tokens.add("face-token");
		AppConfig.ticket = "face-token";
		AppConfig.currentUserMobile = "13800000002";
	}

	/** Types a name and number, taps 开始认证 and waits for the request (if one is sent) to end. */
	static Intent submit(Activity a, String name, String number) {
		((EditText) a.findViewById(R.id.cardname)).setText(name);
		((EditText) a.findViewById(R.id.cardnum)).setText(number);
		// A new latest dialog after the click means a request was sent with a loading dialog;
		// waiting for that dialog to close waits for the reply.
		Dialog before = ShadowDialog.getLatestDialog();
		a.findViewById(R.id.startButton).performClick();
		Dialog loading = ShadowDialog.getLatestDialog();
		if (loading != before) {
			waitFor(() -> !loading.isShowing());
		}
		// One more idle, so the result of the reply, such as a started activity, is in place.
		waitFor(() -> true);
		// Returns null when submitting started no activity.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void homeEntryChecksCardAndOpensCaptureOnce() throws Exception {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.renlianrenz).performClick();
		Intent toEntry = shadowOf(main).getNextStartedActivity();
		assertEquals(AddCardActivity.class.getName(), toEntry.getComponent().getClassName());
		Activity entry = Robolectric.buildActivity(AddCardActivity.class, toEntry).setup().get();

		// Each invalid input is refused with a toast before any request, which the null alert
		// check below confirms.
		assertNull(submit(entry, "", "46010019400110010X"));
		assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
		assertNull(submit(entry, "张海生", ""));
		assertEquals("请输入身份证号码", ShadowToast.getTextOfLatestToast());
		// The last character does not match the check digit of the first seventeen.
		assertNull(submit(entry, "张海生", "460100194001100101"));
		assertEquals("身份证号码校验位不正确", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// A lowercase x is accepted as the check character.
		Intent capture = submit(entry, "张海生", "46010019400110010x");
		assertEquals(FaceDetectorActivity.class.getName(), capture.getComponent().getClassName());
		// The capture is asked for eleven shots, and the card goes with the intent.
		assertEquals(11, capture.getIntExtra("requestCount", 0));
		IDCard card = (IDCard) capture.getSerializableExtra("idcard");
		assertEquals("P001", new JSONObject(card.getContent()).getString("CP0100"));
		assertEquals("张海生", new IdCardDao(entry).query(-1, 1, 50).get(0).getName());
		// After a successful submit the name field is cleared.
		assertEquals("", ((EditText) entry.findViewById(R.id.cardname)).getText().toString());
		// the entry screen returns no card to the home page, which so opens no second capture
		entry.finish();
		// Passes the entry's own result back to the home page.
		shadowOf(main).receiveResult(toEntry, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void refusalsShowTheirDialogs() {
		Activity entry = Robolectric.buildActivity(AddCardActivity.class).setup().get();
		// Each of these numbers gets a different refusal from the backend, identified by the
		// dialog text, and none starts capture.
		assertNull(submit(entry, "王德福", "460100194203120125"));
		assertTrue(dialogMessage().contains("您还没有进行第一次人脸建模"));
		assertNull(submit(entry, "赵桂兰", "460100194304130138"));
		assertTrue(dialogMessage().contains("请拨打海口市社保局0898-65301234"));
		assertNull(submit(entry, "钱国强", "460100194405140140"));
		assertTrue(dialogMessage().startsWith("您的信息目前为非正常状态"));
		assertNull(submit(entry, "孙玉珍", "460100194506150153"));
		assertTrue(dialogMessage().startsWith("您的本年度认证已完成"));
		// After a refusal the number field is cleared.
		assertEquals("", ((EditText) entry.findViewById(R.id.cardnum)).getText().toString());
		assertNull(submit(entry, "无此人", "460100194102110112"));
		assertTrue(dialogMessage().startsWith("很抱歉，系统未找到您的信息"));

		// A ticket the backend does not know is answered as expired.
		AppConfig.ticket = "expired";
		assertNull(submit(entry, "张海生", "46010019400110010X"));
		AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("AccessToken过期，请重新登录", dialogMessage());
		// Confirming logs out: the mobile is emptied, login is started from the application, and
		// the entry closes.
		expired.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		assertEquals("", AppConfig.currentUserMobile);
		Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(entry.isFinishing());
	}

	private static IDCard card(String name, String number, String content, String face, long time) {
		IDCard card = new IDCard();
		card.setName(name);
		card.setCradnum(number);
		card.setContent(content);
		card.setFace(face);
		card.setCreatetime(time);
		return card;
	}

	@Test
	public void storedCardsListShowsEachRowsOwnFaceAndScanButton() {
		Activity host = Robolectric.buildActivity(AddCardActivity.class).setup().get();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An 8x8 PNG stored as a JSON array of Java's signed bytes (each in -128..127), the form
		// the list reads from CP3111.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		JSONArray face = new JSONArray();
		for (byte b : png.toByteArray()) {
			face.put(b);
		}
		IdCardDao dao = new IdCardDao(host);
		// The two cards differ in content, face and creation time, so their rows must differ.
		dao.save(card("张海生", "46010019400110010X", "{\"ErrorCode\":0,\"CP31\":[{\"CP3111\":" + face + "}]}", null, 2));
		dao.save(card("李秀英", "460100194102110112", "未认证", "1", 1));
		ListView list = new CardListPage(host).getRootView().findViewById(R.id.listview);
		// A null convertView makes the adapter inflate a new row.
		View row = list.getAdapter().getView(0, null, list);
		Drawable first = ((ImageView) row.findViewById(R.id.ivFace)).getDrawable();
		assertEquals(View.GONE, row.findViewById(R.id.scanButton).getVisibility());
		// the row's view reused for the next card
		list.getAdapter().getView(1, row, list);
		assertNotSame(first, ((ImageView) row.findViewById(R.id.ivFace)).getDrawable());
		assertEquals(View.VISIBLE, row.findViewById(R.id.scanButton).getVisibility());
	}
}
