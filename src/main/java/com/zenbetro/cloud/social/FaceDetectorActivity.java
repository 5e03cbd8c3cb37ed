/*
 * Runs face capture through FaceCaptureController, built from the launching intent's requestCount
 * (5 if absent) and a Serializable IDCard extra. Every touch reaches the controller before normal
 * dispatch, the camera is released on each pause, and permission results go to the controller
 * first.
 */
package com.zenbetro.cloud.social;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MotionEvent;

import com.sellario.cloud.model.IDCard;
import com.zenbetro.facecapture.FaceCaptureController;

public class FaceDetectorActivity extends Activity {

	FaceCaptureController presenter ;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		presenter.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// dispatchTouchEvent has already handed this event to the presenter.
		return super.onTouchEvent(event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int requestCount = getIntent().getIntExtra("requestCount", 5);
		// If the intent has no idcard extra this is null, and the null is passed to the controller
		// as is.
		IDCard idcard = (IDCard) getIntent().getSerializableExtra("idcard") ;
		presenter = new FaceCaptureController(this,requestCount,idcard);
		setContentView(presenter.getRootView());
	}

	@Override
	protected void onPause() {
		super.onPause();
		presenter.releaseCamera();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		presenter.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The superclass callback is reached only from API 23 on, where runtime permission results
		// exist; the controller gets the result on every version.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
