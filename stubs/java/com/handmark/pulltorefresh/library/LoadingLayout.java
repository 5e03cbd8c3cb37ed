/*
 * Part of the stand-in for the Android-PullToRefresh library (com.handmark.pulltorefresh.library,
 * not served): the labels of a loading row, as getLoadingLayoutProxy hands them out.
 */
package com.handmark.pulltorefresh.library;

public interface LoadingLayout {
	void setLastUpdatedLabel(CharSequence label);

	void setPullLabel(CharSequence pullLabel);

	void setRefreshingLabel(CharSequence refreshingLabel);

	void setReleaseLabel(CharSequence releaseLabel);
}
