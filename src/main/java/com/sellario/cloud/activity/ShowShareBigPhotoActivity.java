/*
 * Shows a full-screen TitledPage built from the "images" list and "current" string in the
 * launching Intent, and passes lifecycle and result events on to it. onCreate turns on fullscreen
 * and builds the page. finish lets the page handle back first, restores the window flags, then
 * reports RESULT_OK. onDestroy and onActivityResult forward to the page.
 */
package com.sellario.cloud.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.baidu.mobstat.StatService;
import com.zenbetro.facecapture.TitledPage;

import java.util.ArrayList;

public class ShowShareBigPhotoActivity extends Activity {

	TitledPage browser;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (browser != null)
			browser.onDestroy();
	}

	@Override
	public void finish() {
		// browser is set only in onCreate, so finish relies on onCreate having run.
		browser.onBackPressed();
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
	    // Clears only the fullscreen bit set in onCreate and keeps every other window flag.
	    lp.flags &=( ~WindowManager.LayoutParams.FLAG_FULLSCREEN);  
	    this.getWindow().setAttributes(lp);
	    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		setResult(android.app.Activity.RESULT_OK);
		super.finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		ArrayList images = (ArrayList) this.getIntent().getSerializableExtra("images");
		String current =  getIntent().getStringExtra("current");
		
		browser = new TitledPage(this,images,current);
		setContentView(browser.getRootView());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("onActivityResult");
		browser.onActivityResult(requestCode, resultCode, data);
	}
	
}
