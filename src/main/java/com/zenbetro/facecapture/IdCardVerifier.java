/*
 * Checks a typed name and ID card number, posts them to the VerifyIDCard endpoint, and turns the
 * reply's ErrorCode into a toast or dialog. For ErrorCode 9603 it also reads the CPE001 value.
 * When the reply allows capture to go on, the reply text is saved with the name and number through
 * IdCardDao, both inputs are cleared and ManualFaceDetectorActivity is started with the saved
 * record and a flag. The loading dialog is shown only after local validation passes, and each
 * callback path that handles an outcome dismisses it.
 */
package com.zenbetro.facecapture;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.sellario.cloud.model.IDCard;
import com.zenbetro.cloud.social.ManualFaceDetectorActivity;

import java.text.ParseException;

import org.json.JSONObject;

/**
 * 身份证验证界面
 */
public class IdCardVerifier extends IdCardVerifyPage implements View.OnClickListener {

    public IdCardVerifier(Activity activity) {
        super(activity);
    }

    @Override
    protected void verify() {
        String cardNumber = cardNumberInput.getText().toString();
        final String cardName = cardNameInput.getText().toString();

        // The name is checked before the number, so when both fields are empty only the name
        // prompt appears.
        if (StringUtils.isEmpty(cardName)) {
            showToast("请输入姓名");
            return;
        }

        if (StringUtils.isEmpty(cardNumber)) {
            showToast("请输入身份证号码");
            return;
        }

        // A non-empty message from parse and a ParseException both stop here before any request
        // is made. Only the toast text differs.
        IdCardParser parser = new IdCardParser();
        try {
            String errorMsg = parser.parse(cardNumber);

            if (StringUtils.isNotEmpty(errorMsg)) {
                showToast(errorMsg);
                return;
            }

        } catch (ParseException e) {

            showToast("身份证号码输入不正确");
            return;
        }

        // The keyboard is hidden only after every local check has passed; an early return above
        // leaves it as it is.
        hideKeyboard();

        // The number is sent exactly as typed: parse only reports problems and does not change
        // cardNumber.
        RequestParams ps = new RequestParams();
        ps.put("Name", cardName);
        ps.put("IDCardNo", cardNumber);

        LoadingDialog.getInstance().show(activity, "正在认证.");
        NetworkHelper networkHelper = NetworkHelper.getInstance();
        networkHelper.postRequest(AppConfig.serverUrl + AppConfig.webServicePath + "/VerifyIDCard", ps,
                new ResultCallback() {

                    @Override
                    public void onSuccess(String resultValue) {
                        // Any exception while reading the reply lands in the catch and shows the
                        // generic failure toast. Examples are a missing ErrorCode or a non-integer
                        // CPE001. The finally dismisses the loading dialog in every case.
                        try {
                            JSONObject jo = new JSONObject(resultValue);
                            int errorCode = jo.getInt("ErrorCode");
                            // The default hint text is kept when the key is absent. It is also
                            // restored when the value is JSON null, because getString turns a JSON
                            // null into the literal text "null".
                            String ZGYINFO = "属地社保局电话";

                            if (jo.has("ZGYINFO")) {
                                ZGYINFO = jo.getString("ZGYINFO");
                                if (ZGYINFO == null || ZGYINFO.equals("null")) {
                                    ZGYINFO = "属地社保局电话";
                                }
                            }

                            // A missing CPE001 counts as 0, so a 9603 reply without it takes the
                            // not-yet-modelled branch.
                            int cpe001 = 0;
                            if (jo.has("CPE001")) {
                                cpe001 = jo.getInt("CPE001");
                            }

                            // This stays true only in these cases: ErrorCode 0; 9602 with a
                            // current user account; or 9603 with CPE001 0, 4 or 6 and a current
                            // user account.
                            boolean iscontinue = true;

                            //如果errorcode=0，则身份证认证通过
                            int flag = 1002;
                            if (errorCode == 0) {
                                flag = errorCode;
                                showToast("已加入认证");
                            } else if (errorCode == 9601) {
                                showDialog("很抱歉，系统未找到您的信息，请核实以下情况：\n1.请您确认离退休人员身份证是否填写正确\n2.请您拨打" + ZGYINFO + "查询，是否需要进行身份证升位");
                                iscontinue = false;
                            } else if (errorCode == 9602) {
                                // The double negative means the account string is empty, and only
                                // then does this branch stop the flow.
                                if (!StringUtils.isNotEmpty(AppConfig.currentUserAccount)) {
                                    showDialog("您的账号未关联系统工作账号，请前往APP首页设置，进入工作人员入口关联工作账号。");
                                    iscontinue = false;
                                } else {
                                    showToast("第一次人脸建模");
                                }
                            } else if (errorCode == 9603) {//进入人脸采集页面
                                if (cpe001 == 0) {// 未建档
                                    showDialog("当前人员人脸未建模");
                                    if (!StringUtils.isNotEmpty(AppConfig.currentUserAccount)) {
                                        iscontinue = false;
                                    } else {
                                        showToast("第一次人脸建模");
                                    }
                                } else if (cpe001 == 3) {
                                    // For CPE001 3 both branches stop the flow; the account only
                                    // decides which dialog text appears.
                                    if (!StringUtils.isNotEmpty(AppConfig.currentUserAccount)) {
                                        showDialog("当前人员人脸建模待审。");
                                        iscontinue = false;
                                    } else {
                                        showDialog("当前人员人脸建模已采集完成，请进入后台系统进行审核");
                                        iscontinue = false;
                                    }

                                } else if (cpe001 == 4) {
                                    showDialog("当前人员人脸建模审核未通过，请重新建模。");
                                    if (!StringUtils.isNotEmpty(AppConfig.currentUserAccount)) {
                                        iscontinue = false;
                                    } else {
                                        showToast("重新人脸建模");
                                    }
                                } else if (cpe001 == 5) {
                                    showDialog("当前人员人脸建模审核通过。");
                                    iscontinue = false;
                                } else if (cpe001 == 6) {
                                    showDialog("当前人员人脸建模审核取消，请重新建模。");


                                    if (!StringUtils.isNotEmpty(AppConfig.currentUserAccount)) {
                                        iscontinue = false;
                                    } else {
                                        showToast("重新人脸建模");
                                    }
                                } else {
                                    iscontinue = false;
                                }

                            } else if (errorCode == 9604) {
                                showDialog("您的信息目前为非正常状态，请拨打" + ZGYINFO + "查询。");
                                iscontinue = false;
                            } else if (errorCode == 9605) {
                                // Only this stop path clears the inputs; the others keep them so
                                // the user can correct and retry.
                                showDialog("您的本年度认证已完成，请于明年的3到6月再次登录系统进行人脸认证，谢谢！");
                                cardNameInput.setText("");
                                cardNumberInput.setText("");
                                iscontinue = false;
                            } else if (errorCode == 9999) {
                                showLoginExpired("AccessToken过期，请重新登录");
                                iscontinue = false;
                            } else if (errorCode == 9998) {
                                showLoginExpired("用户未登录，请重新登录");
                                iscontinue = false;
                            } else {
                                showToast("认证失败");
                                iscontinue = false;
                            }

                            // The saved IDCard carries the current time in milliseconds and the
                            // raw reply as its content. The same object is then passed in the
                            // intent under "idcard".
                            if (iscontinue) {
                                // 保存当前的信息
                                IdCardDao idcardDao = new IdCardDao(activity);
                                IDCard idcard = new IDCard();
                                idcard.setCreatetime(System.currentTimeMillis());
                                idcard.setName(cardName);
                                idcard.setCradnum(cardNumber);
                                idcard.setContent(resultValue);
                                idcardDao.save(idcard);

                                cardNameInput.setText("");
                                cardNumberInput.setText("");
                                Intent intent = new Intent(activity, ManualFaceDetectorActivity.class);
                                intent.putExtra("requestCount", 11);
                                intent.putExtra("idcard", idcard);
                                intent.putExtra("flag", flag);
                                activity.startActivity(intent);
                            }

                        } catch (Exception e) {
                            showToast("认证失败");
                            e.printStackTrace();
                        } finally {
                            LoadingDialog.getInstance().dismiss(activity);
                        }
                    }

                    // This callback is treated as a failed request: it shows only the generic
                    // failure toast and dismisses the dialog, and nothing is saved.
                    @Override
                    public void onFinish(String errorMsg) {
                        showToast("认证失败");
                        LoadingDialog.getInstance().dismiss(activity);
                    }

                    // Upload progress is not used for this request.
                    @Override
                    public void onProgress(String fileName, int bytesWritten) {

                    }
                });
    }

}
