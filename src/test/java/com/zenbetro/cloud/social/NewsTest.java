/*
 * Exercises the news list in NewInfoActivity and the article page in ShowNewInfoActivity. openList
 * starts the list with a dataURL extra, and null leaves the list at its default source. stored
 * reads the first 20 items kept by NewsDao. The list is checked for storing, refreshing and
 * opening a tapped row. A failing source must toast on every try. The article is checked for being
 * fetched, shown without scripts and stored, so a later open uses the stored copy.
 */
package com.zenbetro.cloud.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellario.cloud.model.NewsInfo;
import com.zenbetro.facecapture.NewsDao;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The news pages read the outside news site through the backend stand-in, the JVM's HTTP proxy. */
public class NewsTest extends BackendTestBase {

	private static NewInfoActivity openList(String dataUrl) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), NewInfoActivity.class).putExtra("dataURL", dataUrl);
		return Robolectric.buildActivity(NewInfoActivity.class, i).setup().get();
	}

	/** Pulls the list down past the refresh threshold and lets go. */
	private static void pull(Activity a) {
		// This reuses HistoryTest.pull with dy = 400: it scrolls to the top and drags down.
		HistoryTest.pull(a.findViewById(R.id.listview), 400);
	}

	private static List<NewsInfo> stored() {
		// The first 20 stored items are read, enough to hold everything these tests store.
		return new NewsDao(RuntimeEnvironment.getApplication()).queryPage(0, 20);
	}

	@Test
	public void listIsStoredShownRefreshedAndOpensTappedRow() {
		NewInfoActivity a = openList(null);
		ListView list = a.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 5); // three news items between the loading frames
		// The three items shown are stored as well.
		assertEquals(3, stored().size());
		pull(a);
		View progress = a.findViewById(R.id.progressBar);
		// The progress bar shows as soon as the pull lets go and is gone once the refresh ends.
		assertEquals(View.VISIBLE, progress.getVisibility());
		waitFor(() -> progress.getVisibility() == View.GONE);
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(5, list.getAdapter().getCount());
		// A refresh that brings the same items back leaves the list and the store at three, with
		// no duplicates.
		assertEquals(3, stored().size());

		// With one frame at each end, positions 1 to 3 are news rows, so position 2 is the middle
		// item.
		View row = list.getAdapter().getView(2, null, list);
		String shown = ((TextView) row.findViewById(R.id.tvTitle)).getText().toString();
		assertEquals("社保待遇资格认证可在手机上办理", shown);
		list.performItemClick(row, 2, list.getItemIdAtPosition(2));
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(ShowNewInfoActivity.class.getName(), open.getComponent().getClassName());
		// The tapped item travels as a serialized NewsInfo under "newInfo", with its title, link
		// and date.
		NewsInfo tapped = (NewsInfo) open.getSerializableExtra("newInfo");
		assertEquals(shown, tapped.getTitle());
		assertEquals("http://www.hi.si.gov.cn/sbxwzxsbxw/news2.html", tapped.getUrl());
		assertEquals("2024-06-12", tapped.getPosttime());
	}

	@Test
	public void failedFetchToastsAndRefreshStaysUsable() {
		NewInfoActivity a = openList("http://www.hi.si.gov.cn/missing/");
		// Each failed fetch shows one toast, so the count reaches 1, 2 and 3 as the start and the
		// two pulls fail.
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("加载资讯失败", ShadowToast.getTextOfLatestToast());
		pull(a);
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		pull(a);
		waitFor(() -> ShadowToast.shownToastCount() == 3);
	}

	@Test
	public void articleIsFetchedCleanedShownAndKept() {
		NewInfoActivity a = openList(null);
		waitFor(() -> stored().size() == 3);
		NewsInfo first = stored().get(0);
		// Items stored from the list have no content until their article is opened.
		assertNull(first.getContent());
		Intent i = new Intent(a, ShowNewInfoActivity.class).putExtra("newInfo", first);
		WebView web = Robolectric.buildActivity(ShowNewInfoActivity.class, i).setup().get().findViewById(R.id.webView);
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("<h1>我省调整退休人员基本养老金</h1>"));
		assertTrue(html.contains("6月底前补发到位。</p>"));
		assertFalse(html.contains("script"));
		// The base URL is the article's directory, so relative links in the page resolve against
		// it.
		assertEquals("http://www.hi.si.gov.cn/sbxwzxsbxw/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);

		// kept: the next open shows the stored article at once, with no fetch
		NewsInfo kept = stored().get(0);
		assertTrue(kept.getContent().contains("补发到位"));
		i.putExtra("newInfo", kept);
		// There is no wait here: stored content is shown during setup.
		WebView again = Robolectric.buildActivity(ShowNewInfoActivity.class, i).setup().get().findViewById(R.id.webView);
		assertTrue(shadowOf(again).getLastLoadDataWithBaseURL().data.contains("补发到位"));

		// an article whose text holds a '$' is shown as written
		i.putExtra("newInfo", stored().get(2));
		WebView third = Robolectric.buildActivity(ShowNewInfoActivity.class, i).setup().get().findViewById(R.id.webView);
		waitFor(() -> shadowOf(third).getLastLoadDataWithBaseURL() != null);
		// A dollar sign in the article text reaches the page unchanged.
		assertTrue(shadowOf(third).getLastLoadDataWithBaseURL().data.contains("约$600"));
	}
}
