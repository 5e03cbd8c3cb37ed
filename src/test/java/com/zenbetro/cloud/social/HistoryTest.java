/*
 * Drives HistoryActivity in Robolectric against the test backend and reads the results back from
 * the list. Each test sets AppConfig.currentUserMobile, adds rows to the backend's "records" array
 * with record, then builds the activity. It reads the list through the wrapped adapter as IDCard
 * names. pull simulates the user's gesture: it scrolls the list to one end, then dispatches a
 * synthetic drag. The @Before method puts one token both in the backend's token list and in
 * AppConfig.ticket, so every activity starts with a ticket the backend has issued.
 */
package com.zenbetro.cloud.social;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sellario.b2c.vbasket.MyApplication;
import com.sellario.cloud.model.IDCard;
import com.zenbetro.facecapture.AppConfig;
import com.zenbetro.facecapture.StringUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** The identification history, paged by pulls. */
public class HistoryTest extends BackendTestBase {

	@Before
	public void loggedIn() {
		backend.tokens.add("face-token");
		AppConfig.ticket = "face-token";
	}

	static PullToRefreshListView list(Activity a) {
		return a.findViewById(R.id.listview);
	}

	/** The list's own adapter (the list view wraps it with its header rows). */
	static ListAdapter adapter(Activity a) {
		return ((HeaderViewListAdapter) list(a).getRefreshableView().getAdapter()).getWrappedAdapter();
	}

	static List<String> rows(Activity a) {
		ListAdapter adapter = adapter(a);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Names come back in adapter order, so index 0 is the top row of the list.
			names.add(((IDCard) adapter.getItem(i)).getName());
		}
		return names;
	}

	static View row(Activity a, int position) {
		ListView lv = list(a).getRefreshableView();
		// A fresh row view is built with a null convertView, so its text views can be checked
		// without the list having laid anything out.
		return adapter(a).getView(position, null, lv);
	}

	/** Scrolled to the end it drags (down when dy > 0, from the top; up from the bottom), then lifts. */
	static void pull(PullToRefreshListView v, int dy) {
		// Ten 300-pixel scrolls bring the list to the end the drag starts from: upward (-300) for
		// a pull down and downward for a pull up. Each step is followed by a waitFor whose
		// condition is already true.
		for (int i = 0; i < 10; i++) {
			v.getRefreshableView().scrollListBy(dy > 0 ? -300 : 300);
			waitFor(() -> true);
		}
		long t = SystemClock.uptimeMillis();
		// The gesture starts at the centre of the view.
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten MOVE events, 10 ms apart and sharing the DOWN time, each cover a further tenth
			// of dy. For dy = 400 the offsets are 40, 80 … 400, and the UP at t + 120 lands on the
			// full distance.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
	}

	private static void record(String person, String operator, long time) {
		// Stores the person under CP0100 and the time in milliseconds under CP0202. Operator is
		// the mobile number the history is looked up for.
		JsonObject r = new JsonObject();
		r.addProperty("CP0100", person);
		r.addProperty("Operator", operator);
		r.addProperty("CommandCode", "2002");
		r.addProperty("CP0202", time);
		backend.data.getAsJsonArray("records").add(r);
	}

	@Test
	public void pagesOfTenByPullsAndReloadOnResult() {
		// This number has no records, so the first load ends with the no-records toast and an
		// empty list.
		AppConfig.currentUserMobile = "13900000031";
		Activity empty = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		waitFor(() -> "没有记录了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, rows(empty).size());

		AppConfig.currentUserMobile = "13900000032";
		// i runs from 7 to 18, which makes 12 records one minute apart; i = 18 is the newest.
		for (int i = 7; i <= 18; i++) {
			record(String.format("P%03d", i), "13900000032", 1700000000000L + i * 60000L);
		}
		Activity a = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		// The first page holds 10 of the 12 records.
		waitFor(() -> rows(a).size() == 10);
		assertEquals("朱玉兰", rows(a).get(0));
		// The date column of row 0 shows the newest time, 1700000000000 + 18 × 60000, so the list
		// is ordered newest first.
		assertEquals(StringUtils.formatDate(1700000000000L + 18 * 60000L),
				((TextView) row(a, 0).findViewById(R.id.tvOrg)).getText().toString());
		// A negative dy pulls up from the bottom and fetches the next page, which holds the
		// remaining 2 rows.
		pull(list(a), -400);
		waitFor(() -> rows(a).size() == 12);
		assertEquals("周建华", rows(a).get(11));
		// Pulling down from the top reloads page 1, so the list drops back to 10 rows.
		pull(list(a), 400);
		waitFor(() -> rows(a).size() == 10);

		// A record stamped with the current time becomes the newest. The result broadcast makes
		// the list reload, so it rises to row 0.
		record("P019", "13900000032", System.currentTimeMillis());
		MyApplication.getInstance().sendActionBroadcast("FaceDetector.Result.Action");
		waitFor(() -> "秦德旺".equals(rows(a).get(0)));

		// a result while the next page loads reloads page 1 all the same
		pull(list(a), -400);
		MyApplication.getInstance().sendActionBroadcast("FaceDetector.Result.Action");
		// Once refreshing stops, the list holds one page of 10, not 10 plus the next page.
		waitFor(() -> !list(a).isRefreshing());
		assertEquals(10, rows(a).size());
	}

	@Test
	public void failedLoadLeavesThePullUsable() throws Exception {
		AppConfig.currentUserMobile = "13800000002";
		Activity a = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		// This user already has records in the backend data.
		waitFor(() -> rows(a).size() >= 2);
		int port = backend.port();
		// The socket is bound to a free port and closed at once, so nothing listens there and
		// every request fails to connect.
		try (ServerSocket s = new ServerSocket(0)) {
			useServer("127.0.0.1", s.getLocalPort());
		}
		pull(list(a), 400);
		waitFor(() -> "网络连接不可用".equals(ShadowToast.getTextOfLatestToast()));
		useServer("127.0.0.1", port);
		// The ticket and the user are set again before the retry, so it runs as a user with
		// records and with a token the backend holds.
		AppConfig.ticket = "face-token";
		AppConfig.currentUserMobile = "13900000032";
		record("P020", "13900000032", System.currentTimeMillis());
		pull(list(a), 400);
		// The new record is dated now, so a working refresh puts it in row 0.
		waitFor(() -> "尤桂芳".equals(rows(a).get(0)));

		// a next page that failed is asked for again by the next pull
		try (ServerSocket s = new ServerSocket(0)) {
			useServer("127.0.0.1", s.getLocalPort());
		}
		int toasts = ShadowToast.shownToastCount();
		pull(list(a), -400);
		// Waiting for any new toast covers the failed next-page request, whatever message it
		// shows.
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		useServer("127.0.0.1", port);
		AppConfig.ticket = "face-token";
		AppConfig.currentUserMobile = "13900000032";
		pull(list(a), -400);
		// The retry after the failure fetches the next page, so the list grows past 10 rows.
		waitFor(() -> rows(a).size() > 10);
	}
}
