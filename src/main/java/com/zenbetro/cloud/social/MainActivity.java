/*
 * Hosts the main tab page, passing it activity results, resume and back events, and asks for
 * storage and location permissions when created. Unlike the login screen, requestPermissions
 * checks both groups independently and can issue two requests in one call; only a storage result
 * (code 1) triggers another round, while a location grant starts location tracking.
 */
package com.zenbetro.cloud.social;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.sellario.b2c.vbasket.MyApplication;
import com.sellario.cloud.activity.BaseActivity;
import com.zenbetro.facecapture.AppConfig;
import com.zenbetro.facecapture.MainTabPage;

public class MainActivity extends BaseActivity {

	MainTabPage presenter ;

	@Override
	public void finish() {
		presenter.onBackPressed();
		super.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The superclass handles the result first, then the page receives the same values.
		presenter.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		presenter = new MainTabPage(this);
		setContentView(presenter.getRootView());
		//请求获取动态权限
		requestPermissions();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			super.onRequestPermissionsResult(requestCode,
					permissions,
					grantResults);

			if (requestCode == 2) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// 申请到权限, 后再使用GPS定位信息, 开启定位功能。
					MyApplication.getInstance().startLocation();
				} else {
					presenter.showDialog("没有权限获取位置信息！请检查" + AppConfig.appLabel + "是否有获取位置权限");
				}
			} else if (requestCode == 1) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					AppConfig.initialize(this);
				} else {
					presenter.showDialog("没有权限读写SD文件！请检查" + AppConfig.appLabel + "是否有读写SD文件权限");
				}
				// Runs only after a storage result; it re-checks both groups and asks again for
				// any not yet granted.
				requestPermissions();
			}
		}
	}

	@Override
	public void onResume() {
		// The page's onResume runs before the activity's own.
		presenter.onResume();
		super.onResume();
	}

	//请求获取动态权限的方法。
	private void requestPermissions() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				//获取文件读写的权限
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this, new String[]{
									Manifest.permission.WRITE_EXTERNAL_STORAGE,
									Manifest.permission.READ_EXTERNAL_STORAGE},
							1);
				}
				//获取GPS的权限
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED) {
					// A separate if rather than else-if, so with both groups missing both requests
					// are sent in the same call.
					ActivityCompat.requestPermissions(this, new String[]{
									Manifest.permission.ACCESS_FINE_LOCATION,
									Manifest.permission.ACCESS_COARSE_LOCATION},
							2);
				}
			}
		} catch (Exception exception) {
		}
	}

}
