/*
 * Reuses the staff collection page but replaces how the verification reply is handled, so that
 * more ErrorCode values can still lead to face capture. A startCapture flag starts true, and each
 * branch that should end with only a message clears it. For code 9603, the CPE001 model status and
 * whether AppConfig.currentUserAccount is set decide the result. The final error code, which some
 * branches rewrite to 9602, goes to FaceDetectorActivity as the flag extra, together with the
 * saved IDCard and the 11-capture count.
 */
package com.zenbetro.facecapture;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.sellario.cloud.model.IDCard;
import com.zenbetro.cloud.social.FaceDetectorActivity;

import java.text.ParseException;

import org.json.JSONObject;

public class StaffCollectRetryPage extends StaffCollectPage implements View.OnClickListener {
public StaffCollectRetryPage(Activity activity)  {
	super(activity);
	initViews();
}
@Override
protected void submitVerify() {
	final String cardnumString = idNumberField.getText().toString();
	final String name = nameField.getText().toString();

	if (StringUtils.isEmpty(name)) {
		showToast("请输入姓名");
		return;
	}
	if (StringUtils.isEmpty(cardnumString)) {
		showToast("请输入身份证号码");
		return;
	}
	IdCardParser parser = new IdCardParser();
	try {
		String errmsg = parser.parse(cardnumString);
		if (StringUtils.isNotEmpty(errmsg)) {
			showToast(errmsg);
			return;
		}
	} catch (ParseException e) {
		showToast("身份证号码输入不正确");
		return;
	}

	hideKeyboard();

	RequestParams params = new RequestParams();

	params.put("Name", name);
	params.put("IDCardNo", cardnumString);
	LoadingDialog.getInstance().show(activity, "正在认证.");
	final String apiPath =AppConfig.serverUrl + AppConfig.webServicePath +"/VerifyIDCard";
	NetworkHelper.getInstance().postRequest(apiPath, params, new ResultCallback() {
		@Override
		public void onSuccess(String response) {
			try {
				JSONObject jsonObject = new JSONObject(response);
				int errorCode = jsonObject.getInt("ErrorCode");
				// Stays 0 when the reply has no CPE001, so a 9603 reply without it takes the
				// status-0 branch.
				int modelStatus=0;
				String tel="属地社保局电话";
				if (jsonObject.has("ZGYINFO")) {
					tel = jsonObject.getString("ZGYINFO");
					if (tel == null || tel.equals("null"))
						tel = "属地社保局电话";
				}
				if (jsonObject.has("CPE001")) {
					modelStatus = jsonObject.getInt("CPE001");
				}
				// whether to open the face capture screen afterwards
				boolean startCapture = true;
				//CPE001 0表示未建模，3建模待审，4建模审核不通过，6建模审核取消
				if (errorCode == 0) {
					// Code 0 leaves startCapture true, so capture starts after this toast.
					showToast("已加入认证");
					
				}else if (errorCode == 9601) {
					showDialog("很抱歉，系统未找到您的信息，请核实以下情况：\n"
							+ "1.请您确认离退休人员身份证是否填写正确\n" + "2.请您拨打"+tel+"查询，是否需要进行身份证升位");
					startCapture=false;
				} else if (errorCode == 9602) {
					// With a linked staff account, 9602 goes on to capture with flag 9602; without
					// one it stops after the dialog.
					if(StringUtils.isNotEmpty(AppConfig.currentUserAccount))
	                	showToast("第一次人脸建模");
	                else {
	                    showDialog("您的账号未关联系统工作账号，请前往APP首页设置，进入工作人员入口关联工作账号。");
	                    startCapture=false;
	                }
				} else if (errorCode == 9603) {
					// Example: 9603 with CPE001 4 and a non-empty account shows the dialog and
					// toast, sets errorCode to 9602, and capture starts with flag 9602. The same
					// reply without an account stops. Statuses 3 and 5, and any value not listed
					// here, always stop.
					if(modelStatus==0){
						showDialog("当前人员人脸未建模");
						if(StringUtils.isNotEmpty(AppConfig.currentUserAccount)){
		                	showToast("第一次人脸建模");
			                errorCode=9602;
		                } else {
		                	startCapture=false;
		                }
					}else if(modelStatus==3){
						if(StringUtils.isNotEmpty(AppConfig.currentUserAccount))
		                	showDialog("当前人员人脸建模已采集完成，请进入后台系统进行审核");
		                else
		                	showDialog("当前人员人脸建模待审。");
						startCapture=false;
					}else if(modelStatus==4){
						showDialog("当前人员人脸建模审核未通过，请重新建模。");
						if(StringUtils.isNotEmpty(AppConfig.currentUserAccount)){
							showToast("重新人脸建模");
							errorCode=9602;
		                } else {
		                	startCapture=false;
		                }
					}else if(modelStatus==5){
						showDialog("当前人员人脸建模审核通过。");
						startCapture=false;
					}else if(modelStatus==6){
						showDialog("当前人员人脸建模审核取消，请重新建模。");
						if(StringUtils.isNotEmpty(AppConfig.currentUserAccount)){
		                	showToast("重新人脸建模");
			                errorCode=9602;
		                } else {
		                	startCapture=false;
		                }
					} else {
						startCapture=false;
					}
				} else if (errorCode == 9604) {
					showDialog("您的信息目前为非正常状态，请拨打"+tel+"查询。");
					startCapture=false;
				} else if (errorCode == 9605) {
					showDialog("您的本年度认证已完成，请于明年的3到6月再次登录系统进行人脸认证，谢谢！");
					nameField.setText("");
					idNumberField.setText("");
					startCapture=false;
				} else if (errorCode == 9999) {
					showLoginExpired("AccessToken过期，请重新登录");
					startCapture=false;
				} else if (errorCode == 9998) {
					showLoginExpired("用户未登录，请重新登录");
					startCapture=false;
				} else {
					showToast("认证失败");
					startCapture=false;
				}
				
				// Same save-and-launch step as the base page, but gated by startCapture instead of
				// errorCode 0.
				if (startCapture){
					IdCardDao cardDao = new IdCardDao(activity);

					IDCard idcard = new IDCard();
					idcard.setCreatetime(System.currentTimeMillis());
					idcard.setName(name);
					idcard.setCradnum(cardnumString);
					idcard.setContent(response);
					cardDao.save(idcard);
					nameField.setText("");
					idNumberField.setText("");
					Intent intent = new Intent(StaffCollectRetryPage.this.activity, FaceDetectorActivity.class);
					intent.putExtra("requestCount", 11);
					intent.putExtra("idcard", idcard);
					// Passes the code after any rewrite, so the detector receives 9602 rather than
					// 9603 for statuses 0, 4 and 6.
					intent.putExtra("flag", errorCode);
					StaffCollectRetryPage.this.activity.startActivity(intent);
				}

			} catch (Exception e) {
				showToast("认证失败");
				e.printStackTrace();
			} finally {
				// Runs whether parsing succeeded or not, closing the dialog opened before the
				// request.
				LoadingDialog.getInstance().dismiss(StaffCollectRetryPage.this.activity);
			}
		}

		@Override
		public void onFinish(String response) {
			showToast("认证失败");
			LoadingDialog.getInstance().dismiss(StaffCollectRetryPage.this.activity);
		}

		@Override
		public void onError(String errorMessage, int errorCode) {

		}
	});

}
}
