/*
 * Base screen built on the swipe-back library. On each resume it makes the status bar translucent
 * and tinted, and it reports pause and resume to Baidu StatService when the useStatService string
 * resource reads "true". A GestureDetector created in onCreate sees every touch through
 * dispatchTouchEvent, so subclasses must call super.onCreate before any touch arrives.
 * gestureLocked switches between swipe-back and the fling-to-close handling.
 */
package com.sellario.cloud.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.baidu.mobstat.StatService;
import com.zenbetro.cloud.social.R;
import com.zenbetro.facecapture.StatusBarHelper;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class BaseActivity extends SwipeBackActivity {

	public boolean gestureLocked;
	protected GestureDetector gestureDetector;

	private void applyStatusBar() {
		// Runs on API 19 and later only, and again on every resume.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			View rootView = findRootLayout();
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			StatusBarHelper statusBarHelper = new StatusBarHelper(this);
			statusBarHelper.setStatusBarTintEnabled(true);
			statusBarHelper.setTintResource(0);
			statusBarHelper.setTintColor(0);
		}
	}

	public void setSwipeEnabled(boolean isEnable) {
		getSwipeBackLayout().setEnableGesture(isEnable);
	}

	/**
	 * Scans the decor view's direct children for a SwipeBackLayout and returns the view tagged
	 * "rootLayout" inside the last one found; it returns null when there is none or when lookup
	 * throws.
	 */
	public View findRootLayout() {
		try {
			ViewGroup rootLayout = (ViewGroup) getWindow().getDecorView();
			View rootView = null;
			for (int i = 0; i < rootLayout.getChildCount(); i++) {
				View view = rootLayout.getChildAt(i);
				if (view instanceof SwipeBackLayout) {
					rootView = view.findViewWithTag("rootLayout");
				}
			}
			return rootView;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The flag and swipe-back are kept opposite: a locked screen disables swipe-back.
	 */
	public void setGestureLocked(boolean locked) {
		this.gestureLocked = locked;
		getSwipeBackLayout().setEnableGesture(!locked);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector's return value is ignored, so the event is always passed on to normal
		// dispatch as well.
		this.gestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.gestureDetector = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener() {
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						// a swipe to the right closes the page while gestures are locked
						if ((gestureLocked)
								&& (e2.getRawX() - e1.getRawX() > 300.0F)) {
							// The lock is released and swipe-back is restored before closing, so
							// the fields are consistent if finish is overridden to keep the screen
							// open.
							gestureLocked = false;
							getSwipeBackLayout().setEnableGesture(true);
							finish();
							return true;
						}
						return super.onFling(e1, e2, velocityX, velocityY);
					}
				});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Boolean.parseBoolean ignores case, so any resource text other than "true" turns tracking
		// off.
		if (Boolean.parseBoolean(getResources()
				.getString(R.string.useStatService))) {
			StatService.onPause(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		applyStatusBar();
		if (Boolean.parseBoolean(getResources()
				.getString(R.string.useStatService))) {
			StatService.onResume(this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return this.gestureDetector.onTouchEvent(event);
	}
}
