/*
 * Builds a page where staff enter a name and an ID-card number, check them locally, then post them
 * to the VerifyIDCard web service. If the reply's ErrorCode is 0, the page stores a record and
 * opens the face detector. initViews wires the start button to onClick, which runs submitVerify.
 * The network callback reads the JSON reply and either shows a dialog or toast for the code, or
 * saves an IDCard through IdCardDao and starts FaceDetectorActivity asking for 11 captures.
 * showLoginExpired clears the stored login settings before going to the login screen.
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
import com.sellario.cloud.model.IDCard;
import com.zenbetro.cloud.social.FaceDetectorActivity;
import com.zenbetro.cloud.social.LoginActivity;
import com.zenbetro.cloud.social.R;

import java.text.ParseException;

import org.json.JSONObject;

public class StaffCollectPage extends PageController implements View.OnClickListener {
	/**
	 * Read by submitVerify and cleared after a code 0 or 9605 reply; protected so the retry
	 * subclass can reuse both fields.
	 */
	protected EditText nameField;
	protected EditText idNumberField;

	public StaffCollectPage(Activity activity) {
		super(activity);
		initViews();
	}
	/**
	 * Binds both input fields and the start button, so it must run before submitVerify can read
	 * the fields.
	 */
	protected void initViews() {
		super.initView(R.layout.addcard, "人员采集");
		nameField = findView(R.id.cardname);
		idNumberField = findView(R.id.cardnum);
		findView(R.id.startButton).setOnClickListener(this);
		showTips();
		
	}
	protected void showTips(){
		TextView infoTextView = findTextView(R.id.infoText);
        // The last tip matches the requestCount of 11 that is later passed to
        // FaceDetectorActivity.
        StringBuffer content = new StringBuffer();
        content.append("温馨提示：\n");
        content.append("1.请在光照充足的环境内拍照，不要逆光\n");
        content.append("2.请保持人脸居中在摄像头取景框内\n");
        content.append("3.拍摄过程中您可以眨眼或轻微摇头，有助于通过认证\n");
        content.append("4.人脸认证需连续拍照11张，请等待系统提示认证结果");
        infoTextView.setText(content.toString());
	}
	/**
	 * Checks run in order: empty name, empty number, then IdCardParser. A non-empty message from
	 * parse or a ParseException returns before the keyboard is hidden or any request is sent.
	 */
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
		// This loading dialog is closed in the finally block of onSuccess or in onFinish.
		LoadingDialog.getInstance().show(activity, "正在认证.");
		final String apiPath = AppConfig.serverUrl + AppConfig.webServicePath + "/VerifyIDCard";
		NetworkHelper.getInstance().postRequest(apiPath, params, new ResultCallback() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					int errorCode = jsonObject.getInt("ErrorCode");
					String tel = "属地社保局电话";
					// org.json returns the text null from getString for a JSON null, so that case
					// falls back to the default phone hint, just like a missing key.
					if (jsonObject.has("ZGYINFO")) {
						tel = jsonObject.getString("ZGYINFO");
						if (tel == null || tel.equals("null"))
							tel = "属地社保局电话";
					}
					// Only code 0 goes on to the capture step below; every other code ends with a
					// dialog, toast or login prompt.
					if (errorCode == 0) {
						// verified: go on to the face capture below
					} else if (errorCode == 9601) {
						showDialog("很抱歉，系统未找到您的信息，请核实以下情况：\n"
								+ "1.请您确认离退休人员身份证是否填写正确\n" + "2.请您拨打" + tel + "查询，是否需要进行身份证升位");
					} else if (errorCode == 9602) {
						showDialog("您还没有进行第一次人脸建模，根据社保经办机构要求，初次办理人脸建模采集，需要前往海南省社保经办机构办理。");
					} else if (errorCode == 9603) {
						showDialog("您的建模正在审核中，请耐心等待社保工作人员对您的建模进行审核，如需查询请拨打"+tel+"。");
					} else if (errorCode == 9604) {
						showDialog("您的信息目前为非正常状态，请拨打" + tel + "查询。");
					} else if (errorCode == 9605) {
						showDialog("您的本年度认证已完成，请于明年的3到6月再次登录系统进行人脸认证，谢谢！");
						nameField.setText("");
						idNumberField.setText("");
					} else if (errorCode == 9999) {
						showLoginExpired("AccessToken过期，请重新登录");
					} else if (errorCode == 9998) {
						showLoginExpired("用户未登录，请重新登录");
					} else {
						showToast("认证失败");
					}
					// Stores the raw reply as the record content, clears the inputs and hands the
					// record to the detector. A reply that fails to parse never gets here and ends
					// in the catch with a failure toast.
					if (errorCode == 0) {
						IdCardDao cardDao = new IdCardDao(activity);

						IDCard idcard = new IDCard();
						idcard.setCreatetime(System.currentTimeMillis());
						idcard.setName(name);
						idcard.setCradnum(cardnumString);
						idcard.setContent(response);
						cardDao.save(idcard);
						nameField.setText("");
						idNumberField.setText("");
						Intent intent = new Intent(StaffCollectPage.this.activity, FaceDetectorActivity.class);
						intent.putExtra("requestCount", 11);
						intent.putExtra("idcard", idcard);
						StaffCollectPage.this.activity.startActivity(intent);
					}

				} catch (Exception e) {
					showToast("认证失败");
					e.printStackTrace();
				} finally {
					LoadingDialog.getInstance().dismiss(StaffCollectPage.this.activity);
				}
			}

			@Override
			public void onFinish(String response) {
				showToast("认证失败");
				LoadingDialog.getInstance().dismiss(StaffCollectPage.this.activity);
			}

			@Override
			public void onError(String errorMessage, int errorCode) {

			}
		});

	}

    @Override
    protected void showLoginExpired(String msg) {
        // Confirming clears the saved mobile, ticket and password, saves them, starts the login
        // screen from the application context with FLAG_ACTIVITY_NEW_TASK, then finishes this
        // activity. Cancel only closes the dialog.
        new AlertDialog.Builder(getActivity()).setTitle("登录过期").setMessage(msg).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(activity, LoginActivity.class);
                AppConfig.currentUserMobile = "";
                AppConfig.ticket = "";
                AppConfig.loginPassword = "";
                AppConfig.saveSettings(activity);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MyApplication.getInstance().startActivity(intent);
                activity.finish();
            }
        }).setNegativeButton("取消",null).show();
    }
    
    @Override
    public boolean onBackPressed() {
    	// Sends the FaceDetector.Result.Action broadcast before the default back handling.
    	MyApplication.getInstance().sendActionBroadcast("FaceDetector.Result.Action");
    	return super.onBackPressed();
    }
	@Override
	public void onClick(View v) {
		// Only the start button triggers verification.
		if(v.getId() ==R.id.startButton)
			submitVerify();
	}
	
}
