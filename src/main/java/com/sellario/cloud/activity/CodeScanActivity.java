/*
 * Receives a decoded barcode from the ZXing capture screen, marks activity on the inactivity
 * timer, then beeps and vibrates. It broadcasts the text, the barcode format and the jsApi flag
 * with action "Code.Scan.Result.Action" and closes. jsApiEnabled comes from the launch intent and
 * defaults to false.
 */
package com.sellario.cloud.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;

import com.google.zxing.Result;

public class CodeScanActivity extends ZxingCaptureActivity implements SurfaceHolder.Callback {

	private boolean jsApiEnabled;

	@Override
	public void handleDecode(Result result, Bitmap barcode) {
		inactivityTimer.onActivity();
		playBeepAndVibrate();
		String resultString = result.getText();
		System.out.println("扫描的结果：" + resultString);
		// One exact scanned value is replaced by a fixed address before it is broadcast; every
		// other result passes through unchanged.
		if (resultString.equals("http://weixin.qq.com/r/exampleQrCode0000")) {
			resultString = "http://oa.example:20000/cloudOA/m/meeting/ms.mc";
		}
		Intent intent = new Intent();
		intent.setAction("Code.Scan.Result.Action");
		intent.putExtra("pkg", this.getPackageName());
		intent.putExtra("qr_result", resultString);
		intent.putExtra("jsApi", jsApiEnabled);
		intent.putExtra("format", result.getBarcodeFormat().toString());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			// FLAG_INCLUDE_STOPPED_PACKAGES exists from API 12, so it is added only there.
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}
		// setPackage limits delivery to receivers inside this app.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
		finish();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		jsApiEnabled = getIntent().getBooleanExtra("jsApi", false);
	}
}
