/*
 * Adds one view to the activity's decor view, as tall as the system status_bar_height dimension
 * and pinned to the top. It stays hidden until setStatusBarTintEnabled(true), and the colour or
 * drawable calls only change its background.
 */
package com.zenbetro.facecapture;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Colours the area behind a translucent status bar: a view of the status bar's height laid over
 * the top of the window's decor view.
 */
public class StatusBarHelper {
	private final View tintView;
	private final Config config;

	public StatusBarHelper(Activity activity) {
		config = new Config(activity.getResources());
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		tintView = new View(activity);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, config.getStatusBarHeight());
		lp.gravity = Gravity.TOP;
		tintView.setLayoutParams(lp);
		// Starts hidden, so nothing shows until tinting is enabled.
		tintView.setVisibility(View.GONE);
		// Added as the decor view's last child, so it draws over the top of the content.
		decor.addView(tintView);
	}

	public void setStatusBarTintEnabled(boolean enabled) {
		tintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public void setStatusBarTintColor(int color) {
		tintView.setBackgroundColor(color);
	}

	public void setTintColor(int color) {
		setStatusBarTintColor(color);
	}

	public void setTintResource(int res) {
		tintView.setBackgroundResource(res);
	}

	public Config getConfig() {
		return config;
	}

	public static class Config {
		private final int statusBarHeight;

		Config(Resources res) {
			int id = res.getIdentifier("status_bar_height", "dimen", "android");
			// When the system dimension is not found the height is 0, and the tint view takes no
			// space.
			statusBarHeight = id > 0 ? res.getDimensionPixelSize(id) : 0;
		}

		public int getStatusBarHeight() {
			return statusBarHeight;
		}
	}
}
