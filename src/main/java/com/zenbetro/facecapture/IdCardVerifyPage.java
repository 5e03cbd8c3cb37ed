/*
 * Takes a person's name and ID card number, checks the number locally with IdCardParser, and posts
 * both to the VerifyIDCard web service while a loading dialog is shown. The numeric ErrorCode in
 * the reply decides what happens next. Code 0 saves an IDCard record through IdCardDao and opens
 * ManualFaceDetectorActivity with it. Codes 9998 and 9999 go to a login-expired dialog that clears
 * the stored login and opens LoginActivity. The other listed codes show explanatory dialogs, and
 * any remaining code shows a failure toast.
 */
package com.zenbetro.facecapture;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.sellario.b2c.vbasket.MyApplication;
import com.sellario.cloud.model.IDCard;
import com.zenbetro.cloud.social.LoginActivity;
import com.zenbetro.cloud.social.ManualFaceDetectorActivity;
import com.zenbetro.cloud.social.R;

import java.text.ParseException;

import org.json.JSONObject;

public class IdCardVerifyPage extends PageController implements
		View.OnClickListener {

	protected EditText cardNameInput;
	protected EditText cardNumberInput;
	public IdCardVerifyPage(Activity ctx) {
		super(ctx);
		initViews();
	}
	/**
	 * The name is checked before the number, so a form with both fields empty reports the missing
	 * name. The parser either returns a non-empty message or throws ParseException for a bad
	 * number, and both cases stop here before any network request is made.
	 */
	protected void verify() {
		String cardnum = cardNumberInput.getText().toString();
		String cardname = cardNameInput.getText().toString();
		if (StringUtils.isEmpty(cardname)) {
			showToast("请输入姓名");
			return;
		}
		if (StringUtils.isEmpty(cardnum)) {
			showToast("请输入身份证号码");
			return;
		}
		
		IdCardParser parser=new IdCardParser();
		try {
			String errorMessage=parser.parse(cardnum);
			if (StringUtils.isNotEmpty(errorMessage)) {
				showToast(errorMessage);
				return;
			}
		} catch (ParseException e) {
			showToast("身份证号码输入不正确");
			return;
		}
		// The keyboard is hidden before the loading dialog appears, so it does not cover the
		// dialog.
		hideKeyboard();
		RequestParams params=new RequestParams();
		params.put("Name", cardname);
		params.put("IDCardNo", cardnum);
		LoadingDialog.getInstance().show(activity,  "正在认证.");
		
		NetworkHelper.getInstance().postRequest(AppConfig.serverUrl+AppConfig.webServicePath+"/VerifyIDCard", params, new ResultCallback(){

			@Override
			public void onFinish(String response) {
				showToast("认证失败");
				LoadingDialog.getInstance().dismiss(activity);
			}

			@Override
			public void onError(String response, int code) {
				
			}

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jobj=new JSONObject(response);
					int errCode=jobj.getInt("ErrorCode");
					boolean startCapture=false;
					// This fallback contact text is used when the reply has no ZGYINFO field, or
					// when that field is null or the text "null". The dialogs for codes 9601, 9603
					// and 9604 include this text.
					String zgyInfo="属地社保局电话";
					if (jobj.has("ZGYINFO")) {
						zgyInfo=jobj.getString("ZGYINFO");
						if (zgyInfo==null||zgyInfo.equals("null")) {
							zgyInfo="属地社保局电话";
						}
					}
					// Only code 0 leads to face capture. Code 9605 means this year's check is
					// already done, so that branch also clears the form.
					if (errCode==0) {
						startCapture=true;
					}else if (errCode==9601) {
						showDialog("很抱歉，系统未找到您的信息，请核实以下情况：\n1.请您确认离退休人员身份证是否填写正确\n2.请您拨打"+zgyInfo+"查询，是否需要进行身份证升位");
					}else if (errCode==9602) {
						showDialog("您还没有进行第一次人脸建模，根据社保经办机构要求，初次办理人脸建模采集，需要前往海南省社保经办机构办理。");
					}else if (errCode==9603) {
						showDialog("您的建模正在审核中，请耐心等待社保工作人员对您的建模进行审核，如需查询请拨打"+zgyInfo+"。");
					}else if (errCode==9604) {
						showDialog("您的信息目前为非正常状态，请拨打"+zgyInfo+"查询。");
					}else if (errCode==9605) {
						showDialog("您的本年度认证已完成，请于明年的3到6月再次登录系统进行人脸认证，谢谢！");
						cardNameInput.setText("");
						cardNumberInput.setText("");
					}else if (errCode==9999) {
						showLoginExpired("AccessToken过期，请重新登录");
					}else if (errCode==9998) {
						showLoginExpired("用户未登录，请重新登录");
					}else {
						showToast("认证失败");
					}
					
					
					
					// The full server reply is stored as the record's content, and that record is
					// also sent to the capture screen as the "idcard" extra. The form is cleared
					// first, so it is empty when the user returns.
					if (startCapture) {
						IdCardDao dao=new IdCardDao(activity);
						IDCard idCard=new IDCard();
						idCard.setCreatetime(System.currentTimeMillis());
						idCard.setName(cardname);
						idCard.setCradnum(cardnum);
						idCard.setContent(response);
						dao.save(idCard);
						
						cardNameInput.setText("");
						cardNumberInput.setText("");
						Intent intent = new Intent(activity, ManualFaceDetectorActivity.class);
						intent.putExtra("requestCount", 1);
						intent.putExtra("idcard",idCard);
						activity.startActivity(intent);
					}
				} catch (Exception e) {
					showToast("认证失败");
					e.printStackTrace();
				}finally{
					LoadingDialog.getInstance().dismiss(activity);
				}
				
			}
	});
		}

	protected void initViews() {
		super.initView(R.layout.addcard, "人员采集");
		
		cardNameInput = findView(R.id.cardname);
		cardNumberInput = findView(R.id.cardnum);

		findView(R.id.startButton).setOnClickListener(this);
	
		showTips();
	}

	protected void showTips() {
		StringBuffer sb = new StringBuffer();
		sb.append("温馨提示：").append("\n");
		sb.append("1.请在光照充足的环境内拍照，不要逆光").append("\n");
		sb.append("2.请保持人脸居中在摄像头取景框内").append("\n");
		sb.append("3.拍摄过程中您可以眨眼或轻微摇头，有助于通过认证").append("\n");
		sb.append("4.人脸认证需连续拍照11张，请等待系统提示认证结果");
		findTextView(R.id.infoText).setText(sb.toString());
	}

	/**
	 * Choosing the positive button blanks the saved mobile, ticket and password, persists that,
	 * and starts LoginActivity from the application object with FLAG_ACTIVITY_NEW_TASK (needed
	 * when starting outside an activity), then finishes this activity. The negative button only
	 * closes the dialog.
	 */
	@Override
	protected void showLoginExpired(String message) {
		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        builder.setTitle("登录过期");
        builder.setMessage(message);
        builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				   Intent intent = new android.content.Intent(activity,
			                LoginActivity.class);
				   AppConfig.currentUserMobile="";
				   AppConfig.ticket="";
				   AppConfig.loginPassword="";
				   AppConfig.saveSettings(activity);
				   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				   MyApplication.getInstance().startActivity(intent);
			       activity.finish();
			}
		});
        builder.setNegativeButton("取消", null);
      builder.show();
	}
	
	
	@Override
	public boolean onBackPressed() {
		// The broadcast goes out before the default back handling runs.
		MyApplication.getInstance().sendActionBroadcast("FaceDetector.Result.Action");
		return super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view.getId()==R.id.startButton) {
			verify();
		}
	}
}
