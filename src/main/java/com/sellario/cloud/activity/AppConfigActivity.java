/*
 * Settings screen for the server host and port, the open-network flag and the chosen network type,
 * where 1 means APN and 2 means VPN/IPSec. All of these live in static AppConfig fields and are
 * persisted with AppConfig.saveSettings. initViews copies AppConfig into the widgets and must run
 * before bindListeners, because the listeners attach to fields it assigns. Each network button
 * works in two steps: the first press selects and saves the type, and the second press opens the
 * matching system settings screen. When that screen returns, only a connectivity warning follows.
 * The select button checks the host, saves everything and closes with RESULT_OK.
 */
package com.sellario.cloud.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sellario.cloud.base.BadgeView;
import com.zenbetro.cloud.social.R;
import com.zenbetro.facecapture.AppConfig;

public class AppConfigActivity extends BaseActivity implements View.OnClickListener {

	private Button apnButton;
	private CheckBox openNetworkBox;

	private TextView titleView;

	private EditText serverHostEdit;

	private EditText serverPortEdit;

	private BadgeView apnBadge;

	private BadgeView ipSecBadge;

	private Button ipSecButton;

	/**
	 * The dialog's only button dismisses it; any exception while building or showing it is
	 * ignored.
	 */
	private void showDialog(String info) {
		try {
			new AlertDialog.Builder(this)
					.setMessage(info)
					.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							}).show();
		} catch (Exception e) {
		}
	}

	private void initViews() {
		// A missing connection only raises a toast; the screen still loads and can be saved.
		if (!this.isNetworkAvailable()) {
			Toast.makeText(this, "网络没有打开，请打开网络", Toast.LENGTH_LONG).show();
		}
		TextView verText = this.findViewById(R.id.versionText);
		verText.setText("当前版本:" + AppConfig.appVersionName);
		titleView = this.findViewById(R.id.textView1);
		String title = "欢迎使用" + this.getResources().getString(R.string.app_name)
				+ "客户端";
		titleView.setText(title);
		((TextView) this.findViewById(R.id.textView5)).setText(this.getResources().getString(R.string.app_name)
				+ "服务器信息");
		serverHostEdit = this.findViewById(R.id.serverHost);
		serverPortEdit = this.findViewById(R.id.serverPort);
		openNetworkBox = findViewById(R.id.openNetWork);
		apnButton = this.findViewById(R.id.apnButton);
		ipSecButton = this.findViewById(R.id.ipSecButton);
		apnBadge = new BadgeView(this, apnButton);
		ipSecBadge = new BadgeView(this, ipSecButton);
		// The badge reflects the stored type; any value other than 1 or 2 leaves both buttons
		// unmarked.
		if (AppConfig.selectedNetworkType == 1) {
			apnBadge.setText("已选择");
			apnBadge.show();
		} else if (AppConfig.selectedNetworkType == 2) {
			ipSecBadge.setText("已选择");
			ipSecBadge.show();
		}
		serverHostEdit.setText(AppConfig.serverHost);
		serverPortEdit.setText(AppConfig.serverPort);
		openNetworkBox.setChecked(AppConfig.isOpenNetwork);
	}

	private void bindListeners() {
		apnButton.setOnClickListener(this);
		ipSecButton.setOnClickListener(this);
		openNetworkBox.setOnClickListener(this);
		findViewById(R.id.selectButton).setOnClickListener(this);
	}

	/**
	 * Returns true whenever an active network is connected, whether or not it is roaming, and
	 * false when there is no active network.
	 */
	protected boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return false;
		} else if (info.isRoaming()) {
			return true;
		} else {
			return true;
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v("OA", "requestCode:" + requestCode + " resultCode:" + resultCode);
		// Request code 110 comes from the APN settings launch and 111 from the VPN settings
		// launch; both only re-check connectivity, and the result code and data are ignored.
		if (requestCode == 110) {
			if (!this.isNetworkAvailable()) {
				Toast.makeText(this, "网络没有打开，请打开网络", Toast.LENGTH_LONG).show();
			}
		} else if (requestCode == 111) {
			if (!this.isNetworkAvailable()) {
				Toast.makeText(this, "网络没有打开，请打开网络", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.openNetWork) {
			// The flag changes in memory at once, but it is written to storage only through a
			// saveSettings call elsewhere, such as the select button.
			AppConfig.isOpenNetwork = openNetworkBox.isChecked();
		} else if (v.getId() == R.id.apnButton) {
			// The visible badge tells the two steps apart. When it is hidden, the press selects
			// APN, hides the other badge, saves and returns; when it is shown, the press opens the
			// system APN screen.
			if (!apnBadge.isShown()) {
				ipSecBadge.hide();
				apnBadge.setText("已选择");
				apnBadge.show();
				AppConfig.selectedNetworkType = 1;
				AppConfig.saveSettings(this);
				Toast.makeText(this, "再次点击打开APN", Toast.LENGTH_LONG).show();
				return;
			}
			Intent apnIntent = new Intent();
			apnIntent.setAction(Settings.ACTION_APN_SETTINGS);
			startActivityForResult(apnIntent, 110);
		} else if (v.getId() == R.id.ipSecButton) {
			// Same two-step flow as the APN button, but it stores type 2.
			if (!ipSecBadge.isShown()) {
				apnBadge.hide();
				ipSecBadge.setText("已选择");
				ipSecBadge.show();
				AppConfig.selectedNetworkType = 2;
				AppConfig.saveSettings(this);
				Toast.makeText(this, "再次点击打开VPN/IPSec", Toast.LENGTH_LONG)
						.show();
				return;
			}
			Intent vpnIntent = new Intent();
			vpnIntent.setAction("android.net.vpn.SETTINGS");
			startActivityForResult(vpnIntent, 111);
		} else if (v.getId() == R.id.selectButton) {
			int selectType = AppConfig.selectedNetworkType;
			if (selectType != 1) {
				selectType = AppConfig.selectedNetworkType;
			}
			// An empty host is the only input rejected; nothing else about the host or port format
			// is checked.
			if (serverHostEdit.getText().toString().equals("")) {
				showDialog("服务器地址不正确");
				return;
			}
			if (serverPortEdit.getText().toString().equals("")) {
				// An empty port is written back into the field as "80", so the read below saves
				// "80".
				serverPortEdit.setText("80");
			}
			AppConfig.isOpenNetwork = openNetworkBox.isChecked();
			AppConfig.serverHost = serverHostEdit.getText().toString();
			AppConfig.serverPort = serverPortEdit.getText().toString();
			AppConfig.saveSettings(this);
			// The result code is set before finish so the caller receives RESULT_OK; leaving with
			// back gives no OK result.
			this.setResult(Activity.RESULT_OK);
			this.finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.appconfig);
		// initViews must come first, since bindListeners uses the buttons and checkbox that it
		// assigns.
		this.initViews();
		this.bindListeners();
	}

}
