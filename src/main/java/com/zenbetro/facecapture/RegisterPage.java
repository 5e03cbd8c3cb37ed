/*
 * Runs the phone registration form. The SMS button posts the number to GetVerificationCode. On
 * success it starts a once-per-second countdown driven by message 1 through handleMessage, and on
 * failure it restores the button. The register button is enabled only while the agreement box is
 * checked. It validates the fields and posts them, with the hashed password, to Register. On
 * success it stores the mobile number and password in AppConfig and replaces this activity with
 * MainActivity.
 */
package com.zenbetro.facecapture;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zenbetro.cloud.social.MainActivity;
import com.zenbetro.cloud.social.R;
import com.zenbetro.cloud.social.ReadMeActivity;

import org.json.JSONObject;

public class RegisterPage extends PageController implements OnClickListener{
	
	EditText mobileEdit ;
	EditText smsCodeEdit ;
	EditText confirmPasswordEdit ;
	EditText passwordEdit ;
	Button smsCodeButton ;
	Button registerButton ;
	CheckBox agreeCheckBox ;
	/**
	 * Seconds left before the SMS button can be used again. It is set in requestSmsCode and
	 * decremented by handleMessage.
	 */
	private int countdownSeconds ;
	
	public RegisterPage(Activity activity) {
		super(activity);
		initViews() ;
	}
	
	private void initViews(){
		super.initView(R.layout.reg_view, "注册");
		passwordEdit = findView(R.id.loginPassword);
		confirmPasswordEdit = findView(R.id.regpassword);
		mobileEdit = findView(R.id.regMobile);
		smsCodeEdit = findView(R.id.smscode);
		agreeCheckBox = findView(R.id.readedCheckBox);
		
		smsCodeButton = findView(R.id.getSmsCodeButton);
		smsCodeButton.setOnClickListener(this);
		
		// This page shows no back button.
		this.backButton.setVisibility(View.GONE);
		
		registerButton = findView(R.id.regButton) ;
		// Stays disabled until the agreement checkbox is ticked; onClick keeps it in step with the
		// box.
		registerButton.setEnabled(false);
		registerButton.setOnClickListener(this);
		agreeCheckBox.setOnClickListener(this);
		findView(R.id.showTextButton).setOnClickListener(this);
		
		showTips() ;
	}
	
	private void showTips(){
		StringBuffer sb = new StringBuffer() ;
		sb.append("注册提示：\n") ;
		sb.append("1.密码设置请输入6位数字\n");
		sb.append("2.如果未收到验证码，请在手机机权限中查看是否打开了“电话”权限\n");
		TextView tv = findTextView(R.id.infoText) ;
		tv.setText(sb.toString());
	}

	private void resetSmsButton(){
		smsCodeButton.setEnabled(true);
		smsCodeButton.setText("获取短信验证码");
	}
	
	/**
	 * 请求获取短信验证码
	 */
	private void requestSmsCode(){
		final String mobile = mobileEdit.getText().toString() ;
		// An empty number only shows a toast: no request is sent and the button stays enabled.
		if("".equals(mobile)){
			this.showToast("请输入手机号码");
			return ;
		}
		// Disabled before sending, so repeated taps cannot fire more requests while this one is
		// pending.
		smsCodeButton.setEnabled(false);
		smsCodeButton.setText("正在获取...");
		
		this.hideKeyboard();
		
		RequestParams params = new RequestParams() ;
		params.put("PhoneNumber",mobile);
		NetworkHelper.getInstance().postRequest(AppConfig.serverUrl+AppConfig.webServicePath+"/GetVerificationCode", params, new ResultCallback(){

			@Override
			public void onError(String error, int errorCode) {
				
			}

			@Override
			public void onSuccess(String response) {
				try{
					JSONObject jsonObj = new JSONObject(response);
					int errorCode = jsonObj.getInt("ErrorCode");
					if(errorCode==0){
						// handleMessage decrements before displaying, so 60 shows "59秒重新获取" first
						// and ends at 0. Each later tick is 1000 ms apart.
						countdownSeconds = 60 ;
						sendWhat(1);
					}else{
						// Each non-zero code shows its own toast, and every failure path
						// re-enables the button.
						if(errorCode==9001){
							showToast("获取短信验证码失败，请查看手机权限中的电话、短信、相机是否都开通，获取短信验证码失败，请查看手机权限中的电话、短信、相机是否都开通.");
						}else if(errorCode==9002){
							showToast("一分钟之内连续获取验证码");
						}else{
							//未知
							showToast("获取短信验证码失败，请稍后再试");
						}
						resetSmsButton() ;
					}
				}catch(Exception e){
					//数据解析异常
					showToast("获取短信验证码失败，请稍后再试");
					resetSmsButton() ;
				}
			}

			@Override
			public void onFinish(String error) {
				System.out.println(error);
				resetSmsButton();
			}});
		
	}
	
	private void register(){
		final String mobile = mobileEdit.getText().toString() ;
		String msgcode = smsCodeEdit.getText().toString() ;
		String confirmPwd = confirmPasswordEdit.getText().toString() ;
		final String password = passwordEdit.getText().toString() ;
		
		// Checks run in this order: mobile, code, password, match, length. The first failure
		// returns with a toast. Only the length is checked, so any six or more characters pass.
		if("".equals(mobile)){
			this.showToast("请输入手机号码");
			return ;
		}
		if("".equals(msgcode)){
			this.showToast("请输入短信验证码");
			return ;
		}
		if("".equals(password)){
			this.showToast("请输入设置的密码");
			return ;
		}
		if(!confirmPwd.equals(password)){
			this.showToast("确认密码不正确");
			return ;
		}
		if(password.length()<6){
			this.showToast("密码设置请输入6位数字");
			return ;
		}
		
		RequestParams params = new RequestParams() ;
		params.put("PhoneNumber", mobile);
		params.put("VerificationCode", msgcode);
		// The server receives the md5Hex form of the password, while AppConfig later keeps the
		// text as entered.
		params.put("Password", StringUtils.md5Hex(password));
		
		this.hideKeyboard();
		LoadingDialog.getInstance().show(activity, "正在注册.") ;
		NetworkHelper.getInstance().postRequest(AppConfig.serverUrl+AppConfig.webServicePath+"/Register", params, new ResultCallback(){

			@Override
			public void onError(String error, int errorCode) {
				
			}

			@Override
			public void onSuccess(String response) {
				try{
					JSONObject jsonObj = new JSONObject(response);
					int errorCode = jsonObj.getInt("ErrorCode");
					
					if(errorCode==0){
						//存入
						AppConfig.currentUserMobile = mobile ;
						AppConfig.loginPassword = password ;
						AppConfig.saveSettings(activity) ;
						//跳转到首页
						goToMain() ;
					}else{
						String msg = "注册失败，请稍后再试" ;
						// Codes 9101 and 9102 get a dialog with a specific message. Any other code
						// shows the generic toast and returns, and the finally block still
						// dismisses the loading dialog.
						if(errorCode==9101){
							//验证码错误
							msg = "请输入正确的短信验证码" ;
						}else if(errorCode==9102){
							//手机号已被注册
							msg = "该手机号已注册" ;
						}else{
							showToast(msg);
							return ;
						}
						
						showDialog(msg);
					}
				}catch(Exception e){
					//数据解析异常
					showToast("注册失败，请稍后再试");
				}finally{
					LoadingDialog.getInstance().dismiss(activity) ;
				}
			}

			@Override
			public void onFinish(String msg) {
				System.out.println(msg);
				// This callback dismisses the loading dialog and toasts the message it was given.
				LoadingDialog.getInstance().dismiss(activity);
				showToast(msg);
			}});
	}
	/**
	 * 跳转到首页
	 */
	private void goToMain(){
		Intent intent=new Intent(activity,MainActivity.class);
		activity.startActivity(intent);
		// Finishing the activity keeps the registration page out of the back stack.
		activity.finish();
	}

	@Override
	public void handleMessage(Message msg){
		super.handleMessage(msg);
		// One countdown tick reschedules itself until countdownSeconds reaches 0, which frees the
		// button again.
		if(msg.what==1){
			countdownSeconds -- ;
			smsCodeButton.setText(countdownSeconds+"秒重新获取");
			if(countdownSeconds>0){
				this.sendWhatDelayed(1, 1000L);
			}else{
				resetSmsButton() ;
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.getSmsCodeButton){
			requestSmsCode() ;
		}else if(v.getId()==R.id.regButton){
			register() ;
		}else if(v.getId()==R.id.readedCheckBox){
			// Tapping the checkbox enables or disables registration to match its new state.
			registerButton.setEnabled(agreeCheckBox.isChecked());
		}else if(v.getId()==R.id.showTextButton){
			// The agreement text opens in ReadMeActivity.
			startPage(ReadMeActivity.class);
		}
	}

}
