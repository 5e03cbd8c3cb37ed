/*
 * Shows the login page and walks the user through runtime permissions one request at a time:
 * storage first, then phone state, then location. Each result callback acts on a grant
 * (initializing AppConfig, fetching an access token, or starting location) or shows a dialog on
 * denial, then calls requestPermissions again to ask for the next missing group. Location is
 * started once in onCreate regardless, and again after a location grant.
 */
package com.zenbetro.cloud.social;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.sellario.b2c.vbasket.MyApplication;
import com.zenbetro.facecapture.AppConfig;
import com.zenbetro.facecapture.LoginPage;
import com.zenbetro.facecapture.StringUtils;

import java.util.HashSet;
import java.util.Set;

public class LoginActivity extends Activity {
	LoginPage presenter ;
	/** The request codes already asked for, so that each permission is asked once, one at a time. */
	private final Set<Integer> asked = new HashSet<>();

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		presenter = new LoginPage(this);
		setContentView(presenter.getRootView());

		//请求获取动态权限
		requestPermissions();
		// Started here without waiting for the location grant; the code 2 branch starts it again
		// once granted.
		MyApplication.getInstance().startLocation();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			super.onRequestPermissionsResult(requestCode,
					permissions,
					grantResults);

			// Only grantResults[0] is read, so for grouped requests the first permission listed
			// decides the outcome, e.g. WRITE_EXTERNAL_STORAGE for code 1.
			if (requestCode == 2) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// 申请到权限, 后再使用GPS定位信息, 开启定位功能。
					MyApplication.getInstance().startLocation();
				} else {
					presenter.showDialog("没有权限获取位置信息！请检查"+AppConfig.appLabel+"是否有获取位置权限");
				}
			} else if (requestCode == 1) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					AppConfig.initialize(this);
				} else {
					presenter.showDialog("没有权限读写SD文件！请检查"+AppConfig.appLabel+"是否有读写SD文件权限");
				}
			} else if(requestCode == 3) {
				if (grantResults[0]==PackageManager.PERMISSION_GRANTED) {
					System.out.println("IMEI:"+StringUtils.getImei());
					// The access token is fetched only after the phone-state grant; a denial shows
					// only the dialog.
					presenter.fetchAccessToken();
				} else {
					presenter.showDialog("没有读取手机标识权限！请检查"+AppConfig.appLabel+"是否有获取手机标识权限");
				}
			}
			// Chains to the next group: asked holds each code once, so a denied group is not asked
			// again and the chain ends, e.g. 1 granted, then 3, then 2, then no further request.
			requestPermissions();
		}
	}

	//请求获取动态权限的方法。
	private void requestPermissions(){
		try {
			// Checks groups in the fixed order 1, 3, 2 and sends at most one request per call;
			// asked.add returns false for a code already in the set, so that branch falls through
			// to the next.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				//获取文件读写的权限
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED && asked.add(1)) {
					ActivityCompat.requestPermissions(this, new String[]{
									Manifest.permission.WRITE_EXTERNAL_STORAGE,
									Manifest.permission.READ_EXTERNAL_STORAGE},
							1);
				}
				//获取读取手机标识的权限
				else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
						!= PackageManager.PERMISSION_GRANTED && asked.add(3)) {
					ActivityCompat.requestPermissions(this, new String[]{
									Manifest.permission.READ_PHONE_STATE},
							3);
				}
				//获取GPS的权限
				else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED && asked.add(2)) {
					ActivityCompat.requestPermissions(this, new String[]{
									Manifest.permission.ACCESS_FINE_LOCATION,
									Manifest.permission.ACCESS_COARSE_LOCATION},
							2);
				}
			}
		}catch (Exception exception){
		}
	}
}
