/*
 * Tab item view whose icon is a glyph, drawn in a TextView with the fonts/iconfont.ttf asset font,
 * placed above a caption, with a BadgeView attached to the column holding both. Selection is shown
 * only through text colour. activate paints both texts red. deactivate paints both grey and clears
 * the active flag. setActive records the state. The touch listener highlights on press and, on
 * release or cancel, restores the look that active records. Every constructor ends in the
 * five-argument one, which builds the layout.
 */
package com.sellario.cloud.base;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zenbetro.cloud.social.R;
import com.zenbetro.facecapture.PageController;

/**
 * 支持显示BadgeView功能的，自定义TabWidget标签视图。
 *
 */
public class IconBadgeTabItem extends LinearLayout{
	private BadgeView badge;
	private TextView topicView;
	private PageController itemView;
	private int iconSize;
	private TextView iconView;
	private boolean active;

	public IconBadgeTabItem(Context context)
	{
		// The cast picks the AttributeSet overload; a bare null would match both the AttributeSet
		// and TabWidget three-argument constructors, and the call would not compile.
		this(context,(AttributeSet)null,android.R.attr.textViewStyle);
	}
	
	public IconBadgeTabItem(Context context, AttributeSet attrs) {
		this(context,attrs,android.R.attr.textViewStyle);
	}
	public IconBadgeTabItem(Context context,AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle,null,0);
	}
	
	public IconBadgeTabItem(Context context, AttributeSet attrs, int defStyle,View appTabView,int navFontSize) {
		super(context, attrs, defStyle);
		initLayout();
	}
	
	public IconBadgeTabItem(Context context, TabWidget wrapper,int navFontSize) {
		this(context,null,android.R.attr.textViewStyle,wrapper,navFontSize);
	}
	
	public IconBadgeTabItem(Context context, View appTabView) {
		this(context,null,android.R.attr.textViewStyle,appTabView,0);
	}
	public void deactivate()
	{
		active=false;
		topicView.setTextColor(Color.parseColor("#999999"));
		iconView.setTextColor(Color.parseColor("#999999"));
	}

	public void activate()
	{
		iconView.setTextColor(Color.parseColor("#DE4351"));
		topicView.setTextColor(Color.parseColor("#DE4351"));
	}
	public void initLayout()
	{
		setPadding(0, 0, 0, 0);
		LinearLayout layout =new LinearLayout(getContext());
		layout.setOrientation(VERTICAL);
		layout.setGravity(Gravity.CENTER);
		addView(layout,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		
		iconView=new TextView(getContext());
		iconView.setText("");
		iconView.setId(iconView.generateViewId());
		Typeface iconFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/iconfont.ttf");
		iconView.setTypeface(iconFont);
		// Any colour set here is replaced when deactivate runs near the end of initLayout.
		iconView.setTextColor(R.drawable.text_black_seletor);
		// The 28dp box in pixels, for example 84 px at density 3. setTextSize(28) is in sp, so at
		// a larger system font scale the glyph can grow past this box.
		iconSize=(int)(getResources().getDisplayMetrics().density*28f);
		iconView.setTextSize(28);
		layout.addView(iconView,iconSize,iconSize);
		
		topicView=new TextView(getContext());
		topicView.setId(topicView.generateViewId());
		topicView.setTextSize(12);
		topicView.setGravity(Gravity.CENTER);
		topicView.setText("");
		topicView.setTextColor(Color.parseColor("#999999"));
		layout.addView(topicView);
		// The layout params exist only after the addView above, so this cast depends on topicView
		// already sitting in the LinearLayout. topMargin 5 is in raw pixels.
		LinearLayout.LayoutParams lp =(android.widget.LinearLayout.LayoutParams) topicView.getLayoutParams();
		lp.topMargin=5;
		topicView.setLayoutParams(lp);
		deactivate();
		
		badge=new BadgeView(getContext(),layout);
		badge.setId(badge.generateViewId());
		badge.setText("");
		badge.setTextSize(7);
		badge.setBadgePosition(2);
		resetBadge();
		
		// Every branch returns false, so ordinary click handling on the item still runs.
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
	public String getTopicText()
	{
		return topicView.getText().toString();
	}
	public void setActive(boolean active) {
		this.active=active;
		if(this.active)activate();
		else deactivate();
	}

	/**
	 * The glyph comes from a string resource id. Resetting the colour to grey does not change
	 * active, so a selected item looks unselected until activate or setActive runs.
	 */
	public void setIconText(int res) {
		iconView.setText(res);
		iconView.setTextColor(Color.parseColor("#999999"));
	}
	public void setIconTextColor(int color)
	{
		iconView.setTextColor(color);
	}
	public void setIconTextSize(float size){
		iconView.setTextSize(size);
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
