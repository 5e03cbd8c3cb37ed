/*
 * Tab item view: a vertical column holding a 30dp image icon above a caption, with a BadgeView
 * attached to that column. It has two looks. activate clears the icon's colour filter and colours
 * the caption blue. deactivate greys the icon with a zero-saturation filter, greys the caption and
 * sets active to false. activate never sets active to true, so only setActive(true) marks the item
 * as selected. The touch listener highlights on press, and on release or cancel it returns to the
 * look that active records.
 */
package com.sellario.cloud.base;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenbetro.cloud.social.R;
import com.zenbetro.facecapture.AppConfig;
import com.zenbetro.facecapture.ImageUtils;
import com.zenbetro.facecapture.PageController;
import com.zenbetro.facecapture.StringUtils;

/**
 * 支持显示BadgeView功能的，自定义TabWidget标签视图。
 *
 */
public class BadgeTabItem extends LinearLayout{
	private BadgeView badge;
	private TextView topicView;
	private PageController itemView;
	private int iconSize;
	private boolean active;
	private ImageView icon;
	private String iconUrl;
	private String activeIconUrl;
	
	public BadgeTabItem(Context context, AttributeSet attrs) {
		this(context,attrs,android.R.attr.textViewStyle);
	}
	public BadgeTabItem(Context context,AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle,null,0);
	}
	
	public BadgeTabItem(Context context, AttributeSet attrs, int defStyle,View appTabView,int navFontSize) {
		super(context, attrs, defStyle);
		initLayout();
	}
	public void deactivate()
	{
		active=false;
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
		icon.setColorFilter(filter);
		topicView.setTextColor(Color.parseColor("#999999"));
	}
	
	public void activate()
	{
		icon.clearColorFilter();
		topicView.setTextColor(Color.parseColor("#55ACEE"));
	}
	public void initLayout()
	{
		setPadding(0, 0, 0, 0);
		LinearLayout layout =new LinearLayout(getContext());
		layout.setOrientation(VERTICAL);
		layout.setGravity(Gravity.CENTER);
		addView(layout,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		
		icon=new ImageView(getContext());
		icon.setImageResource(R.drawable.box_item_normal);
		icon.setId(icon.generateViewId());
		// 30dp in pixels, for example 90 px on a density-3 screen, used for both width and height.
		iconSize=(int)(getResources().getDisplayMetrics().density*30f);
		layout.addView(icon,iconSize,iconSize);
		
		topicView=new TextView(getContext());
		topicView.setId(topicView.generateViewId());
		topicView.setTextSize(12);
		topicView.setGravity(Gravity.CENTER);
		topicView.setText("item");
		topicView.setTextColor(Color.parseColor("#999999"));
		layout.addView(topicView);
		
		// Run before the badge is built, so every item starts greyed out and inactive.
		deactivate();//默认先取消活跃状态
		
		badge=new BadgeView(getContext(),layout);
		badge.setId(badge.generateViewId());
		badge.setText("");
		badge.setTextSize(7);
		badge.setBadgePosition(2);
		resetBadge();
		
		
		// Every branch returns false, so the view's own touch handling, including click handling,
		// still runs after the highlight changes.
		setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					activate();
				}
				else if(event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL){//按键弹起则判断active属性取消活跃
					if(!active)
						deactivate();
					else
						activate();
				}
				else
					return false;
				return false;
			}});
	}
	public void resetBadge()
	{
		badge.reset();
	}
	public PageController getItemView() {
		return itemView;
	}
	public void setActive(boolean active) {
		this.active=active;
		if(this.active)activate();
		else deactivate();
	}
	public void setActiveIcon(String url)
	{
		if(StringUtils.isEmpty(url)) return;
		if(url.indexOf("http://")==-1&&url.indexOf("https://")==-1)
			url=AppConfig.serverUrl+url;
		activeIconUrl=url;
		if(StringUtils.isNotEmpty(activeIconUrl))
			ImageUtils.displayImage(activeIconUrl, icon, 0);
	}
	
	/**
	 * url must be non-null, because indexOf runs with no empty check. Relative paths get the same
	 * serverUrl prefix as in setActiveIcon.
	 */
	public void setIcon(String url) {
		if(url.indexOf("http://")==-1&&url.indexOf("https://")==-1)
			url=AppConfig.serverUrl+url;
		iconUrl=url;
		ImageUtils.displayImage(iconUrl, icon, 0);
		// Greys the new icon and resets active to false, even if the item was selected.
		deactivate();
	}
	public void setItemView(PageController itemView) {
		this.itemView = itemView;
	}
	public void setTextColor(int color)
	{
		topicView.setTextColor(color);
	}
	public void setTopic(String topic) {
		topicView.setText(topic);
	}
	public void setTopicColor(int color)
	{
		topicView.setTextColor(color);
	}
}
