/*
 * Builds a home page on the home_view_sb layout, with four entry views sharing one click listener
 * and the same three install notes in tvTx. Only the AddCardActivity launch (request code 1000)
 * expects a result: onActivityResult sends a returned IDCard to FaceDetectorActivity with
 * requestCount 11. banshizhin and xinwendongtai both open HelpActivity and differ only in the cmd
 * extra, rz or wt. Stored news is drawn by loadNews only after a message with what -100 reaches
 * handleMessage.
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
import com.zenbetro.cloud.social.HelpActivity;
import com.zenbetro.cloud.social.HistoryActivity;
import com.zenbetro.cloud.social.R;
import com.zenbetro.cloud.social.ShowNewInfoActivity;

import java.util.List;

public class SocialSecurityHomeView extends PageController implements View.OnClickListener{

    private String newsUrl = "http://www.hi.si.gov.cn/sbxwzxsbxw/";
    /**
     * loadNews clears and refills this with one row per item.
     */
    private LinearLayout newsLayout;

    public SocialSecurityHomeView(Activity activity) {
        super(activity);
        initViews();
    }

    private void initViews() {
        // Must come before the findView calls, which search the layout set here.
        initView(R.layout.home_view_sb, getStringRes(R.string.home_title));
        findView(R.id.renlianrenz).setOnClickListener(this);
        findView(R.id.banshizhin).setOnClickListener(this);
        findView(R.id.renzhengjilu).setOnClickListener(this);
        findView(R.id.xinwendongtai).setOnClickListener(this);
        newsLayout = findView(R.id.newLayout);
        TextView tvTx = findView(R.id.tvTx);
        // The three notes are joined, each ending in a newline, so one TextView shows them on
        // separate lines.
        StringBuffer sbTx = new StringBuffer();
        sbTx.append("1.请使用Android安卓系统4.0版本以上的手机进行安装和使用\n");
        sbTx.append("2.新用户可以在安卓市场或百度手机助手下载APP\n");
        sbTx.append("3.安装完成后请打开APP的全部权限，以保证系统正常使用\n");
        tvTx.setText(sbTx.toString());
    }

    /**
     * Shows the items from queryPage(0, 3) as new_item rows and replaces earlier rows. An empty
     * result leaves the holder blank.
     */
    private void loadNews(){
        NewsDao dao = new NewsDao(activity);
        List<NewsInfo> newInfos = dao.queryPage(0, 3);
        newsLayout.removeAllViews();
        for(int i = 0; i < newInfos.size(); i++){
            View view = inflater.inflate(R.layout.new_item, null);
            TextView tvTopic = view.findViewById(R.id.tvTopic);
            TextView tvPosted = view.findViewById(R.id.tvPosted);
            // Kept final so each row's listener opens its own item.
            final NewsInfo newsInfo = newInfos.get(i);
            tvTopic.setText(newsInfo.getTitle());
            tvPosted.setText(newsInfo.getPosttime());
            newsLayout.addView(view);
            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The whole NewsInfo is passed as the newInfo extra, so the viewer receives
                    // the object itself, not an id.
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
        // Only RESULT_OK with code 1000 and a non-null IDCard extra moves on. Every other result
        // is dropped.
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
        // Any other what value only reaches the base handler.
        if(msg.what == -100) {
            loadNews();
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.xinwendongtai){
            Intent in = new Intent(activity, HelpActivity.class);
            in.putExtra("cmd", "wt");
            activity.startActivity(in);
        }else if(v.getId() == R.id.renlianrenz){
            Intent in = new Intent(activity, AddCardActivity.class);
            activity.startActivityForResult(in, 1000);
        }else if(v.getId() == R.id.renzhengjilu){
            startPage(HistoryActivity.class);
        }else if(v.getId() == R.id.banshizhin){
            // Opens the same target as xinwendongtai. Only the cmd extra differs: rz here, wt
            // there.
            Intent in = new Intent(activity, HelpActivity.class);
            in.putExtra("cmd", "rz");
            activity.startActivity(in);
        }
    }
}
