/*
 * Shows one URL from the launching intent in a WebPageController and prefixes relative URLs with
 * AppConfig.serverUrl. Back keys and finish consult the controller's onBackPressed before leaving.
 * Every touch also feeds a gesture detector whose rightward fling can close the screen.
 */
package com.sellario.b2c.vbasket;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.sellario.cloud.activity.BaseActivity;
import com.zenbetro.cloud.social.R;
import com.zenbetro.facecapture.AppConfig;
import com.zenbetro.facecapture.WebPageController;
import com.zenbetro.facecapture.ActivityHelper;

public class WebViewActivity extends BaseActivity {

	private WebPageController webController;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees the event before the views dispatch it, so flings are noticed even
		// when the web content consumes the touch.
		gestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void finish() {
		if(!webController.onBackPressed()){
			super.finish();
		}
	}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		webController.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("url");
		// Values starting with "http", which includes "https", or equal to "test" are used
		// unchanged. "page.html" becomes serverUrl + "page.html".
		if(!url.startsWith("http") && !"test".equals(url)){
			url = AppConfig.serverUrl + url;
		}
		String title = getResources().getString(R.string.app_name);
		webController = new WebPageController(this, url, title,
				getIntent().getBooleanExtra("putSession", false), getIntent().getBooleanExtra("putMobile", false));
		this.setContentView(webController.getRootView());
		ActivityHelper.init(this);
		webController.applyStatusBarTint();
		
		gestureLocked=false;//toggle 滑动返回效果
		gestureDetector=new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Counts only a left-to-right move of over 300 raw pixels, whatever the velocity,
				// and only while gestureLocked is true.
				if(gestureLocked&&e2.getRawX()-e1.getRawX()>300){
                    finish();
                    return true;
                }
				return super.onFling(e1, e2, velocityX, velocityY);
			}
		});
	}

	@Override
	public void onDestroy() {
		if(webController != null){
			webController.onDestroy();//web资源回收
		}
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While onBackPressed returns true, every key returns false.
		if(webController.onBackPressed()){
			return false;
		}else{
			if ((keyCode == KeyEvent.KEYCODE_BACK) && webController.canGoBack()) {//表示按返回键
				webController.goBackInWeb();
				return true;
			}else {
				return super.onKeyDown(keyCode, event);
			}
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Returns the detector's verdict, so touches it does not use are reported as unhandled.
		return gestureDetector.onTouchEvent(event);
	}
	
}
