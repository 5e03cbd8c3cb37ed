/*
 * Checks a stored offline card against VerifyIDCard and records the outcome on the card and
 * through OfflineCardDao. When the reply allows it, the card's stored face images are then
 * uploaded to DynamicIdentify. verifyIdCard maps ErrorCode and CPE001 with the same branches as
 * the online page, except that 9605 clears nothing here. It writes one value as both status and
 * flag and saves the raw reply as the card content. faceVerify reads the user id CP0100 from that
 * content, so the identity check must succeed before the upload. Most finished outcomes end with
 * sendWhat(-101), and the loading dialog text changes from the identity check to face verification
 * between the two requests.
 */
package com.zenbetro.facecapture;

import android.app.Activity;

import com.sellario.cloud.model.OfflineCard;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 上传人员身份验证
 */
public class OfflineCardVerifier extends OfflineCardListPage {

    public OfflineCardVerifier(Activity activity) {
        super(activity);
    }


    /**
     * 验证身份证信息
     *
     * @param card
     */
    @Override
    protected void verifyIdCard(final OfflineCard card) {
        // The dialog is dismissed by onSuccess only on a stop path or an exception. On the
        // continue path it stays up and faceVerify shows it again with new text.
        LoadingDialog.getInstance().show(activity, "正在检查身份信息...");

        RequestParams ps = new RequestParams();
        ps.put("Name", card.getName());
        ps.put("IDCardNo", card.getCradnum());

        NetworkHelper networkHelper = NetworkHelper.getInstance();
        networkHelper.postRequest(AppConfig.serverUrl + AppConfig.webServicePath + "/VerifyIDCard", ps,
                new ResultCallback() {
                    @Override
                    public void onSuccess(String resultValue) {
                        boolean isContinue = true;
                        try {
                            JSONObject jo = new JSONObject(resultValue);
                            int errorCode = jo.getInt("ErrorCode");
                            // The default hint text is kept when ZGYINFO is absent or is JSON
                            // null, which getString returns as the text "null".
                            String ZGYINFO = "属地社保局电话";

                            if (jo.has("ZGYINFO")) {
                                ZGYINFO = jo.getString("ZGYINFO");
                                if (ZGYINFO == null || ZGYINFO.equals("null")) {
                                    ZGYINFO = "属地社保局电话";
                                }
                            }

                            // A missing CPE001 counts as 0, which takes the not-yet-modelled
                            // branch under 9603.
                            int cpe001 = 0;
                            if (jo.has("CPE001")) {
                                cpe001 = jo.getInt("CPE001");
                            }

                            //如果errorcode=0，则身份证认证通过
                            int flag = 1002;
                            if (errorCode == 0) {
                                flag = errorCode;
                                showToast("已加入认证");
                            } else if (errorCode == 9601) {
                                showDialog("很抱歉，系统未找到您的信息，请核实以下情况：\n1.请您确认离退休人员身份证是否填写正确\n2.请您拨打" + ZGYINFO + "查询，是否需要进行身份证升位");
                                isContinue = false;
                            } else if (errorCode == 9602) {
                                if (!StringUtils.isNotEmpty(AppConfig.currentUserAccount)) {
                                    showDialog("您的账号未关联系统工作账号，请前往APP首页设置，进入工作人员入口关联工作账号。");
                                    isContinue = false;
                                } else {
                                    showToast("第一次人脸建模");
                                }
                            } else if (errorCode == 9603) {//进入人脸采集页面
                                if (cpe001 == 0) {// 未建档
                                    showDialog("当前人员人脸未建模");
                                    if (!StringUtils.isNotEmpty(AppConfig.currentUserAccount)) {
                                        isContinue = false;
                                    } else {
                                        showToast("第一次人脸建模");
                                    }
                                } else if (cpe001 == 3) {
                                    if (!StringUtils.isNotEmpty(AppConfig.currentUserAccount)) {
                                        showDialog("当前人员人脸建模待审。");
                                        isContinue = false;
                                    } else {
                                        showDialog("当前人员人脸建模已采集完成，请进入后台系统进行审核");
                                        isContinue = false;
                                    }

                                } else if (cpe001 == 4) {
                                    showDialog("当前人员人脸建模审核未通过，请重新建模。");
                                    if (!StringUtils.isNotEmpty(AppConfig.currentUserAccount)) {
                                        isContinue = false;
                                    } else {
                                        showToast("重新人脸建模");
                                    }
                                } else if (cpe001 == 5) {
                                    showDialog("当前人员人脸建模审核通过。");
                                    isContinue = false;
                                } else if (cpe001 == 6) {
                                    showDialog("当前人员人脸建模审核取消，请重新建模。");


                                    if (!StringUtils.isNotEmpty(AppConfig.currentUserAccount)) {
                                        isContinue = false;
                                    } else {
                                        showToast("重新人脸建模");
                                    }
                                } else {
                                    isContinue = false;
                                }

                            } else if (errorCode == 9604) {
                                showDialog("您的信息目前为非正常状态，请拨打" + ZGYINFO + "查询。");
                                isContinue = false;
                            } else if (errorCode == 9605) {
                                // Unlike the online page, this branch leaves the card data as it
                                // is apart from the status update below.
                                showDialog("您的本年度认证已完成，请于明年的3到6月再次登录系统进行人脸认证，谢谢！");
                                isContinue = false;
                            } else if (errorCode == 9999) {
                                showLoginExpired("AccessToken过期，请重新登录");
                                isContinue = false;
                            } else if (errorCode == 9998) {
                                showLoginExpired("用户未登录，请重新登录");
                                isContinue = false;
                            } else {
                                showToast("认证失败");
                                isContinue = false;
                            }

                            // 不继续人脸认证时记录服务端返回的错误码
                            if (!isContinue) {
                                // Example: a 9604 reply stores 9604 as both status and flag. A
                                // continued 9602 stores 1002, and ErrorCode 0 stores 0.
                                flag = errorCode;
                            }

                            // Status and flag get the same value in both the database and the
                            // in-memory card. The content is set on the card before faceVerify,
                            // which parses it for CP0100.
                            OfflineCardDao dao = new OfflineCardDao(activity);
                            dao.updateStatus(card.getCradnum(), flag);
                            dao.updateFlag(card.getCradnum(), flag);
                            dao.updateCardContent(card.getCradnum(), resultValue);
                            card.setContent(resultValue);
                            card.setStatus(flag);
                            card.setFlag(flag);

                            // -101 is sent after the card's state is updated and before any face
                            // upload. The exception path sends it too, but onFinish does not.
                            sendWhat(-101);
                            // On the continue path the dialog is not dismissed here, because
                            // faceVerify reuses it.
                            if (isContinue) {
                                faceVerify(card, flag);
                            } else {
                                LoadingDialog.getInstance().dismiss(activity);
                            }


                        } catch (Exception e) {
                            playFailSound();
                            showToast("认证失败");
                            e.printStackTrace();
                            LoadingDialog.getInstance().dismiss(activity);
                            sendWhat(-101);


                        }
                    }

                    // A failed request leaves the card's stored status, flag and content
                    // unchanged.
                    @Override
                    public void onFinish(String errorMsg) {
                        showToast("认证失败");
                        LoadingDialog.getInstance().dismiss(activity);
                        playFailSound();
                    }

                    @Override
                    public void onProgress(String fileName, int bytesWritten) {

                    }
                });

    }


    /**
     * 上传人脸图像
     */
    protected void faceVerify(final OfflineCard card, final int commandCode) {
        // The card content must be a JSON reply holding CP0100; otherwise getString throws and the
        // outer catch reports failure.
        LoadingDialog.getInstance().show(activity, "正在人脸认证...");
        try {
            JSONObject json = new JSONObject(card.getContent());
            String userId = json.getString("CP0100");

            RequestParams ps = new RequestParams();
            // A commandCode of 0 is sent as "2002", and any other value is sent as its decimal
            // text. For example, a flag of 1002 from verifyIdCard is sent as "1002".
            if (commandCode == 0) {
                ps.put("CommandCode", "2002");
            } else {
                ps.put("CommandCode", commandCode + "");
            }

            ps.put("UserID", userId);
            ps.put("OperatorID", "");
            ps.put("Operator", AppConfig.currentUserMobile);
            ps.put("IP", StringUtils.getLocalIpAddress());
            ps.put("Source", "11");

            // The body is decoded as UTF-8 only to print it; the request itself still sends ps.
            String strReq = new String(ps.toBytes(), "UTF-8");
            System.out.println("ps:" + strReq);

            OfflineCardDao dao = new OfflineCardDao(activity);
            // Between one and eleven stored images are needed. None sets status 1010 and more than
            // eleven sets 1011. Both cases return before any request, after dismissing the dialog
            // and sending -101.
            ArrayList<String> imgList = dao.listFaces(card.getCradnum());

            if (imgList.size() == 0) {
                showDialog("没有人脸照片信息，请重新拍摄");
                dao.updateStatus(card.getCradnum(), 1010);
                LoadingDialog.getInstance().dismiss(activity);
                sendWhat(-101);
                return;
            } else if (imgList.size() > 11) {
                showDialog("人脸照片信息超过11张，请重新拍摄");
                dao.updateStatus(card.getCradnum(), 1011);
                LoadingDialog.getInstance().dismiss(activity);
                sendWhat(-101);
                return;
            }

            // The image list is attached only after the count check has passed.
            ps.putList("ImageList", imgList);

            String url = AppConfig.serverUrl + AppConfig.webServicePath + "/DynamicIdentify";

            NetworkHelper networkHelper = NetworkHelper.getInstance();
            networkHelper.postRequest(url, ps, new ResultCallback() {

                @Override
                public void onSuccess(String result) {

                    try {
                        JSONObject json = new JSONObject(result);
                        int errorCode = json.getInt("ErrorCode");

                        // The success message depends on the status written by verifyIdCard.
                        // Status 0 gives the completion dialog and success sound, 1002 gives the
                        // review-pending dialog, and any other status shows nothing.
                        if (errorCode == 0) {
                            if (card.getStatus() == 0) {
                                showDialog("人脸认证已完成，谢谢！");
                                playSuccessSound();
                            } else if (card.getStatus() == 1002) {
                                showDialog("当前人员人脸建模已采集完成，请进入后台系统进行审核");
                            }
                        } else if (errorCode == 9999) {
                            showLoginExpired("AccessToken过期！请重新登录");
                        } else if (errorCode == 9998) {
                            showLoginExpired("用户未登录！请重新登录");
                        } else {
                            if (errorCode == 9707) {
                                showDialog("网络传输未成功，请检查手机网络后重新上传。");
                            } else if (errorCode == 9708) {
                                showDialog("非工作人员每年度只能认证5位离退休人员。");
                            } else {
                                showDialog("人脸检测未成功，请对该人员重新拍照。");
                            }
                        }

                        // The fail sound plays for every non-zero code, including the two
                        // login-expiry codes.
                        if (errorCode != 0) {
                            playFailSound();
                        }
                        // The status is overwritten with DynamicIdentify's ErrorCode, so 0 now
                        // marks a finished verification. The flag keeps the value from the
                        // identity check.
                        OfflineCardDao dao = new OfflineCardDao(activity);
                        dao.updateStatus(card.getCradnum(), errorCode);

                    } catch (Exception e) {
                        playFailSound();
                        System.out.println(result);
                    } finally {
                        LoadingDialog.getInstance().dismiss(activity);
                        sendWhat(-101);
                    }
                }

                @Override
                public void onProgress(String fileName, int progress) {

                }

                // The failure text from the request is shown to the user and printed, and the
                // card's status is left unchanged.
                @Override
                public void onFinish(String result) {
                    playFailSound();
                    System.out.println(result);
                    LoadingDialog.getInstance().dismiss(activity);
                    showDialog("人脸认识失败\n失败原因：" + result);
                    sendWhat(-101);
                }
            });

        } catch (Exception e) {
            showToast("认证失败");
            playFailSound();
            LoadingDialog.getInstance().dismiss(activity);
        }

    }


}
