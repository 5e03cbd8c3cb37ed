/*
 * Entry page of the app. On construction it goes straight to the main screen when a mobile number
 * is already stored; otherwise it requests an access token and runs a silent update check. The
 * login button checks the form, posts the phone number and an MD5 hash of the password to the
 * Login service, and on ErrorCode 0 writes the session into the static AppConfig fields, saves
 * them and opens MainActivity. The other two controls open registration, which closes this page,
 * or password recovery, which keeps it on the back stack. All three network callbacks show and
 * dismiss the same LoadingDialog singleton.
 */
package com.zenbetro.facecapture;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenbetro.cloud.social.LostPasswordActivity;
import com.zenbetro.cloud.social.MainActivity;
import com.zenbetro.cloud.social.R;
import com.zenbetro.cloud.social.RegActivity;

import org.json.JSONObject;

public class LoginPage extends PageController implements View.OnClickListener {
    public LoginPage(Activity activity) {
        super(activity);
        initViews();
    }

    Button loginButton;
    Button registerButton;
    EditText accountInput;
    EditText passwordInput;
    TextView lostPasswordView;

    /**
     * Views are bound before the session check because that check may finish the activity
     * immediately. With an empty stored mobile, the token request and the update check both start
     * from this call, as soon as the page is built.
     */
    private void initViews() {
        super.initView(R.layout.login_view_new, "登录" + AppConfig.appLabel);
        hideTitleBar();
        accountInput = findView(R.id.loginAccount);
        passwordInput = findView(R.id.loginPwd);
        loginButton = findView(R.id.loginButton);
        registerButton = findView(R.id.regButton);

        loginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);

        lostPasswordView = findView(R.id.lostPasswordButton);
        lostPasswordView.setClickable(true);
        lostPasswordView.setOnClickListener(this);


        System.out.println("Model===========:" + android.os.Build.MODEL);
        System.out.println("Brand:" + Build.DEVICE);
        System.out.println("Brand:" + Build.HARDWARE);
        System.out.println("Brand:" + Build.TYPE);
        System.out.println("Brand:" + Build.DISPLAY);


        // a stored mobile number means the user is already logged in
        if (StringUtils.isNotEmpty(AppConfig.currentUserMobile)) {
            openMainActivity();

        } else {
            fetchAccessToken();
            checkUpdateSilently();
        }
    }

    /**
     * Finishing the login activity removes it from the back stack, so Back from the main screen
     * does not return here.
     */
    private void openMainActivity() {
        Intent mainIntent = new Intent(activity, MainActivity.class);
        activity.startActivity(mainIntent);
        activity.finish();
    }

    /**
     * Also finishes this activity, unlike the lost-password link in onClick, which leaves the
     * login page underneath.
     */
    private void openRegActivity() {
        Intent regIntent = new Intent(activity, RegActivity.class);
        activity.startActivity(regIntent);
        activity.finish();
    }

    /**
     * The fields are not trimmed, so only a truly empty string is rejected. account and password
     * are final because the callback below stores them after a successful reply.
     */
    private void doLogin() {

        final String account = accountInput.getText().toString();
        final String password = passwordInput.getText().toString();

        if ("".equals(account)) {
            showToast("请输入登录名");
            return;
        }
        if ("".equals(password)) {
            showToast("请输入登录密码");
            return;
        }
        hideKeyboard();
        LoadingDialog.getInstance().show(activity, "正在登录.");
        RequestParams p = new RequestParams();
        p.put("PhoneNumber", account);
        p.put("Password", StringUtils.md5Hex(password));

        NetworkHelper.getInstance().postRequest(AppConfig.serverUrl + AppConfig.webServicePath + "/Login", p, new ResultCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    int ec = jo.getInt("ErrorCode");
                    if (ec == 0) {
                        // AppConfig.loginPassword receives the password as typed, while the server
                        // only receives its hash.
                        AppConfig.currentUserMobile = account;
                        AppConfig.loginPassword = password;
                        if (jo.has("User")) {
                            JSONObject u = jo.getJSONObject("User");
                            String ua = u.getString("UserAccount");
                            // The check covers both an empty value and the literal text "null",
                            // which org.json's getString returns for a JSON null. In either case
                            // the account, name and community fields are blanked so no earlier
                            // values remain. currentUnit is left unchanged here.
                            if (!StringUtils.isNotEmpty(ua) || "null".equals(ua)) {
                                AppConfig.currentUserAccount = "";
                                AppConfig.currentUserName = "";
                                AppConfig.currentOrgName = "";
                            } else {
                                AppConfig.currentUserAccount = u.getString("UserAccount");
                                AppConfig.currentUserName = u.getString("UserName");
                                AppConfig.currentOrgName = u.getString("BlongedCommunity");
                            }
                        }
                        // Settings are saved before navigating because openMainActivity finishes
                        // this activity.
                        AppConfig.saveSettings(activity);
                        openMainActivity();
                    } else if (ec == 9201) {
                        showDialog("您的密码输入错误，请核实，或在“忘记密码”中进行修改");
                    } else if (ec == 9202) {
                        showDialog("当前账号不存在，请您先进行注册");
                    } else {
                        showToast("登录失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast("登录失败");
                } finally {
                    LoadingDialog.getInstance().dismiss(activity);
                }
            }

            @Override
            public void onError(String response, int code) {
            }

            @Override
            public void onFinish(String response) {
                System.out.println(response);
                showToast(response);
                LoadingDialog.getInstance().dismiss(activity);
            }
        });

    }

    /**
     * Only forwards to PageController; this page handles no message values of its own.
     */
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
    }

    /**
     * Sends device details plus MD5 digests of the AppID and Secret string resources, using
     * postPlain rather than postRequest. A reply with ErrorCode 0 stores AccessToken as
     * AppConfig.ticket and saves it. Any other code or a parse failure is only logged, and the
     * ticket keeps its previous value.
     */
    public void fetchAccessToken() {
        RequestParams p = new RequestParams();
        LoadingDialog.getInstance().show(activity, "正在获取令牌");
        System.out.println("android:" + android.os.Build.VERSION.RELEASE);
        System.out.println("IMEI:" + StringUtils.getImei());
        p.put("IMEI", StringUtils.getImei());
        p.put("OS", "Android");
        p.put("OSVersion", android.os.Build.VERSION.RELEASE);
        p.put("AppID", StringUtils.md5Hex(getStringRes(R.string.AppID)));
        p.put("Secret", StringUtils.md5Hex(getStringRes(R.string.Secret)));
        NetworkHelper.getInstance().postPlain(AppConfig.serverUrl + AppConfig.webServicePath + "/GetAccessToken", p, new ResultCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    int ec = jo.getInt("ErrorCode");
                    if (ec == 0) {
                        AppConfig.ticket = jo.getString("AccessToken");

                        AppConfig.saveSettings(activity);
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
                LoadingDialog.getInstance().dismiss(activity);
            }
        });

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.regButton) {
            openRegActivity();

        } else if (v.getId() == R.id.loginButton) {
            doLogin();

        } else if (v.getId() == R.id.lostPasswordButton) {
            Intent intent = new Intent(activity, LostPasswordActivity.class);
            activity.startActivity(intent);

        }

    }

}
