/*
 * WebView that reports each scroll change to one optional listener, split by whether the vertical
 * offset is zero.
 */
package com.sellario.b2c.vbasket.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class InnerWebView extends WebView {

    public ScrollListener scrollListener;

    public InnerWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        super.onScrollChanged(l, t, oldl, oldt);
        // t is the new vertical offset. A t of 0 calls onScrollTop with no positions, and any
        // other value passes all four; with no listener nothing is reported.
        if(scrollListener!=null&&t==0){
            scrollListener.onScrollTop();
        }else if(scrollListener!=null&&t!=0){
            scrollListener.onScrolled(l,  t,  oldl, oldt);
        }
    }

    public void setOnCustomScrollChanged(ScrollListener listener)
    {
        // Replaces any earlier listener; null turns reporting off.
        this.scrollListener=listener;
    }

    public interface ScrollListener
    {
        void onScrolled(int l, int t, int oldl, int oldt);
        void onScrollTop();
    }
}
