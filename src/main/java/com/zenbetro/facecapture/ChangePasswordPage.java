/*
 * Builds a change-password screen that posts the old and new passwords to the ChangePassword web
 * service, each hashed with StringUtils.md5Hex, together with the signed-in user's mobile number.
 * The constructor runs initView, which assigns the two input fields that changePassword later
 * reads. A tap on the submit button runs changePassword. It checks the inputs locally, shows a
 * loading dialog and posts the request. The callback then turns the reply's ErrorCode into a
 * toast, a dialog or a login-expired prompt, and finishes the activity on success.
 */
package com.zenbetro.facecapture;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenbetro.cloud.social.R;

import org.json.JSONObject;

public class ChangePasswordPage extends PageController implements View.OnClickListener {
    public ChangePasswordPage(Activity activity) {
        super(activity);
        // initView has to run here, because changePassword dereferences oldPwdInput and
        // newPwdInput, which are only assigned inside initView.
        initView();
    }


    private void initView() {
        this.initView(R.layout.mod_pwd_view, "修改密码");
        oldPwdInput = this.findView(R.id.oldpwd);
        this.findView(R.id.modPwdButton).setOnClickListener(this);

        newPwdInput = this.findView(R.id.newpwd);
        TextView text = this.findTextView(R.id.infoText);

        // The info text is a fixed hint: passwords are six digits, and the phone permission should
        // be checked if no verification code arrives.
        StringBuffer buffer = new StringBuffer();

        String line = "注册提示：\n1.密码设置请输入6位数字\n2.如果未收到验证码，请在手机机权限中查看是否打开了“电话”权限\n";
        buffer.append(line);

        text.setText(buffer.toString());
    }

    private void changePassword() {
        String oldPwd = oldPwdInput.getText().toString().trim();
        String newPwd = newPwdInput.getText().toString().trim();


        // The checks run in order: empty old password, empty new password, then new-password
        // length. Both values are trimmed, so whitespace-only input counts as empty. Only length
        // is checked: "12345" is rejected and "123456" passes, and letters are not rejected here.
        if ("".equals(oldPwd)) {
            showToast("请输入您的原始密码");
            return;
        }

        if ("".equals(newPwd)) {
            showToast("请输入您的新密码");
            return;
        }
        if (newPwd.length() < 6) {
            showToast("密码设置请输入6位数字");
            return;
        }

        RequestParams params = new RequestParams();
        // Only hex MD5 digests of the passwords are sent; PhoneNumber tells the server which
        // account to change.
        params.put("OldPassword", StringUtils.md5Hex(oldPwd));
        params.put("NewPassword", StringUtils.md5Hex(newPwd));
        params.put("PhoneNumber", AppConfig.currentUserMobile);

        LoadingDialog.getInstance().show(activity, "正在关联...");
        String url = AppConfig.serverUrl + AppConfig.webServicePath + "/ChangePassword";
        NetworkHelper.getInstance().postRequest(url, params, new ResultCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getInt throws if ErrorCode is missing or not numeric; the catch only prints
                    // the trace, and finally still closes the loading dialog.
                    int errorCode = jsonObject.getInt("ErrorCode");
                    // 0 means success and closes the screen; 9302 means the account does not
                    // exist, 9301 means a wrong old password, 9999 and 9998 mean an expired token
                    // or a user who is not logged in; any other code gives a generic failure
                    // toast.
                    if (errorCode == 0) {
                        showToast("修改密码成功");
                        getActivity().finish();
                    } else if (errorCode == 9302) {
                        showDialog("当前账号不存在，请您先进行注册。");

                    } else if (errorCode == 9301) {
                        showDialog("原密码输入错误，请您核实 ");
                    } else if (errorCode == 9999) {
                        showLoginExpired("AccessToken过期，请重新登录");
                    } else if (errorCode == 9998) {
                        showLoginExpired("用户未登录，请重新登录");
                    } else {
                        showToast("修改密码失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    LoadingDialog.getInstance().dismiss(activity);
                }
            }

            @Override
            public void onError(String response, int code) {

            }

            @Override
            public void onFinish(String response) {
                // Transport failures close the loading dialog and show the failure message.
                LoadingDialog.getInstance().dismiss(activity);
                showToast(response);
            }
        });
    }

    EditText oldPwdInput;
    EditText newPwdInput;

    @Override
    public void onClick(View v) {
        // Only the submit button has this listener, so the id check just guards against other
        // views.
        if (R.id.modPwdButton == v.getId()) {
            changePassword();

        }
    }

}
