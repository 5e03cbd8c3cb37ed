/*
 * Shows a pull-to-refresh list of news items scraped from an HTML page. loadNews posts to the page
 * URL. parseNews parses the reply with Jsoup, finds the element named by elementId and walks the
 * rows of its second table, storing qualifying rows through NewsDao. It then sends message -100,
 * and handleMessage reloads the first 20 stored items into the adapter. The list therefore shows
 * database contents rather than the parsed rows directly. Tapping an item opens
 * ShowNewInfoActivity with that NewsInfo.
 */
package com.zenbetro.facecapture;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sellario.cloud.model.NewsInfo;
import com.zenbetro.cloud.social.R;
import com.zenbetro.cloud.social.ShowNewInfoActivity;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

// 新闻列表
public class NewsListPage extends PageController implements View.OnClickListener {
    /**
     * Null title and url get defaults in the constructor; elementId has none.
     */
    private String title;
    private String url;
    private String elementId;
    private PullToRefreshListView listView;
    private SimpleListAdapter<NewsInfo> newsAdapter;
    /**
     * Always reset to 0 in handleMessage, so only the first page of 20 is ever shown.
     */
    private int page;

    public NewsListPage(Activity activity, String title, String url, String elementId) {
        super(activity);
        this.title = title;
        if (title == null) {
            this.title = "新闻动态";
        }

        this.url = url;
        this.elementId = elementId;
        if (url == null) {
            this.url = "http://www.xjylrlzy.gov.cn/zxzx/xwdt/index.htm";
        }

        initView();
        setListeners();
    }

    private void parseNews(String content) {
        try {
            // The page URL is the base URI, so absUrl below turns relative hrefs into absolute
            // ones.
            Document doc = Jsoup.parse(content, url);
            Element divNews = doc.getElementById(this.elementId);
            Elements tableList = divNews.getElementsByTag("table");
            // Index 1 takes the second table inside the element; a page with fewer tables, or no
            // element with elementId, throws into the catch and shows the structure-error toast.
            Elements trList = tableList.get(1).getElementsByTag("tr");

            if (trList != null) {
                NewsDao newsDao = new NewsDao(activity);
                for (int i = 0; i < trList.size(); i++) {
                    Element tr = trList.get(i);
                    // Rows with two or fewer child cells are skipped; a row that passes must hold
                    // a link and a date cell, or the null dereference lands in the catch.
                    if (tr.children().size() > 2) {
                        Element link = tr.getElementsByTag("a").first();
                        Element date = tr.getElementsByClass("title_date_align_css").first();
                        String title = link.text();
                        String href = link.absUrl("href");
                        // Links whose absolute URL lacks the fixed host fragment are not stored.
                        if (href.indexOf("xjylrlzy") == -1) {
                            continue;
                        }
                        String posttime = date.text();
                        // The first and last characters of the date text are dropped, so a
                        // 12-character text keeps characters 1 through 10; text shorter than 2
                        // characters throws.
                        posttime = posttime.substring(1, posttime.length() - 1);

                        NewsInfo newsInfo = new NewsInfo();
                        newsInfo.setPosttime(posttime);
                        newsInfo.setUrl(href);
                        newsInfo.setTitle(title);
                        newsDao.insertNews(newsInfo);
                    }
                }
                // -100 is the code handleMessage checks before reloading the list from the
                // database.
                sendWhat(-100);
            }
        } catch (Exception ex) {
            showToast("资讯信息结构异常");
            ex.printStackTrace();
            hideProgress();
        } finally {
            // finally runs after both success and failure, so the refresh indicator and progress
            // always end here.
            listView.onRefreshComplete();
            hideProgress();
        }
    }

    private void initView() {
        this.initView(R.layout.news_info_view, title);
        listView = this.findView(R.id.listview);

        // 数据为空的时候的提示视图
        TextView emptyView = new TextView(activity);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setText("没有数据，下拉刷新试试");
        listView.setEmptyView(emptyView);

        contentView.setOnClickListener(this);
        listView.setOnClickListener(this);

        // The adapter starts empty and is filled only when the -100 message arrives.
        ArrayList<NewsInfo> newsList = new ArrayList<NewsInfo>();
        // refresh() starts before newsAdapter is assigned, so handleMessage needs the adapter set
        // by the time the stored list is reloaded.
        refresh();

        newsAdapter = new SimpleListAdapter<NewsInfo>(activity, newsList, R.layout.news_info_item) {
            @Override
            public void bindView(ViewHolder holder, NewsInfo data) {
                holder.setText(R.id.tvTitle, data.getTitle());
                holder.setText(R.id.tvPostTime, data.getPosttime());
            }
        };

        listView.setAdapter(newsAdapter);
    }

    private void setListeners() {
        // 刷新
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String dateStr = DateUtils.formatDateTime(
                        activity, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
                );

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(dateStr);
                // Every pull reloads the page and stores its rows again.
                loadNews();
            }
        });

        // 条目目点击动作
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NewsInfo newsInfo = (NewsInfo) parent.getItemAtPosition(position);
                Intent intent = new Intent(activity, ShowNewInfoActivity.class);
                intent.putExtra("newInfo", newsInfo);
                activity.startActivity(intent);
            }
        });

    }

    private void loadNews() {
        showProgress();
        // The news page is fetched with no parameters.
        NetworkHelper.getInstance().postRequest(url, null, new ResultCallback() {
            @Override
            public void onSuccess(String html) {
                parseNews(html);
            }

            @Override
            public void onError(String error, int errorCode) {

            }

            @Override
            public void onFinish(String message) {
                // onFinish treats the request as failed: it shows a toast and ends the refresh
                // indicator and progress.
                showToast("加载资讯失败");
                listView.onRefreshComplete();
                hideProgress();
            }
        });
    }

    private void refresh() {
        loadNews();
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == -100) {
            page = 0;
            NewsDao newsDao = new NewsDao(activity);
            ArrayList<NewsInfo> newsInfoList = newsDao.queryPage(page, 20);
            newsAdapter.setItems(newsInfoList);
        }
    }

    @Override
    public void onClick(View v) {

    }
}
