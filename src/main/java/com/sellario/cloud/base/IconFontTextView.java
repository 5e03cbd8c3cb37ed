/*
 * TextView that draws its text with the font from the fonts/iconfont.ttf asset, so its characters
 * show as icon glyphs. Every constructor ends in the five-argument one. That constructor calls the
 * parent and then applies the typeface, loading the font from assets each time an instance is
 * built.
 */
package com.sellario.cloud.base;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

/**
 * 使用自定义字体图标的TextView控件.
 *
 */
public class IconFontTextView extends TextView {
	public IconFontTextView(Context context)
	{
		// The cast is needed because a bare null would match both the AttributeSet and TabWidget
		// three-argument constructors.
		this(context,(AttributeSet)null,android.R.attr.textViewStyle);
	}
	public IconFontTextView(Context context, AttributeSet attrs) {
		this(context,attrs,android.R.attr.textViewStyle);
	}
	public IconFontTextView(Context context,AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle,null,0);
	}

	/**
	 * wrapper和navFontSize参数未使用
	 */
	public IconFontTextView(Context context, AttributeSet attrs, int defStyle,View wrapper,int navFontSize) {
		super(context, attrs, defStyle);
		// Applied after super, so this typeface replaces any typeface set through the XML
		// attributes.
		applyIconFont(context,wrapper,navFontSize);
	}
	public IconFontTextView(Context context, View wrapper) {
		this(context,null,android.R.attr.textViewStyle,wrapper,0);
	}
	public IconFontTextView(Context context, TabWidget wrapper,int navFontSize) {
		this(context,null,android.R.attr.textViewStyle,wrapper,navFontSize);
	}
	private void applyIconFont(Context context, View wrapper,int navFontSize) {
		Typeface iconFont = Typeface.createFromAsset(context.getAssets(), "fonts/iconfont.ttf");
		setTypeface(iconFont);
	} 
}
