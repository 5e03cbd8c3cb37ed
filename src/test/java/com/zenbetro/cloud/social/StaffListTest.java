/*
 * Robolectric tests of the two staff lists: persons to identify and persons to model.
 * staffLoggedIn registers a token with the backend and fills the AppConfig fields that make
 * requests act as a logged-in staff account. The helpers read names from the list adapter and
 * progress from the footer, using HistoryTest's pull and adapter helpers. rowButton presses a
 * row's button and returns the screen it opened, or null. The tests cover paging, filter tabs,
 * search, per-person status checks, an expired token and a failed load.
 */
package com.zenbetro.cloud.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sellario.cloud.model.IDCard;
import com.zenbetro.facecapture.AppConfig;
import com.zenbetro.facecapture.PageQuery;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** The staff lists of persons to identify and persons to model. */
public class StaffListTest extends BackendTestBase {

	@Before
	public void staffLoggedIn() {
		// The backend accepts the token and AppConfig sends it, so requests pass; setting a
		// different ticket later draws the expiry message.
		backend.tokens.add("face-token");
		AppConfig.ticket = "face-token";
		AppConfig.currentUserMobile = "13800000002";
		AppConfig.currentUserAccount = "gzry01";
		AppConfig.currentOrgName = "海口市社保局";
	}

	private static List<String> names(Activity a) {
		List<String> names = new ArrayList<>();
		// Reads every adapter item as a PageQuery, in list order.
		for (int i = 0; i < HistoryTest.adapter(a).getCount(); i++) {
			names.add(((PageQuery) HistoryTest.adapter(a).getItem(i)).getName());
		}
		return names;
	}

	private static String footer(Activity a) {
		return ((TextView) a.findViewById(R.id.footerText)).getText().toString();
	}

	/** Taps the row button of the person with this name and lets its ID check finish. */
	private static Intent rowButton(Activity a, String name) {
		// Position in the adapter's current items; the name must be in the loaded page.
		int position = names(a).indexOf(name);
		ListView lv = HistoryTest.list(a).getRefreshableView();
		Dialog before = ShadowDialog.getLatestDialog();
		// Builds that row's view through the adapter and clicks its button, the same path a tap on
		// the shown row takes.
		HistoryTest.adapter(a).getView(position, null, lv).findViewById(R.id.createModelButton).performClick();
		Dialog loading = ShadowDialog.getLatestDialog();
		// A new dialog must appear, proving the click started a check rather than acting at once.
		assertTrue(loading != before);
		waitFor(() -> !loading.isShowing());
		waitFor(() -> true);
		// Null when the check refused the person and only showed a message.
		return shadowOf(a).getNextStartedActivity();
	}

	private static Activity open(Class<? extends Activity> screen) {
		Activity a = Robolectric.buildActivity(screen).setup().get();
		// The footer gains the loaded prefix only after the first page arrives, so tests start
		// from a filled list.
		waitFor(() -> footer(a).startsWith("- 已加载"));
		return a;
	}

	@Test
	public void identificationListFiltersSearchesAndPages() {
		Activity a = open(IndentificationHistoryActivity.class);
		assertEquals("海口市社保局", ((TextView) a.findViewById(R.id.tvPosition)).getText().toString());
		// 21 persons with 20 on the first page gives two pages.
		assertEquals(20, names(a).size());
		assertEquals("- 已加载1页，共2页，共21人 -", footer(a));
		// A negative pull loads the next page; a positive one reloads from the first page.
		HistoryTest.pull(HistoryTest.list(a), -400);
		waitFor(() -> names(a).size() == 21);
		assertEquals("- 已加载2页，共2页，共21人 -", footer(a));
		HistoryTest.pull(HistoryTest.list(a), 400);
		waitFor(() -> names(a).size() == 20);

		a.findViewById(R.id.yesButton).performClick();
		// Waiting until the two-page footer is gone ensures the filtered list has replaced the
		// full one.
		waitFor(() -> !names(a).isEmpty() && !footer(a).contains("共2页"));
		assertTrue(names(a).contains("孙玉珍"));
		assertFalse(names(a).contains("张海生"));
		a.findViewById(R.id.notButton).performClick();
		waitFor(() -> names(a).contains("张海生"));
		assertFalse(names(a).contains("孙玉珍"));
		// a filter tapped while the one before still loads is the one shown
		a.findViewById(R.id.yesButton).performClick();
		a.findViewById(R.id.notButton).performClick();
		waitFor(() -> !names(a).isEmpty());
		assertTrue(names(a).contains("张海生"));
		assertFalse(names(a).contains("孙玉珍"));

		a.findViewById(R.id.bnSearch).performClick();
		waitFor(() -> true);
		// An empty keyword is refused with a dialog instead of a request.
		assertEquals("请输入姓名或身份证号码", dialogMessage());
		((EditText) a.findViewById(R.id.tvSearchKeyword)).setText("4601001940");
		// A leading part of an ID number is enough to find the one match.
		a.findViewById(R.id.bnSearch).performClick();
		waitFor(() -> names(a).size() == 1 && footer(a).endsWith("共1人 -"));
		assertEquals("张海生", names(a).get(0));
	}

	@Test
	public void identificationRowButtonChecksCardFirst() {
		Activity a = open(IndentificationHistoryActivity.class);
		Intent capture = rowButton(a, "张海生");
		assertEquals(FaceDetectorActivity.class.getName(), capture.getComponent().getClassName());
		assertEquals(11, capture.getIntExtra("requestCount", 0));
		// The row's ID card travels to the capture screen as a serializable extra.
		assertEquals("46010019400110010X", ((IDCard) capture.getSerializableExtra("idcard")).getCradnum());
		assertEquals(null, rowButton(a, "钱国强"));
		assertEquals("您的信息目前为非正常状态，请拨打海口市社保局0898-65301234查询。", dialogMessage());
		assertEquals(null, rowButton(a, "孙玉珍"));
		assertTrue(dialogMessage().startsWith("您的本年度认证已完成"));

		AppConfig.ticket = "expired";
		a.findViewById(R.id.allButton).performClick();
		waitFor(() -> "AccessToken过期，请重新登录".equals(dialogMessage()));
		// A refused load empties the list.
		assertEquals(0, names(a).size());
	}

	@Test
	public void modellingListOfTheStaffAccount() {
		Activity a = open(PersonModelActivity.class);
		assertEquals("建模人员列表", ((TextView) a.findViewById(R.id.titleText)).getText().toString());
		assertEquals("- 已加载1页，共2页，共21人 -", footer(a));
		a.findViewById(R.id.notButton).performClick();
		// The two filters split the 21 persons into 2 and 19.
		waitFor(() -> footer(a).endsWith("共2人 -"));
		assertEquals("[王德福, 赵桂兰]", names(a).toString());
		assertEquals(null, rowButton(a, "赵桂兰"));
		assertTrue(dialogMessage().startsWith("您的建模正在审核中"));
		a.findViewById(R.id.yesButton).performClick();
		waitFor(() -> footer(a).endsWith("共19人 -"));
		Intent capture = rowButton(a, "李秀英");
		assertEquals(FaceDetectorActivity.class.getName(), capture.getComponent().getClassName());
		// a tab tapped while the one before still loads is the one shown
		a.findViewById(R.id.notButton).performClick();
		a.findViewById(R.id.allButton).performClick();
		waitFor(() -> !names(a).isEmpty());
		assertEquals(20, names(a).size());
	}

	@Test
	public void failedLoadShowsInFooterAndPullRetries() throws Exception {
		// Kept so the test can switch back once the failure is shown.
		int port = backend.port();
		// Binding port 0 takes a free port and closing the socket leaves nothing listening there,
		// so the first load fails to connect.
		try (ServerSocket s = new ServerSocket(0)) {
			useServer("127.0.0.1", s.getLocalPort());
		}
		Activity a = Robolectric.buildActivity(IndentificationHistoryActivity.class).setup().get();
		waitFor(() -> "网络连接不可用".equals(footer(a)));
		useServer("127.0.0.1", port);
		// Re-applies the token and user fields before the retry.
		staffLoggedIn();
		HistoryTest.pull(HistoryTest.list(a), 400);
		waitFor(() -> names(a).size() == 20);
	}
}
