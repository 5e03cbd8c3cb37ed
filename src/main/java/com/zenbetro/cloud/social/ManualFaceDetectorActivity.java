/*
 * Runs face identification through FaceIdentifyPage, built from the intent's requestCount (5 if
 * absent) and its IDCard extra. Finish, activity results, destroy and permission results are all
 * forwarded to the page.
 */
package com.zenbetro.cloud.social;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.sellario.cloud.activity.BaseActivity;
import com.sellario.cloud.model.IDCard;
import com.zenbetro.facecapture.FaceIdentifyPage;

public class ManualFaceDetectorActivity extends BaseActivity {

	FaceIdentifyPage presenter ;

	@Override
	public void finish() {
		presenter.onBackPressed();
		super.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super.onActivityResult is not called; only the page handles the result.
		presenter.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int requestCount = getIntent().getIntExtra("requestCount", 5);
		IDCard idcard = (IDCard) getIntent().getSerializableExtra("idcard") ;
		presenter = new FaceIdentifyPage(this,requestCount,idcard);
		setContentView(presenter.getRootView());
	}

	@Override
	public void onDestroy() {
		// presenter stays null if onCreate did not reach its construction, so the page is told
		// only when it exists.
		if (null != presenter) {
			presenter.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		presenter.onPermissionResult(requestCode, permissions, grantResults);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
