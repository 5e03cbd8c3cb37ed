/*
 * A GridView that, under a wrap_content height, measures all of its rows instead of a bounded
 * height.
 */
package com.sellario.cloud.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MyGridView extends GridView{

	public MyGridView(Context context) {
		super(context);
	}
	
	public MyGridView(Context context,AttributeSet attrs){  
        super(context,attrs);  
    } 
	
	public MyGridView(Context context, AttributeSet attrs, int defStyle) { 
		super(context,attrs,defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
		// wrap_content时展开全部内容
		if (getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
			// A measure spec keeps the size in its low 30 bits, so shifting MAX_VALUE right by two
			// gives the largest size that fits. AT_MOST then lets the grid report its full content
			// height.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
