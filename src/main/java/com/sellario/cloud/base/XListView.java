package com.sellario.cloud.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenbetro.cloud.social.R;

/**
 * RefreshListView with a load-more footer. The pull-down refresh of RefreshListView goes to
 * XListViewListener.onRefresh; a tap on the footer, or a scroll that reaches it, goes to
 * onLoadMore.
 */
public class XListView extends RefreshListView {

	private XListViewListener xListViewListener;
	private boolean pullLoadEnable;
	private TextView footerText;
	private int listScrollState = SCROLL_STATE_IDLE;
	private boolean atEnd;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHeaderBackgroundColor(int color) {
		findViewById(R.id.refresh_list_header).setBackgroundColor(color);
	}

	/**
	 * Sets the height of the header row, in dp, and hides the header at that height.
	 */
	public void setXHeaderHeight(int height) {
		View row = findViewById(R.id.refresh_list_header_row);
		ViewGroup.LayoutParams lp = row.getLayoutParams();
		lp.height = (int) (height * getResources().getDisplayMetrics().density);
		row.setLayoutParams(lp);
		headerHeight = lp.height;
		View header = findViewById(R.id.refresh_list_header);
		header.setPadding(header.getPaddingLeft(), -headerHeight,
				header.getPaddingRight(), header.getPaddingBottom());
	}

	/**
	 * refreshStatus 1 is the state in which RefreshListView ignores pulls.
	 */
	public void setPullRefreshEnable(boolean enable) {
		if (!enable && refreshStatus == 0) {
			refreshStatus = 1;
		} else if (enable && refreshStatus == 1) {
			refreshStatus = 0;
		}
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		if (footerText == null) {
			LinearLayout footer = new LinearLayout(getContext());
			footer.setGravity(Gravity.CENTER);
			footerText = new TextView(getContext());
			int padding = (int) (12 * getResources().getDisplayMetrics().density);
			footerText.setPadding(0, padding, 0, padding);
			footerText.setGravity(Gravity.CENTER);
			footerText.setText("加载更多");
			footerText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					loadMore();
				}
			});
			footer.addView(footerText, LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			addFooterView(footer);
		}
		footerText.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setXListViewListener(XListViewListener listener) {
		xListViewListener = listener;
		setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				xListViewListener.onRefresh();
			}
		});
	}

	/**
	 * Ends a refresh: refreshStatus 3 makes the header hide and return to the pull-down state.
	 */
	public void stopRefresh() {
		if (refreshStatus == 2) {
			refreshStatus = 3;
			post(hideHeaderRunnable);
		}
	}

	private void loadMore() {
		if (pullLoadEnable && xListViewListener != null) {
			xListViewListener.onLoadMore();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		super.onScrollStateChanged(view, scrollState);
		listScrollState = scrollState;
	}

	/**
	 * A scroll by the user that brings the last row into view loads more, once each time it
	 * arrives there.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		boolean end = totalItemCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount;
		if (end && !atEnd && listScrollState != SCROLL_STATE_IDLE) {
			loadMore();
		}
		atEnd = end;
	}

	public interface XListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
