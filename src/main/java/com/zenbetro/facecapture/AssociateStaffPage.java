/*
 * Lets a user who is already identified by a stored mobile number link a staff account to it. The
 * button handler checks the two fields, posts them to the AssociateStaff web service, and turns
 * the returned ErrorCode into a toast, a dialog or a login-expired prompt. On success, the staff
 * profile in the reply is copied into the shared static AppConfig fields and saved before the
 * hosting activity is closed.
 */
package com.zenbetro.facecapture;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.zenbetro.cloud.social.R;

import org.json.JSONObject;

public class AssociateStaffPage extends PageController implements View.OnClickListener {
    public AssociateStaffPage(Activity activity) {
        super(activity);
        initViews();
    }

    EditText accountInput;
    EditText passwordInput;

    /**
     * Runs after the PageController constructor because it inflates the layout through initView
     * before looking up the inputs. The page itself is the click listener for the join button.
     */
    private void initViews() {

        super.initView(R.layout.jion_to_user, "社区工作人员入口");
        accountInput = findView(R.id.account);
        passwordInput = findView(R.id.password);
        findView(R.id.jiontoButton).setOnClickListener(this);
    }

    /**
     * Both fields are trimmed before the empty checks, so input made only of spaces is rejected.
     * The password is sent as an MD5 hex digest rather than as typed, and the logged-in mobile
     * from AppConfig identifies the user who is doing the linking.
     */
    private void associateAccount() {
        String account = accountInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        if ("".equals(account)) {
            showToast("请输入要关联的帐号");
            return;
        }
        if ("".equals(password)) {
            showToast("请输入帐号密码");
            return;
        }
        RequestParams p = new RequestParams();
        p.put("UserAccount", account);
        p.put("Password", StringUtils.md5Hex(password));
        p.put("PhoneNumber", AppConfig.currentUserMobile);

        LoadingDialog.getInstance().show(activity, "正在关联...");
        NetworkHelper.getInstance().postRequest(AppConfig.serverUrl + AppConfig.webServicePath + "/AssociateStaff", p, new ResultCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    // getInt throws when ErrorCode is missing or not numeric. That lands in the
                    // catch, which shows the generic failure toast.
                    int ec = jo.getInt("ErrorCode");
                    if (ec == 0) {
                        // Each getString throws if its key is absent. Any AppConfig fields
                        // assigned before that point are already overwritten, but the catch skips
                        // saveSettings.
                        if (jo.has("User")) {
                            JSONObject u = jo.getJSONObject("User");
                            AppConfig.currentUserAccount = u.getString("UserAccount");
                            AppConfig.currentUserName = u.getString("UserName");
                            AppConfig.currentOrgName = u.getString("BlongedCommunity");
                            AppConfig.currentUnit = u.getString("BlongedUnit");
                        }

                        AppConfig.saveSettings(activity);
                        showToast("关联成功");
                        getActivity().finish();
                    } else if (ec == 9901) {
                        showDialog("您的密码输入错误，请核实。 ");
                    } else if (ec == 9902) {
                        showDialog("当前账号不存在，请您先进行注册。");
                    } else if (ec == 9903) {
                        showDialog("当前关联账号不存在。");
                    } else if (ec == 9999) {
                        // access token expired
                        showLoginExpired("AccessToken过期，请重新登录");
                    } else if (ec == 9998) {
                        // user not logged in
                        showLoginExpired("用户未登录，请重新登录");
                    } else {
                        showToast("关联失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast("关联失败");
                } finally {
                    // Dismissed in finally so the dialog closes whichever branch ran, including
                    // the exception path.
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

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.jiontoButton) {
            associateAccount();
        }

    }
}
