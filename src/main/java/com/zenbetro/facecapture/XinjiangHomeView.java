/*
 * Builds the home page on home_view_xj and keeps a local store of items scraped from a remote news
 * listing. At construction it starts a network request and draws the items already stored. On
 * success parseNews reads the page with Jsoup, inserts each qualifying row through NewsDao, saves
 * a day-stamped fetch record, and sends -100, which makes handleMessage redraw the list from the
 * store. Clicks open AddCardActivity for an IDCard result, the history page, or NewInfoActivity
 * with topic, code and dataURL extras. A returned IDCard goes to FaceDetectorActivity with
 * requestCount 11.
 */
package com.zenbetro.facecapture;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellario.cloud.model.IDCard;
import com.sellario.cloud.model.NewsInfo;
import com.zenbetro.cloud.social.AddCardActivity;
import com.zenbetro.cloud.social.FaceDetectorActivity;
import com.zenbetro.cloud.social.HistoryActivity;
import com.zenbetro.cloud.social.NewInfoActivity;
import com.zenbetro.cloud.social.R;
import com.zenbetro.cloud.social.ShowNewInfoActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class XinjiangHomeView extends PageController implements View.OnClickListener{

    /**
     * Used both as the request address and as the base URI that relative links are resolved
     * against during parsing.
     */
    private String newsUrl = "http://www.xjylrlzy.gov.cn/zxzx/xwdt/index.htm";
    private LinearLayout newsLayout;

    public XinjiangHomeView(Activity activity) {
        super(activity);
        initView();
    }

    /**
     * Parses the fetched listing page. It needs element id window10024 with at
     * least two tables. A missing element, table, link or date throws, and the catch turns that
     * into a toast.
     */
    private void parseNews(final String html){
        try {
            // Passing newsUrl as the base URI lets absUrl below turn relative href values into
            // absolute addresses.
            Document doc = Jsoup.parse(html, newsUrl);
            Element element = doc.getElementById("window10024");
            //window10024
            Elements tables = element.getElementsByTag("table");
            // Every tr of the second table is visited, and the size check below decides which rows
            // count as items.
            Elements rows = tables.get(1).getElementsByTag("tr");
            if(rows != null){
                NewsDao dao = new NewsDao(activity);
                for(int i = 0; i < rows.size(); i++){
                    Element row = rows.get(i);
                    // Only rows with more than two child elements are read as items.
                    if(row.children().size() > 2) {
                        Element link = row.getElementsByTag("a").first();
                        Element date = row.getElementsByClass("title_date_align_css").first();
                        String title = link.text();
                        String url = link.absUrl("href");
                        // Keeps only links whose absolute address contains xjylrlzy, so rows
                        // pointing elsewhere are not stored.
                        if (url.indexOf("xjylrlzy") != -1) {
                            String posted = date.text();
                            // Drops the first and last character, so a 12-character date text
                            // keeps its middle 10. Empty text makes substring throw, which the
                            // catch handles.
                            posted = posted.substring(1, posted.length() - 1);
                            NewsInfo newsInfo = new NewsInfo();
                            newsInfo.setPosttime(posted);
                            newsInfo.setUrl(url);
                            newsInfo.setTitle(title);
                            // Items are stored, not drawn here. The visible list is rebuilt from
                            // the store after -100.
                            dao.insertNews(newsInfo);
                        }
                    }
                }
                // Runs only when the loop finishes without an exception. A parse failure skips
                // both the record and the redraw, so the list keeps its earlier items.
                saveFetchRecord();
                sendWhat(-100);
            }
        }catch (Exception e){
            showToast("资讯信息结构异常");
            e.printStackTrace();
            hideProgress();
        }finally {
            hideProgress();
        }
    }

    private void initView() {
        initView(R.layout.home_view_xj, getStringRes(R.string.home_title));
        findView(R.id.renlianrenz).setOnClickListener(this);
        findView(R.id.banshizhin).setOnClickListener(this);
        findView(R.id.renzhengjilu).setOnClickListener(this);
        findView(R.id.xinwendongtai).setOnClickListener(this);
        newsLayout = findView(R.id.newLayout);
        // showLatestNews draws already stored items at once. Newly fetched ones appear when
        // parseNews sends -100.
        refreshNews();
        showLatestNews();
    }

    private void refreshNews(){
        requestNews();
    }

    private void requestNews(){
        // The progress shown here is hidden by parseNews's finally block or by onFinish.
        showProgress();
        NetworkHelper.getInstance().postRequest(newsUrl, null, new ResultCallback() {
            @Override
            public void onSuccess(String response) {
                // Parsing happens inside the callback, so the store changes only after a
                // successful response.
                parseNews(response);
            }

            @Override
            public void onError(String error, int errorCode) {

            }

            @Override
            public void onFinish(String response) {
                showToast("加载资讯失败");
                hideProgress();
            }
        });
    }

    /**
     * 保存取新闻记录
     */
    private void saveFetchRecord(){
        // The key is the current date as yyyyMMdd plus a fixed suffix, so every fetch on the same
        // calendar day produces the same key.
        String key = new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_FetchNew_window10024";
        SysConfigDao dao = new SysConfigDao(activity);
        dao.saveConfig(key, key, "true", 1);
    }

    /**
     * Redraws from the items returned by queryPage(0, 3), clearing old rows first. Called once at
     * start-up and again on each -100.
     */
    private void showLatestNews(){
        NewsDao dao = new NewsDao(activity);
        List<NewsInfo> newInfos = dao.queryPage(0, 3);
        newsLayout.removeAllViews();
        for(int i = 0; i < newInfos.size(); i++){
            View view = inflater.inflate(R.layout.new_item, null);
            TextView tvTopic = view.findViewById(R.id.tvTopic);
            TextView tvPosted = view.findViewById(R.id.tvPosted);
            // Final so each row's listener opens its own item.
            final NewsInfo newsInfo = newInfos.get(i);
            tvTopic.setText(newsInfo.getTitle());
            tvPosted.setText(newsInfo.getPosttime());
            newsLayout.addView(view);
            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent inn = new Intent(activity, ShowNewInfoActivity.class);
                    inn.putExtra("newInfo", newsInfo);
                    activity.startActivity(inn);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with code 1000 and a non-null IDCard continues to FaceDetectorActivity.
        // Every other result is ignored.
        if(resultCode == Activity.RESULT_OK){
            if(requestCode == 1000){
                if(data != null) {
                    IDCard idCard = (IDCard) data.getSerializableExtra("idcard");
                    if (idCard == null)
                        return;
                    Intent i = new Intent(activity, FaceDetectorActivity.class);
                    i.putExtra("requestCount", 11);
                    i.putExtra("idcard", idCard);
                    activity.startActivity(i);
                }
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // -100 is sent by parseNews after new items are stored.
        if(msg.what == -100) {
            showLatestNews();
        }
    }

    @Override
    public void onClick(View v) {
        // The code extra window10024 is the element id parseNews reads, and dataURL is the same
        // address as newsUrl.
        if(v.getId() == R.id.xinwendongtai){
            Intent in = new Intent(activity, NewInfoActivity.class);
            in.putExtra("topic", "新闻动态");
            in.putExtra("code", "window10024");
            in.putExtra("dataURL", "http://www.xjylrlzy.gov.cn/zxzx/xwdt/index.htm");
            activity.startActivity(in);
        }else if(v.getId() == R.id.renlianrenz){
            Intent in = new Intent(activity, AddCardActivity.class);
            activity.startActivityForResult(in, 1000);
        }else if(v.getId() == R.id.renzhengjilu){
            startPage(HistoryActivity.class);
        }else if(v.getId() == R.id.banshizhin){
            // banshizhin opens the same activity with its own topic, code window10040 and a
            // different listing address.
            Intent in = new Intent(activity, NewInfoActivity.class);
            in.putExtra("topic", "办事指南");
            in.putExtra("code", "window10040");
            in.putExtra("dataURL", "http://www.xjylrlzy.gov.cn/zwgk/zcjd/index.htm");
            activity.startActivity(in);
        }
    }
}
