/*
 * Uses a PhotoPicker as its whole content view, with a selection limit read from the launch
 * intent's "maxSelect" extra. Activity results are forwarded to the picker, and finish goes ahead
 * only when the picker's onBackPressed returns false.
 */
package com.sellario.cloud.activity;

import android.content.Intent;
import android.os.Bundle;

import com.zenbetro.facecapture.PhotoPicker;

public class SelectPhotoActivity extends BaseActivity {

	private PhotoPicker photoSelector;

	@Override
	public void finish() {
		if (!photoSelector.onBackPressed()) {
			super.finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super.onActivityResult is not called; the picker alone handles every result.
		photoSelector.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An absent extra gives 0, which is passed to the picker unchanged.
		int maxSelect = this.getIntent().getIntExtra("maxSelect", 0);
		photoSelector = new PhotoPicker(this, maxSelect);
		this.setContentView(photoSelector.getRootView());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// onBackPressed is called here for its effect on the picker; its result is ignored.
		this.photoSelector.onBackPressed();
	}

}
