package com.zenbetro.facecapture;

import android.view.View;

/**
 * Implemented by views that can be handed an empty view directly.
 */
public interface EmptyViewSetter {
	/**
	 * Sets internal empty view.
	 * @param emptyView The empty view.
	 */
	void setEmptyViewInternal(View emptyView);
}
