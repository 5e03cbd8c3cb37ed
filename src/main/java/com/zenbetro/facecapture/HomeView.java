/*
 * Builds the home page on the home_view layout, wires eight entry views to one click handler, and
 * fills tvTx with three numbered install notes. Each click launches another screen. Only the
 * AddCardActivity launch (request code 1000) and the OfflineAddCardActivity launch (2000) lead
 * anywhere when they return: onActivityResult sends the returned card to its next screen with
 * requestCount 11. The stored news list is drawn by loadNews only when a message with what -100
 * reaches handleMessage.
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
import com.sellario.cloud.model.OfflineCard;
import com.zenbetro.cloud.social.AddCardActivity;
import com.zenbetro.cloud.social.FaceDetectorActivity;
import com.zenbetro.cloud.social.HelpActivity;
import com.zenbetro.cloud.social.HistoryActivity;
import com.zenbetro.cloud.social.IndentificationHistoryActivity;
import com.zenbetro.cloud.social.ManualAddCardActivity;
import com.zenbetro.cloud.social.OfflineAddCardActivity;
import com.zenbetro.cloud.social.OfflineUploadActivity;
import com.zenbetro.cloud.social.PersonModelActivity;
import com.zenbetro.cloud.social.R;
import com.zenbetro.cloud.social.ShowNewInfoActivity;

import java.util.List;

public class HomeView extends PageController implements View.OnClickListener{

    private String newsUrl = "http://www.hi.si.gov.cn/sbxwzxsbxw/";
    /**
     * Holds one row per news item. loadNews clears and refills it, so it always shows the last
     * query only.
     */
    private LinearLayout newsLayout;

    public HomeView(Activity activity) {
        super(activity);
        // The views are wired right after the base controller is built, so the page is ready once
        // the constructor returns.
        initViews();
    }

    private void initViews() {
        // Must run before the findView calls below, which look up views in the layout it sets.
        initView(R.layout.home_view, getStringRes(R.string.home_title));
        findView(R.id.renlianrenz).setOnClickListener(this);
        findView(R.id.renzhengjilu).setOnClickListener(this);
        findView(R.id.xinwendongtai).setOnClickListener(this);
        findView(R.id.offlineFace).setOnClickListener(this);
        findView(R.id.reUpload).setOnClickListener(this);
        findView(R.id.renGong).setOnClickListener(this);
        findView(R.id.renSearch).setOnClickListener(this);
        findView(R.id.renZheng).setOnClickListener(this);
        newsLayout = findView(R.id.newLayout);
        TextView tvTx = findView(R.id.tvTx);
        // Each note ends in a newline and all three are joined into one string, so the single tvTx
        // view shows them as separate lines.
        StringBuffer sbTx = new StringBuffer();
        sbTx.append("1.请使用Android安卓系统4.0版本以上的手机进行安装和使用\n");
        sbTx.append("2.新用户可以在安卓市场或百度手机助手下载APP\n");
        sbTx.append("3.安装完成后请打开APP的全部权限，以保证系统正常使用\n");
        tvTx.setText(sbTx.toString());
    }

    /**
     * Rebuilds the list from the items returned by queryPage(0, 3), one new_item row each. An
     * empty result leaves the layout blank.
     */
    private void loadNews(){
        NewsDao dao = new NewsDao(activity);
        List<NewsInfo> newInfos = dao.queryPage(0, 3);
        // Clearing first keeps repeated -100 messages from stacking duplicate rows.
        newsLayout.removeAllViews();
        for(int i = 0; i < newInfos.size(); i++){
            // Inflated with no parent, so layout attributes on new_item's root are not applied;
            // addView attaches it with the LinearLayout's defaults.
            View view = inflater.inflate(R.layout.new_item, null);
            TextView tvTopic = view.findViewById(R.id.tvTopic);
            TextView tvPosted = view.findViewById(R.id.tvPosted);
            // Declared final so the listener below captures this row's item, not a later one.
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
        // Results other than RESULT_OK are ignored. Codes 3000, 4000 and 5000 have no branch here,
        // so those results are dropped.
        if(resultCode == Activity.RESULT_OK){
            if(requestCode == 1000){
                if(data != null) {
                    IDCard idCard = (IDCard) data.getSerializableExtra("idcard");
                    // A missing extra ends the handler without opening the next screen.
                    if (idCard == null)
                        return;
                    // Example: a renlianrenz click starts AddCardActivity with 1000, which returns
                    // OK with an IDCard, and that card then goes to FaceDetectorActivity with
                    // requestCount 11.
                    Intent i = new Intent(activity, FaceDetectorActivity.class);
                    i.putExtra("requestCount", 11);
                    i.putExtra("idcard", idCard);
                    activity.startActivity(i);
                }
            }else if(requestCode == 2000){
                if(data != null) {
                    // This branch reads the same idcard key, but as an OfflineCard. An extra of
                    // another type makes the cast throw ClassCastException.
                    OfflineCard idCard = (OfflineCard) data.getSerializableExtra("idcard");
                    if (idCard == null)
                        return;
                    Intent i = new Intent(activity, OfflineAddCardActivity.class);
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
        // -100 is the only message this page acts on. Every other message stops at the base class.
        if(msg.what == -100) {
            loadNews();
        }
    }

    @Override
    public void onClick(View v) {
        // Ids are compared one by one, and a view with none of these ids does nothing.
        // xinwendongtai opens HelpActivity with cmd wt, not a news list.
        if(v.getId() == R.id.xinwendongtai){
            Intent in = new Intent(activity, HelpActivity.class);
            in.putExtra("cmd", "wt");
            activity.startActivity(in);
        }else if(v.getId() == R.id.renlianrenz){
            Intent in = new Intent(activity, AddCardActivity.class);
            // 1000 routes the returned IDCard to the FaceDetectorActivity branch of
            // onActivityResult.
            activity.startActivityForResult(in, 1000);
        }else if(v.getId() == R.id.renzhengjilu){
            startPage(HistoryActivity.class);
        }else if(v.getId() == R.id.offlineFace){
            Intent in = new Intent(activity, OfflineAddCardActivity.class);
            // 2000 sends the returned OfflineCard back into a new OfflineAddCardActivity through
            // onActivityResult.
            activity.startActivityForResult(in, 2000);
        }else if(v.getId() == R.id.reUpload){
            Intent in = new Intent(activity, OfflineUploadActivity.class);
            activity.startActivityForResult(in, 3000);
        }else if(v.getId() == R.id.renGong){
            Intent in = new Intent(activity, ManualAddCardActivity.class);
            activity.startActivityForResult(in, 4000);
        }else if(v.getId() == R.id.renSearch){
            Intent in = new Intent(activity, PersonModelActivity.class);
            activity.startActivityForResult(in, 5000);
        }else if(v.getId() == R.id.renZheng){
            Intent in = new Intent(activity, IndentificationHistoryActivity.class);
            // renSearch and renZheng both use code 5000, which onActivityResult does not handle.
            activity.startActivityForResult(in, 5000);
        }
    }
}
