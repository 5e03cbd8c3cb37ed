/*
 * Builds a pull-to-refresh news list for one source page and keeps it in step with a local news
 * store. A fetch starts while the view is built and again on each pull. NetworkHelper posts the
 * request, and parseNews turns the returned HTML into NewsInfo rows written through NewsDao,
 * records the fetch day in SysConfigDao and sends message -100. handleMessage answers that message
 * by reading stored rows back into the adapter, so the list shows what is stored rather than the
 * raw fetch result.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Lists news entries scraped from the page at url. A pull-to-refresh fetches the page again,
 * stores the entries not yet stored and shows the stored list.
 */
public class NewsInfoPage extends PageController implements View.OnClickListener{

	private PullToRefreshListView listView;
	private SimpleListAdapter<NewsInfo> adapter;
	private int pageIndex;
	private String title;
	private String url;
	private String tag;
	
	/**
	 * Null title and url fall back to fixed defaults before initView runs, because the view title
	 * and the first fetch read these fields.
	 */
	public NewsInfoPage(Activity activity,String title,String url,String tag) {
		super(activity);
		this.title = title;
		if(title==null) this.title = "新闻动态";
		this.url = url;
		this.tag = tag;
		if(url==null) this.url = "http://www.hi.si.gov.cn/sbxwzxsbxw/";
		initView();
		initListeners();
	}

	/**
	 * Parses the news list page and stores its entries; the list is then reloaded from them.
	 * @param html
	 */
	private void parseNews(String html){
	    try {	    	
		    Document doc = Jsoup.parse(html,url);
		    // Entries are read only from the first element with class xwzx. A page without it
		    // stores nothing and leaves the list unchanged, though finally still ends the refresh.
		    Elements elements = doc.getElementsByClass("xwzx");
		    if(elements!=null&&elements.size()>0){
		    	Element element = elements.first();
		    	elements = element.getElementsByTag("li");
		    	if(elements!=null){
		    		NewsDao dao = new NewsDao(activity);
		    		for(int i=0;i<elements.size();i++){
		    			element = elements.get(i);
		    			// Each li must hold an a and an i element. A missing one throws, the catch
		    			// below handles it, and entries stored before that point stay stored.
		    			Element link = element.getElementsByTag("a").first();
		    			String title = link.text();
		    			String url = link.absUrl("href");
		    			Element timeElement = element.getElementsByTag("i").first();
		    			String posttime = timeElement.text();
		    			// Drops the first and last character of the time text, so "(abc)" becomes
		    			// "abc". Text shorter than two characters throws and lands in the catch.
		    			posttime = posttime.substring(1,posttime.length()-1);
		    			NewsInfo info = new NewsInfo();
		    			info.setPosttime(posttime);
		    			info.setUrl(url);
		    			info.setTitle(title);
		    			dao.insertNews(info);
		    		}
		    		// The fetch day is recorded and the list reloaded only after every li has
		    		// parsed; -100 is the code handleMessage reloads on.
		    		saveFetchedNews();
		    		sendWhat(-100);
		    	}
		    }
	    } catch (Exception e) {
	    	showToast("资讯信息结构异常");
			e.printStackTrace();
			hideProgress();
		}finally{
			listView.onRefreshComplete();
			hideProgress();
		}
	}

	private void initView() {
		super.initView(R.layout.news_info_view, title);
		listView = findView(R.id.listview);
		TextView empty = new TextView(activity);
		empty.setGravity(Gravity.CENTER);
		empty.setText("没有数据，下拉刷新试试");
		listView.setEmptyView(empty);
		contentView.setOnClickListener(this);
		listView.setOnClickListener(this);
		ArrayList<NewsInfo> items = new ArrayList<NewsInfo>();
		// Starts the network fetch while the view is still being built. Its result reaches the
		// list later, through the -100 message.
		reload();
		adapter = new SimpleListAdapter<NewsInfo>(activity, items, R.layout.news_info_item) {
			@Override
			public void bindView(ViewHolder holder, NewsInfo obj) {
				holder.setText(R.id.tvTitle, obj.getTitle());
				holder.setText(R.id.tvPostTime, obj.getPosttime());
			}
		};
		listView.setAdapter(adapter);
	}
	
	private void initListeners(){
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(activity,
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				fetchNews();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Each item is the NewsInfo object given to the adapter, and it is passed whole as
				// the newInfo extra.
				NewsInfo newInfo = (NewsInfo) adapterView.getItemAtPosition(position);
				Intent intent = new Intent(activity,ShowNewInfoActivity.class);
				intent.putExtra("newInfo", newInfo);
				activity.startActivity(intent);
			}
		});
	}
	
	private void fetchNews() {
		{
	    	showProgress();
			// The request is posted with no parameters. onSuccess parses the page, and onFinish
			// separately closes the refresh and hides progress.
			NetworkHelper.getInstance().postRequest(url, null, new ResultCallback() {
				@Override
				public void onSuccess(final String html) {
					parseNews(html);
				}
				@Override
				public void onError(String message, int code) {
				}
				@Override
				public void onFinish(String result) {
					showToast("加载资讯失败");
					listView.onRefreshComplete();
					hideProgress();
				}
			});
		}
	}
	
	private void reload(){
		fetchNews();
	}
	
	/**
	 * 保存当前抓取资讯的是时间
	 */
	private void saveFetchedNews(){
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		// The key has the form yyyyMMdd_FetchNew_<tag> for today, so each tag gets one flag per
		// calendar day. A second fetch on the same day writes the same key, and a null tag appears
		// as the text null.
		String key = format.format(new Date())+"_FetchNew_"+tag;
		SysConfigDao configDao = new SysConfigDao(activity);
		configDao.saveConfig(key, key, "true", 1);
	}
	
	@Override
	public void onClick(View view) {
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if(msg.what==-100){
			// Reads page 0 with a page size of 20 and replaces whatever the adapter held.
			pageIndex = 0;
			NewsDao infoDao = new NewsDao(activity);
			ArrayList<NewsInfo> infos = infoDao.queryPage(pageIndex, 20);
			adapter.setItems(infos);
		}
	}

}
