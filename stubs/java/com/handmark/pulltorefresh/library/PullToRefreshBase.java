/*
 * Stand-in for the Android-PullToRefresh library (com.handmark.pulltorefresh.library, not
 * served): a vertical layout of a loading row, the refreshable view and a second loading row.
 * A pull down while the view is at its top opens the first row; in Mode.BOTH a pull up while it
 * is at its end opens the second. Released past the threshold, the row stays open with its
 * refreshing label and the refresh listener is called; onRefreshComplete closes it.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		PULL_FROM_START, BOTH
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** Holds the refreshable view and, over it, its empty view. */
	protected final FrameLayout refreshableFrame;
	private final T refreshableView;
	private final LoadingRow headerRow;
	private final LoadingRow footerRow;
	private final int triggerHeight;
	private final int touchSlop;
	private Mode mode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> onRefreshListener;
	private OnRefreshListener2<T> onRefreshListener2;
	private LoadingRow pullingRow;
	private boolean refreshing;
	private float startY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		triggerHeight = (int) (60 * getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		headerRow = new LoadingRow(context, "下拉刷新", "松开刷新", "正在刷新...");
		footerRow = new LoadingRow(context, "上拉加载", "松开加载", "正在加载...");
		refreshableView = createRefreshableView(context);
		refreshableFrame = new FrameLayout(context);
		refreshableFrame.addView(refreshableView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		addView(headerRow, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		addView(refreshableFrame, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		addView(footerRow, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
	}

	protected abstract T createRefreshableView(Context context);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		onRefreshListener2 = listener;
	}

	public void onRefreshComplete() {
		refreshing = false;
		headerRow.close();
		footerRow.close();
	}

	public LoadingLayout getLoadingLayoutProxy() {
		return getLoadingLayoutProxy(true, true);
	}

	/** The labels of the top row, the bottom row or both. */
	public LoadingLayout getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
		final List<LoadingRow> rows = new ArrayList<LoadingRow>();
		if (includeStart) {
			rows.add(headerRow);
		}
		if (includeEnd) {
			rows.add(footerRow);
		}
		return new LoadingLayout() {
			@Override
			public void setLastUpdatedLabel(CharSequence label) {
				for (LoadingRow row : rows) {
					row.setLastUpdatedLabel(label);
				}
			}

			@Override
			public void setPullLabel(CharSequence pullLabel) {
				for (LoadingRow row : rows) {
					row.setPullLabel(pullLabel);
				}
			}

			@Override
			public void setRefreshingLabel(CharSequence refreshingLabel) {
				for (LoadingRow row : rows) {
					row.setRefreshingLabel(refreshingLabel);
				}
			}

			@Override
			public void setReleaseLabel(CharSequence releaseLabel) {
				for (LoadingRow row : rows) {
					row.setReleaseLabel(releaseLabel);
				}
			}
		};
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			startY = ev.getY();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			checkPullStart(ev.getY());
		}
		return pullingRow != null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startY = ev.getY();
			super.onTouchEvent(ev);
			return true;
		case MotionEvent.ACTION_MOVE:
			checkPullStart(ev.getY());
			if (pullingRow != null) {
				float distance = pullingRow == headerRow ? ev.getY() - startY : startY - ev.getY();
				int height = (int) Math.max(0, distance / 2);
				pullingRow.setHeight(height);
				pullingRow.showLabel(height >= triggerHeight ? pullingRow.releaseLabel : pullingRow.pullLabel);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pullingRow != null) {
				release();
				return true;
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	/** A pull starts once the finger has moved past the touch slop towards an open end. */
	private void checkPullStart(float y) {
		if (pullingRow != null || refreshing) {
			return;
		}
		if (y - startY > touchSlop && isReadyForPullStart()) {
			pullingRow = headerRow;
		} else if (startY - y > touchSlop && mode == Mode.BOTH && isReadyForPullEnd()) {
			pullingRow = footerRow;
		}
		if (pullingRow != null) {
			startY = y;
		}
	}

	private void release() {
		LoadingRow row = pullingRow;
		pullingRow = null;
		if (row.getLayoutParams().height < triggerHeight) {
			row.close();
			return;
		}
		refreshing = true;
		row.setHeight(triggerHeight);
		row.showLabel(row.refreshingLabel);
		if (onRefreshListener2 != null) {
			if (row == headerRow) {
				onRefreshListener2.onPullDownToRefresh(this);
			} else {
				onRefreshListener2.onPullUpToRefresh(this);
			}
		} else if (onRefreshListener != null) {
			onRefreshListener.onRefresh(this);
		}
	}

	/** A loading row: its label and, under it, the last-updated label once one is set. */
	private static class LoadingRow extends LinearLayout implements LoadingLayout {
		private final TextView label;
		private final TextView lastUpdated;
		CharSequence pullLabel;
		CharSequence releaseLabel;
		CharSequence refreshingLabel;

		LoadingRow(Context context, CharSequence pullLabel, CharSequence releaseLabel,
				CharSequence refreshingLabel) {
			super(context);
			setOrientation(VERTICAL);
			setGravity(Gravity.CENTER);
			this.pullLabel = pullLabel;
			this.releaseLabel = releaseLabel;
			this.refreshingLabel = refreshingLabel;
			label = new TextView(context);
			label.setText(pullLabel);
			addView(label);
			lastUpdated = new TextView(context);
			lastUpdated.setTextSize(12);
			lastUpdated.setVisibility(GONE);
			addView(lastUpdated);
		}

		void setHeight(int height) {
			ViewGroup.LayoutParams lp = getLayoutParams();
			lp.height = height;
			setLayoutParams(lp);
		}

		void showLabel(CharSequence text) {
			label.setText(text);
		}

		void close() {
			setHeight(0);
			showLabel(pullLabel);
		}

		@Override
		public void setLastUpdatedLabel(CharSequence lastUpdatedLabel) {
			lastUpdated.setText(lastUpdatedLabel);
			lastUpdated.setVisibility(lastUpdatedLabel == null || lastUpdatedLabel.length() == 0 ? GONE : VISIBLE);
		}

		@Override
		public void setPullLabel(CharSequence pullLabel) {
			this.pullLabel = pullLabel;
			if (getLayoutParams().height == 0) {
				showLabel(pullLabel);
			}
		}

		@Override
		public void setRefreshingLabel(CharSequence refreshingLabel) {
			this.refreshingLabel = refreshingLabel;
		}

		@Override
		public void setReleaseLabel(CharSequence releaseLabel) {
			this.releaseLabel = releaseLabel;
		}
	}
}
