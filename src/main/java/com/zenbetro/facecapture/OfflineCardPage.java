/*
 * Collects a name and an ID card number, checks them, and hands them to the offline face capture
 * screen. initViews wires the start button to submit and fills in the tips text. submit stops at
 * the first failed check with a toast; otherwise it builds an OfflineCard and launches
 * OfflineFaceDetectorActivity. The class also overrides the base page's login-expiry and back
 * handling.
 */
package com.zenbetro.facecapture;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sellario.b2c.vbasket.MyApplication;
import com.sellario.cloud.model.OfflineCard;
import com.zenbetro.cloud.social.LoginActivity;
import com.zenbetro.cloud.social.OfflineFaceDetectorActivity;
import com.zenbetro.cloud.social.R;

import java.text.ParseException;

public class OfflineCardPage extends PageController implements View.OnClickListener {
	protected EditText cardNameEdit;
	protected EditText cardNumEdit;
	public OfflineCardPage(Activity activity) {
		super(activity);
		initViews();
	}

	protected void initViews() {
		super.initView(R.layout.addcard, "离线采集");
		cardNameEdit = findView(R.id.cardname);
		cardNumEdit = findView(R.id.cardnum);
		findView(R.id.startButton).setOnClickListener(this);
		showTips();
	}
	
	protected void showTips(){
		StringBuffer sb = new StringBuffer();
		sb.append("温馨提示：\n");
		sb.append("1."+"请在光照充足的环境内拍照，不要逆光\n");
		sb.append("2."+"请保持人脸居中在摄像头取景框内\n");
		sb.append("3."+ "拍摄过程中您可以眨眼或轻微摇头，有助于通过认证\n");
		sb.append("4."+ "人脸认证需连续拍照11张，请等待系统提示认证结果");
		TextView infoText = findTextView(R.id.infoText);
		infoText.setText(sb.toString());
	}
	
	protected void submit(){
		String cradnum = cardNumEdit.getText().toString();
		String cardname = cardNameEdit.getText().toString();
		// The name is checked before the number, so only one toast shows when both are empty.
		if(StringUtils.isEmpty(cardname)){
			showToast("请输入姓名");
			return;
		}
		if(StringUtils.isEmpty(cradnum)){
			showToast("请输入身份证号码");
			return;
		}
		IdCardParser idCardParser = new IdCardParser();
		// IdCardParser rejects a number in two ways: a non-empty returned message, shown as is, or
		// a ParseException, shown as a fixed message.
		try {
			String msg = idCardParser.parse(cradnum);
			if(StringUtils.isNotEmpty(msg)){
				showToast(msg);
				return;
			}
		} catch (ParseException e) {
			showToast("身份证号码输入不正确");
			return;
		}
		hideKeyboard();
		OfflineCard card = new OfflineCard();
		card.setCreatetime(System.currentTimeMillis());
		card.setName(cardname);
		card.setCradnum(cradnum);
		// The fields are cleared only after their values are copied into card, so this page shows
		// a blank form afterwards.
		cardNameEdit.setText("");
		cardNumEdit.setText("");
		Intent intent = new Intent(activity,OfflineFaceDetectorActivity.class);
		// The count of 11 matches the number of photos promised in tip 4 of showTips.
		intent.putExtra("requestCount", 11);
		intent.putExtra("idcard", card);
		activity.startActivity(intent);
	}

	@Override
	protected void showLoginExpired(String errmsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("登录过期");
		builder.setMessage(errmsg)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Stored credentials are blanked and saved before the login screen opens. That
				// screen is started from the application context, which Android requires
				// FLAG_ACTIVITY_NEW_TASK for, and then this activity is finished.
				Intent intent = new Intent(activity, LoginActivity.class);
				AppConfig.currentUserMobile = "";
				AppConfig.ticket="";
				AppConfig.loginPassword="";
				AppConfig.saveSettings(activity);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				MyApplication mApplication = MyApplication.getInstance();
				mApplication.startActivity(intent);
				activity.finish();
			}
		}).setNegativeButton("取消", null).show();
	}
	
	@Override
	public boolean onBackPressed() {
		MyApplication mApplication = MyApplication.getInstance();
		// Sends the result action broadcast before the base class handles back.
		mApplication.sendActionBroadcast("FaceDetector.Result.Action");
		return super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id==R.id.startButton){
			submit();
		}
	}
}
