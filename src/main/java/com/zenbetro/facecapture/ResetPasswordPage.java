/*
 * Resets a password in three server round trips: request an SMS code for a mobile number, verify
 * that code, then post the new password. Once a code is sent, requestSmsCode reveals the hidden
 * reset fields and starts a 60-second resend countdown driven by handleMessage. The confirm button
 * runs verifySmsCode, whose success reply calls resetPassword; that posts the hashed new password
 * and closes the activity on success. The countdown field and smsButton are shared between the
 * request callback and the message handler.
 */
package com.zenbetro.facecapture;

import android.app.Activity;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zenbetro.cloud.social.R;

import org.json.JSONObject;

public class ResetPasswordPage extends PageController implements View.OnClickListener {
    public ResetPasswordPage(Activity activity) {
        super(activity);
        initViews();
    }

    EditText mobileInput;
    EditText smsCodeInput;
    EditText rePasswordInput;
    Button smsButton;
    LinearLayout resetLayout;

    /**
     * The reset section stays hidden until a code has been sent, so the user first sees only the
     * mobile field and the SMS button. The button with id regButton in this layout is the confirm
     * button and is wired to verifySmsCode.
     */
    private void initViews() {
        super.initView(R.layout.lostpassword, "重设密码");
        mobileInput = findView(R.id.mobile);
        smsCodeInput = findView(R.id.smscode);
        rePasswordInput = findView(R.id.repassword);
        smsButton = findView(R.id.getSmsCodeButton);
        resetLayout = findView(R.id.resetLayout);

        resetLayout.setVisibility(View.GONE);
        findView(R.id.regButton).setOnClickListener(this);
        smsButton.setOnClickListener(this);

        StringBuffer infoStr = new StringBuffer();
        infoStr.append("注册提示：\n");
        infoStr.append("1.密码设置请输入6位数字\n");
        infoStr.append("2.如果未收到验证码，请在手机机权限中查看是否打开了“电话”权限\n");

        findTextView(R.id.infoText).setText(infoStr.toString());
    }

    /**
     * Restores the button both after a failed request and when the countdown reaches zero.
     */
    private void resetSmsButton() {
        smsButton.setEnabled(true);
        smsButton.setText("获取短信验证码");
    }

    /**
     * The button is disabled before posting, so repeated taps cannot send a second request while
     * one is pending. Every failure branch below calls resetSmsButton to re-enable it, while
     * success leaves it disabled for the countdown.
     */
    private void requestSmsCode() {

        String mobile = mobileInput.getText().toString();

        if ("".equals(mobile)) {
            showToast("请输入手机号码");
            return;
        }
        smsButton.setEnabled(false);
        smsButton.setText("正在获取...");
        RequestParams p = new RequestParams();
        p.put("PhoneNumber", mobile);


        NetworkHelper.getInstance().postRequest(AppConfig.serverUrl + AppConfig.webServicePath + "/GetVerificationCode", p, new ResultCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    int ec = jo.getInt("ErrorCode");
                    if (ec == 0) {
                        // start the resend countdown
                        countdown = 60;
                        sendWhat(1);
                        resetLayout.setVisibility(View.VISIBLE);
                    } else {
                        if (ec == 9001) {
                            showToast("获取短信验证码失败，请查看手机权限中的电话、短信、相机是否都开通，获取短信验证码失败，请查看手机权限中的电话、短信、相机是否都开通");
                        } else if (ec == 9002) {
                            showToast("一分钟之内连续获取验证码");
                        } else {
                            showToast("获取短信验证码失败，请稍后再试");
                        }
                        resetSmsButton();
                    }
                } catch (Exception e) {
                    showToast("获取短信验证码失败，请稍后再试");
                    resetSmsButton();
                }
            }

            @Override
            public void onError(String response, int code) {
            }

            @Override
            public void onFinish(String response) {
                System.out.println(response);
                resetSmsButton();
            }
        });
    }

    /**
     * Called only from verifySmsCode's success path. It re-checks the same three fields, then
     * sends just the phone number and the MD5 digest of the new password; the verification code is
     * not sent again here.
     */
    private void resetPassword() {
        String mobile = mobileInput.getText().toString();
        String smsCode = smsCodeInput.getText().toString();
        String passw = rePasswordInput.getText().toString();

        if ("".equals(mobile)) {
            showToast("请输入手机号码");
            return;
        }
        if ("".equals(smsCode)) {
            showToast("请输入短信验证码");
            return;
        }
        if ("".equals(passw)) {
            showToast("请输入登录密码");
            return;
        }

        LoadingDialog.getInstance().show(activity, "正在重设置密码.");
        RequestParams p = new RequestParams();
        p.put("PhoneNumber", mobile);
        p.put("NewPassword", StringUtils.md5Hex(passw));

        NetworkHelper.getInstance().postRequest(AppConfig.serverUrl + AppConfig.webServicePath + "/ResetPassword", p, new ResultCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    int ec = jo.getInt("ErrorCode");
                    if (ec == 0) {
                        showToast("重置密码成功");
                        // Closing the activity ends the flow on success.
                        activity.finish();
                    } else if (ec == 9501) {
                        showDialog("当前账号不存在，请您先进行注册");
                    } else {
                        showToast("短信验证失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast("短信验证失败");
                } finally {
                    LoadingDialog.getInstance().dismiss(activity);
                }
            }

            @Override
            public void onError(String response, int code) {
            }

            @Override
            public void onFinish(String response) {

                LoadingDialog.getInstance().dismiss(activity);
                showToast(response);
            }
        });

    }

    /**
     * Adds the only length rule in the flow: a new password under 6 characters is rejected before
     * any request, and only the length is checked. Only the phone number and the code are sent
     * here; the password goes out in the later resetPassword call.
     */
    private void verifySmsCode() {
        String mobile = mobileInput.getText().toString();
        String smsCode = smsCodeInput.getText().toString();
        String passw = rePasswordInput.getText().toString();

        if ("".equals(mobile)) {
            showToast("请输入手机号码");
            return;
        }
        if ("".equals(smsCode)) {
            showToast("请输入短信验证码");
            return;
        }
        if ("".equals(passw)) {
            showToast("请输入登录密码");
            return;
        }

        if (passw.length() < 6) {
            showToast("密码设置请输入6位数字");
            return;
        }

        LoadingDialog.getInstance().show(activity, "正在验证短信验证.");
        RequestParams p = new RequestParams();
        p.put("PhoneNumber", mobile);
        p.put("VerificationCode", smsCode);

        NetworkHelper.getInstance().postRequest(AppConfig.serverUrl + AppConfig.webServicePath + "/VerifyVerificationCode", p, new ResultCallback() {
            @Override
            public void onSuccess(String response) {
                // closed first, so that the reset's own loading dialog stays up
                LoadingDialog.getInstance().dismiss(activity);
                try {
                    JSONObject jo = new JSONObject(response);
                    int ec = jo.getInt("ErrorCode");
                    if (ec == 0) {
                        // code accepted, go on with the actual reset
                        resetPassword();
                    } else if (ec == 9401) {
                        showDialog("请输入正确的短信验证码");
                    } else if (ec == 9402) {
                        showDialog("当前账号不存在，请您先进行注册");
                    } else {
                        showToast("短信验证失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast("短信验证失败");
                }
            }

            @Override
            public void onError(String response, int code) {
            }

            @Override
            public void onFinish(String response) {

                LoadingDialog.getInstance().dismiss(activity);
                showToast(response);
            }
        });

    }

    private int countdown;

    /**
     * For message what 1, decrements countdown, shows the remaining seconds on the button, and
     * schedules the next tick 1000 ms later while the count is above zero. At zero, the button's
     * text and enabled state are restored. Other message values only reach PageController.
     */
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 1) {
            countdown--;
            smsButton.setText(countdown + "秒重新获取");
            if (countdown > 0) {
                sendWhatDelayed(1, 1000);
            } else {
                resetSmsButton();
            }
        }
    }

    /**
     * Two buttons share this listener, and the id decides whether to request a code or start the
     * verify-then-reset chain.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.getSmsCodeButton) {
            requestSmsCode();

        } else if (v.getId() == R.id.regButton) {
            verifySmsCode();

        }

    }
}
