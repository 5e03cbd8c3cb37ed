/*
 * Runs a camera screen that captures a set number of face images, crops each to the on-screen
 * viewfinder, optionally checks it with the platform face detector and posts the set to a server.
 * The start button sets capturing and calls nextCaptureStep. In manual mode that takes a picture,
 * which returns through onPictureTaken; in auto mode onPreviewFrame feeds preview frames; both
 * paths end in processFrame. Each accepted frame becomes a thumbnail whose snapshot is stored
 * before nextCaptureStep runs again, and once captureCount reaches targetCount submitFaces uploads
 * the list. The camera opens only through startCamera, after the surface exists.
 */
package com.zenbetro.facecapture;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.FaceDetector;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.liang.scancode.defineview.MyImageView;
import com.sellario.b2c.vbasket.MyApplication;
import com.sellario.cloud.model.IDCard;
import com.zenbetro.cloud.social.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the camera's picture and preview callback, the surface holder callback and the click
 * listener for every button, so all capture events arrive on this one object and share its fields.
 */
public class FaceCaptureController extends PageController implements Camera.PictureCallback, Camera.PreviewCallback, SurfaceHolder.Callback, View.OnClickListener {
    private static final String TAG = "gg";

    private HorizontalScrollView previewScrollView;
    /**
     * Null whenever the camera is closed; startCamera, nextCaptureStep, the flash toggles and
     * releaseCamera all check it before use.
     */
    private Camera camera;

    private ImageView startButton;
    private View beforeLayout;
    private TextView countDownText, switchCameraText, infoText, lightText;
    private LinearLayout previewLayout;
    private SurfaceView previewSurface;
    private Handler countdownHandler = new Handler();
    private int initialCountdown = 1;
    private int countdown = initialCountdown;
    private SurfaceHolder surfaceHolder;
    private MyImageView scanImage, scanImageInner;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; startCamera refuses to open the
     * camera while it is false, so the preview display is only attached to a created surface.
     */
    private boolean surfaceReady = false;
    /**
     * True from the start button until the sequence ends or stops; it keeps a second tap from
     * starting a parallel sequence and gates onPreviewFrame.
     */
    private boolean capturing = false;
    /**
     * Counts accepted frames and is incremented in processFrame before the thumbnail snapshot is
     * stored; onBackPressed pushes it past targetCount to stop the sequence.
     */
    private int captureCount;
    /**
     * Camera id passed to Camera.open; 0 equals CAMERA_FACING_BACK, so the back camera is used
     * first.
     */
    private int cameraFacing = 0;
    private RelativeLayout leftMask, rightMask, topMask, bottomMask;
    private int topMaskHeight = 0;

    /**
     * Number of images one submission needs, fixed by the constructor.
     */
    private int targetCount;
    /**
     * Snapshots of the thumbnails in capture order; submitFaces compresses them and treats only
     * the last one differently.
     */
    private List<Bitmap> capturedBitmaps;
    private IDCard idCard;
    /**
     * Chosen in setPictureAndPreviewSize and used by onPreviewFrame as the NV21 frame dimensions,
     * so it must be set before preview frames are delivered.
     */
    Camera.Size previewSize;
    private boolean flashOn;
    /**
     * Intent extra "flag", default 0; 0 selects command 2002 and chains into verifyIdCard after
     * success, while any other value selects 1002 and ends in the completion dialog.
     */
    private int mode;
    private ImageView autoButton;
    /**
     * Turned on by enableAutoMode during setup; when true, frames come from the preview callback
     * instead of takePicture.
     */
    private boolean autoMode;

    /**
     * Builds the views before registering the surface callback, because initSurfaceHolder reads
     * previewSurface and startButton set by initViews; the permission request comes last and its
     * answer arrives in onRequestPermissionsResult.
     */
    public FaceCaptureController(Activity p_activity, int p_count, IDCard p_idCard) {
        super(p_activity);
        targetCount = p_count;
        idCard = p_idCard;
        capturedBitmaps = new ArrayList<Bitmap>();
        mode = p_activity.getIntent().getIntExtra("flag", 0);
        initViews();
        initSurfaceHolder();
        requestCameraPermission();
    }

    private void initViews() {
        // The page title falls back to a fixed label when no ID card was passed; submitFaces later
        // refuses to upload in that case.
        super.initView(R.layout.face_detector_view, idCard != null ? idCard.getName() : "人脸采集");
        beforeLayout = findView(R.id.beforeFaceDetectorLayout);
        beforeLayout.setVisibility(View.VISIBLE);

        previewSurface = findView(R.id.surface_view);

        startButton = findView(R.id.start);
        countDownText = findView(R.id.count_down);
        switchCameraText = findView(R.id.switchCamera);
        switchCameraText.setClickable(true);
        cameraFacing = 0;
        switchCameraText.setOnClickListener(this);
        previewLayout = findView(R.id.previewLayout);
        previewScrollView = findView(R.id.previewScrollView);
        infoText = findView(R.id.infoText);
        infoText.setText("可以使用双指来拖动取景框");
        scanImage = findView(R.id.scan_image);
        scanImageInner = findView(R.id.scan_image_inner);

        leftMask = findView(R.id.left_mask);
        rightMask = findView(R.id.right_mask);
        topMask = findView(R.id.top_mask);
        bottomMask = findView(R.id.bottom_mask);

        lightText = findView(R.id.iv_light);
        lightText.setOnClickListener(this);
        autoButton = findView(R.id.auto_button);
        autoButton.setOnClickListener(this);
        findView(R.id.showFaceBoxButton).setOnClickListener(this);
        findView(R.id.startFaceButton).setOnClickListener(this);

        // The tag "show" marks the face box as shown, matching showScanViews on the next line; the
        // click handler toggles tag and visibility together.
        findView(R.id.showFaceBoxButton).setTag("show");
        showScanViews();
        topMaskHeight = topMask.getMeasuredHeight();
        Button startFaceButton = findView(R.id.startFaceButton);
        // Intent flag values 9602 and 1002 only change the start button label here.
        if (mode == 9602 || mode == 1002) {
            startFaceButton.setText("开始拍摄建模");
        }
        // Auto mode is on by default, so capture is driven by preview frames unless the user turns
        // it off.
        enableAutoMode();
    }

    /**
     * Hiding scan_image_inner also turns off face checking, because processFrame runs the detector
     * only while that view is visible.
     */
    private void hideScanViews() {
        findView(R.id.scan_image_inner).setVisibility(View.GONE);
        findView(R.id.addImage1).setVisibility(View.GONE);
        findView(R.id.addImage2).setVisibility(View.GONE);
    }

    private void showScanViews() {
        findView(R.id.scan_image_inner).setVisibility(View.VISIBLE);
        findView(R.id.addImage1).setVisibility(View.VISIBLE);
        findView(R.id.addImage2).setVisibility(View.VISIBLE);
    }

    /**
     * Called from the constructor and again from the start-face button; it hooks this object to
     * surface lifecycle events and to the capture button.
     */
    private void initSurfaceHolder() {
        surfaceHolder = previewSurface.getHolder();
        surfaceHolder.addCallback(FaceCaptureController.this);
        startButton.setOnClickListener(FaceCaptureController.this);
    }

    /**
     * Request code 1 must match the check in onRequestPermissionsResult. When permission is
     * already granted, nothing is requested and the camera opens through surfaceChanged; failures
     * here are ignored.
     */
    private void requestCameraPermission() {
        try {
            //检测是否有相机权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    // 没有相机权限，去申请相机权限
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 1);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Opens cameraFacing and configures it in a fixed order: JPEG pictures, mask placement, focus,
     * preview and picture size, display orientation, then the display surface and preview start.
     * Any Error or Exception, for example from Camera.open when access is refused, ends in a
     * dialog instead of a crash.
     */
    private void startCamera() {
        try {
            // Returns early when a camera is already open, so repeated surfaceChanged calls don't
            // reopen it, or when the surface is not yet created; resetCapture releases first so
            // this check passes.
            if (camera != null || !surfaceReady) {
                Log.d(TAG, "startPreview will return");
                return;
            }
            camera = Camera.open(cameraFacing);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPictureFormat(PixelFormat.JPEG);
            try {
                camera.setParameters(parameters);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The screen size serves both for mask placement and, in setPictureAndPreviewSize, as
            // the aspect-ratio target.
            int width = activity.getResources().getDisplayMetrics().widthPixels;
            int height = activity.getResources().getDisplayMetrics().heightPixels;
            System.out.println("pictureSize.width:" + width + ",height:" + height);
            // Only tall screens move the top mask. Front camera example: height 2340 and scan
            // image height 800 give 1170 - 400 - 130 = 640 px; the back camera uses 130 dp
            // instead. The local topMaskHeight hides the field of the same name.
            if (height > 2100) {
                if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    int topMaskHeight = height / 2 - (scanImage.getHeight() / 2);
                    topMaskHeight -= 130;
                    topMask.getLayoutParams().height = topMaskHeight;
                } else {
                    topMask.getLayoutParams().height = dpToPx(130);
                }
            }
            // setCameraDisplayOrientation also records sensorOrientation, which
            // decodeRotatedBitmap needs, and displayOrientation, which onPreviewFrame needs.
            configureFocus();
            setPictureAndPreviewSize(width, height);
            setCameraDisplayOrientation(cameraFacing, camera);
            try {
                camera.setPreviewDisplay(surfaceHolder);
            } catch (Exception ex) {
                Log.d(TAG, ex.getMessage());
            }
            // The preview callback is attached after startPreview, and releaseCamera detaches it
            // before stopping, so no frame arrives for a released camera.
            camera.startPreview();
            camera.setPreviewCallback(FaceCaptureController.this);
        } catch (Error | Exception e) {
            showDialog("启动相机失败！请检查" + AppConfig.appLabel + "是否有启动相机的权限");
        }
    }

    /**
     * Picks the first supported mode in the order continuous-video, auto, fixed, infinity, macro;
     * if none is listed the camera default stays. A rejected setParameters is only logged, so
     * capture continues with the previous focus mode.
     */
    private void configureFocus() {
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes.contains("continuous-video")) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else if (focusModes.contains(parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(parameters.FOCUS_MODE_AUTO);
        } else if (focusModes.contains("fixed")) {
            parameters.setFocusMode("fixed");
        } else if (focusModes.contains("infinity")) {
            parameters.setFocusMode("infinity");
        } else if (focusModes.contains("macro")) {
            parameters.setFocusMode("macro");
        }
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a fresh sequence: counters, stored snapshots and thumbnails are cleared, then the
     * camera is closed and reopened so a changed cameraFacing takes effect. If the surface isn't
     * ready, startCamera returns and camera stays null until surfaceChanged.
     */
    private void resetCapture() {
        captureCount = 0;
        capturedBitmaps.clear();
        previewLayout.removeAllViews();
        capturing = false;
        countDownText.setText("点击下面的相机按钮开始检测");
        releaseCamera();
        startCamera();
    }

    /**
     * Decides the next step after each frame. It submits only when both captureCount and the
     * stored list reach targetCount; the list is filled in the thumbnail callback just before this
     * call, so the two normally agree. A count above targetCount, as set by onBackPressed, never
     * submits, and with the camera released it ends in the closed-camera branch.
     */
    private void nextCaptureStep() {
        if (captureCount == targetCount) {
            if (capturedBitmaps.size() == targetCount) {
                playSound(R.raw.rhea);
                showToast("人脸采集完成，正在提交检测...");
                countDownText.setText("人脸采集完成，正在提交检测");
                capturing = false;
                submitFaces();
            }
        } else if (camera == null) {
            // The camera is closed (no permission, or released on pause or back): the start button
            // begins again once it is open.
            capturing = false;
        } else {
            // takePicture stops the preview, so it is restarted before the next shot. In auto mode
            // no picture is taken here; the next qualifying preview frame continues the sequence.
            camera.startPreview();
            countdown = initialCountdown;
            if (!autoMode) {
                try {
                    camera.takePicture(null, null, null, FaceCaptureController.this);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Second request, used only in mode 0 after DynamicIdentify succeeds. Its callback saves a
     * local record and broadcasts the result for every parsed response except the login codes 9999
     * and 9998, and finishes the activity only on ErrorCode 0.
     */
    private void verifyIdCard() {
        LoadingDialog.getInstance().show(activity, "正在人脸认证...");
        RequestParams params = new RequestParams();
        params.put("Name", idCard.getName());
        params.put("IDCardNo", idCard.getCradnum());
        // Called only after submitFaces has checked idCard, so idCard is non-null here.
        NetworkHelper.getInstance().postRequest(AppConfig.serverUrl + AppConfig.webServicePath + "/VerifyIDCard", params, new ResultCallback() {
            @Override
            public void onError(String content, int statusCode) {
            }

            // Shows failure, hides the loader and tags switchCameraText as dynamicIdentify, which
            // makes the next tap on it call submitFaces again instead of switching cameras.
            @Override
            public void onFinish(String content) {
                showToast("认证失败");
                LoadingDialog.getInstance().dismiss(activity);
                switchCameraText.setText("提交认证");
                switchCameraText.setTag("dynamicIdentify");
            }

            @Override
            public void onSuccess(String content) {
                // Stays false only for 9999 and 9998, or when parsing throws before it is set.
                boolean needSaveLocal = false;
                try {
                    JSONObject res = new JSONObject(content);
                    int errorCode = res.getInt("ErrorCode");
                    if (errorCode == 0) {
                        showToast("已加入认证");
                        needSaveLocal = true;
                    } else {
                        if (errorCode == 9601) {
                            showDialog("很抱歉，系统未找到您的信息，请核实以下情况：\n1.请您确认离退休人员身份证是否填写正确\n2.请您拨打属地社保局电话{社保局电话}查询，是否需要进行身份证升位");
                        } else if (errorCode == 9602) {
                            showDialog("您的账号未关联系统工作账号，请前往APP首页设置，进入工作人员入口关联工作账号。");
                        } else if (errorCode == 9603) {
                            showDialog("您的建模正在审核中，请耐心等待社保工作人员对您的建模进行审核，如需查询请拨打社保局电话{社保局电话}。");
                        } else if (errorCode == 9604) {
                            showDialog("您的信息目前为非正常状态，请拨打所属社保局电话{社保局电话号码}查询。");
                        } else if (errorCode == 9605) {
                            showDialog("本年度已认证");
                        } else if (errorCode == 9999) {
                            showLoginExpired("AccessToken过期，请重新登录");
                        } else if (errorCode == 9998) {
                            showLoginExpired("用户未登录，请重新登录");
                        } else if (errorCode == 9708) {
                            showDialog("非工作人员每年度只能认证5位离退休人员。");
                        } else {
                            showToast("认证失败");
                        }
                        // 登录失效时不保存本地记录
                        if (errorCode != 9999 && errorCode != 9998) {
                            needSaveLocal = true;
                        }
                    }

                    // The stored record keeps the raw response text as its content, together with
                    // the name, ID number and current time.
                    if (needSaveLocal) {
                        //保存到本地数据库
                        IdCardDao dao = new IdCardDao(activity);
                        IDCard tmp = new IDCard();
                        tmp.setCreatetime(System.currentTimeMillis());
                        tmp.setName(idCard.getName());
                        tmp.setCradnum(idCard.getCradnum());
                        tmp.setContent(content);
                        dao.save(tmp);

                        MyApplication.getInstance().sendActionBroadcast("FaceDetector.Result.Action");
                    }
                    // Any non-zero code keeps the activity open and arms the resubmit button; the
                    // loader is dismissed in finally whatever happens.
                    if (errorCode == 0) {
                        activity.finish();
                    }else{
                        switchCameraText.setText("提交认证");
                        switchCameraText.setTag("dynamicIdentify");
                    }
                } catch (Exception e) {
                    showToast("认证失败");
                    e.printStackTrace();
                    switchCameraText.setText("提交认证");
                    switchCameraText.setTag("dynamicIdentify");
                } finally {
                    LoadingDialog.getInstance().dismiss(activity);
                }
            }
        });
    }

    /**
     * Uploads the stored images with the person's id taken from key CP0100 of the ID card's JSON
     * content. A missing card only shows a toast. A missing key or malformed JSON throws before
     * the request is sent and is caught below. ps.toBytes is used only to log the form body.
     */
    private void submitFaces() {
        if (idCard != null) {
            LoadingDialog.getInstance().show(activity, "正在人脸认证...");
            try {
                String userID = "";
                JSONObject jsonidc = new JSONObject(idCard.getContent());
                userID = jsonidc.getString("CP0100");
                RequestParams ps = new RequestParams();
                // Command 2002 for mode 0, 1002 for every other mode.
                ps.put("CommandCode", mode == 0 ? "2002" : "1002");
                ps.put("UserID", userID);
                ps.put("OperatorID", "");
                ps.put("Operator", AppConfig.currentUserMobile);
                ps.put("IP", StringUtils.getLocalIpAddress());
                ps.put("Source", "11");
                String strBody = new String(ps.toBytes(), "utf-8");
                System.out.println("ps:" + strBody);
                final ArrayList imgs = new ArrayList<>();
                int size = capturedBitmaps.size();
                // Every image gets percent 50 except the last, which gets 100; with three images
                // the values are 50, 50, 100. An empty list sends an empty ImageList.
                for (int i = 0; i < size; i++) {
                    int percent = 50;
                    if (i == size - 1){
                        percent = 100;
                    }
                    imgs.add(ImageUtils.compressBitmap(capturedBitmaps.get(i),percent));
                }
                ps.putList("ImageList", imgs);
                String path = "/DynamicIdentify";
                // Copied to a final local so the anonymous callback can pass it to
                // onIdentifyResult.
                final String sentUserId = userID;
                NetworkHelper.getInstance().postRequest(AppConfig.serverUrl + AppConfig.webServicePath + path, ps, new ResultCallback() {
                    @Override
                    public void onError(String content, int statusCode) {
                    }

                    // Plays the fail sound, arms resubmission through switchCameraText and shows
                    // the response text as the failure reason.
                    @Override
                    public void onFinish(String content) {
                        playFailSound();
                        System.out.println(content);
                        LoadingDialog.getInstance().dismiss(activity);
                        switchCameraText.setText("提交认证");
                        switchCameraText.setTag("dynamicIdentify");
                        showDialog("人脸认证失败\n失败原因：" + content);
                    }

                    @Override
                    public void onSuccess(String content) {
                        int retCode = -1;
                        try {
                            JSONObject json = new JSONObject(content);
                            retCode = json.getInt("ErrorCode");
                            // In mode 0, success chains into the ID card verification. Other modes
                            // post message 1000, which handleMessage turns into a dialog that
                            // finishes the activity.
                            if (retCode == 0) {
                                if (mode == 0) {
                                    playSuccessSound();
                                    verifyIdCard();
                                } else {
                                    sendWhat(1000);
                                }
                            } else {
                                // Codes 9701 to 9706 describe a bad capture and restart it through
                                // resetCapture. 9707 keeps the images and relabels the button for
                                // resubmission, the login codes show a login prompt, and the
                                // remaining listed codes only show a dialog.
                                if (retCode == 9701) {
                                    showDialog("认证失败! 请将面部充满取景框，眼睛对准双十字的位置，或切换前置摄像头拍摄，尽量不要抖动。");
                                    resetCapture();
                                } else if (retCode == 9702) {
                                    showDialog("拍摄未成功，请调整拍摄距离，请将面部充满取景框，眼睛对准双十字的位置! 或切换前置摄像头拍摄。");
                                    resetCapture();
                                } else if (retCode == 9703) {
                                    showDialog("拍摄未成功，请调节拍照方向，尽量保持面部光照均匀。");
                                    resetCapture();
                                } else if (retCode == 9704) {
                                    showDialog("拍摄未成功，请调整拍摄距离，确认图像清晰，或切换前置摄像头拍摄。");
                                    resetCapture();
                                } else if (retCode == 9705) {
                                    showDialog("请调节光线及摄像头，确保影像清晰!");
                                    resetCapture();
                                } else if (retCode == 9706) {
                                    showDialog("拍摄未成功，拍照时请适当眨眨眼睛和轻微左右晃动头部，手机可切换为前置，尽量不要抖动。");
                                    resetCapture();
                                } else if (retCode == 9999) {
                                    showLoginExpired("AccessToken过期！请重新登录");
                                } else if (retCode == 9998) {
                                    showLoginExpired("用户未登录！请重新登录");
                                } else if (retCode == 9707) {
                                    showDialog("网络传输中断，请检查手机网络后重新上传。");
                                    switchCameraText.setText(mode == 0 ? "提交认证" : "提交建模");
                                    switchCameraText.setTag("dynamicIdentify");
                                } else if (retCode == 9708) {
                                    showDialog("非工作人员每年度只能认证5位离退休人员。");
                                } else if (retCode == 9709) {
                                    showDialog("登录用户为非民政局工作人员，不允许建模。");
                                }
                            }
                            if (retCode != 0) {
                                playFailSound();
                            }
                            // Called for every parsed response, success or not, so the result
                            // action is broadcast each time; a parse failure skips it.
                            FaceCaptureController.this.onIdentifyResult(sentUserId, retCode, imgs);
                        } catch (Exception e) {
                            playFailSound();
                            System.out.println(content);
                            switchCameraText.setText("提交认证");
                            switchCameraText.setTag("dynamicIdentify");
                        } finally {
                            LoadingDialog.getInstance().dismiss(activity);
                        }
                    }
                });
            } catch (Exception e) {
                showToast("认证失败");
                LoadingDialog.getInstance().dismiss(activity);
            }
        } else {
            showToast("请选择认证人员");
        }
    }

    /**
     * Round-trips the bitmap through JPEG at quality 100 and decodes it as RGB_565, the format
     * FaceDetector works on.
     */
    private Bitmap reencodeBitmap(Bitmap src) {
        Bitmap dst = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        src.compress(Bitmap.CompressFormat.JPEG, 100, os);

        byte[] imgData = os.toByteArray();
        dst = BitmapFactory.decodeByteArray(imgData, 0, imgData.length, options);
        return dst;
    }

    /**
     * Detects up to numberFaces faces on an RGB_565 copy, recycled right after detection. It draws
     * a green square on a mutable copy of src, so the original stays unmarked. The square is
     * centred on the first face's eye midpoint, with half-side equal to the eye distance: midpoint
     * (200, 150) and distance 60 give corners (140, 90) and (260, 210). Returns null when no face
     * is found, which processFrame treats as a rejected frame.
     */
    private Bitmap markFaces(Bitmap src, int numberFaces) {
        Bitmap rgb565Copy = reencodeBitmap(src);
        FaceDetector faceDetector = new FaceDetector(rgb565Copy.getWidth(), rgb565Copy.getHeight(), numberFaces);
        FaceDetector.Face[] faceData = new FaceDetector.Face[numberFaces];
        int foundFaces = faceDetector.findFaces(rgb565Copy, faceData);
        rgb565Copy.recycle();
        if (foundFaces > 0) {
            PointF eyesMP = new PointF();
            faceData[0].getMidPoint(eyesMP);
            float eyeDistance = faceData[0].eyesDistance();
            int strokeWidth = 2;
            Paint myRectPaint = new Paint();
            myRectPaint.setColor(Color.GREEN);
            myRectPaint.setStyle(Paint.Style.STROKE);
            myRectPaint.setStrokeWidth(strokeWidth);
            Bitmap tempBitmap = copyBitmap(src);
            Canvas tempCanvas = new Canvas(tempBitmap);
            tempCanvas.drawRect(eyesMP.x - eyeDistance,
                    eyesMP.y - eyeDistance,
                    eyesMP.x + eyeDistance,
                    eyesMP.y + eyeDistance,
                    myRectPaint);
            return tempBitmap;
        } else {
            return null;
        }
    }

    /**
     * Decodes the JPEG from takePicture and rotates it by sensorOrientation, the mount angle
     * stored by setCameraDisplayOrientation; before that has run the angle is 0 and the image
     * keeps its orientation.
     */
    private Bitmap decodeRotatedBitmap(byte[] p_data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap src = BitmapFactory.decodeByteArray(p_data, 0, p_data.length, options);
        Matrix matrix = new Matrix();
        matrix.setRotate(sensorOrientation);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    private int sensorOrientation;

    /**
     * Picks the supported size whose height/width ratio is closest to the screen's width/height,
     * since the sizes are compared with width and height swapped. Example: a 1080x1920 screen
     * gives 0.5625; 1920x1080 matches exactly, while 640x480 gives 0.75. The start value 100 lets
     * the first size win, ties keep the earlier size, and an empty list returns null.
     */
    private Camera.Size chooseBestPreviewSize(Camera.Parameters parameters, Point p_screenResolution) {
        float ratio = p_screenResolution.x / (float) p_screenResolution.y;
        float difference = 100f;
        Camera.Size result = null;
        float thisRatio;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            thisRatio = size.height / (float) size.width;
            if (Math.abs(thisRatio - ratio) < difference) {
                result = size;
                difference = Math.abs(thisRatio - ratio);
            }
        }
        return result;
    }

    /**
     * Appends a 320x240 px thumbnail with its capture number in the bottom-right corner. It then
     * posts a runnable to the view, so scrolling to the newest thumbnail and the listener run
     * after the current UI work, once the new view has been added to the layout.
     */
    private ImageView addPreviewThumbnail(Bitmap p_bitmap, PreviewImageListener listener) {
        previewScrollView.setVisibility(View.VISIBLE);
        System.out.println("previewScrollView.height:" + previewScrollView.getHeight());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(320, 240);
        RelativeLayout layout = new RelativeLayout(activity);
        final ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageBitmap(p_bitmap);
        layout.addView(imageView, 320, 240);
        TextView countLabel = new TextView(activity);
        countLabel.setTextColor(0xff00ff00);
        countLabel.setTextSize(50);
        countLabel.getPaint().setFakeBoldText(true);
        // captureCount was already incremented by processFrame, so labels start at 1.
        countLabel.setText("" + captureCount);
        countLabel.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams countLabelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        countLabelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        countLabelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        countLabelParams.rightMargin = 10;
        layout.addView(countLabel, countLabelParams);
        lp.leftMargin = 20;
        previewLayout.addView(layout, lp);
        imageView.post(new Runnable() {
            public void run() {
                previewScrollView.fullScroll(View.FOCUS_RIGHT);
                if (listener != null) {
                    listener.onImageReady(imageView);
                }
            }
        });
        return imageView;
    }

    /**
     * Uses one size for both preview and picture, chosen by chooseBestPreviewSize; if the camera
     * rejects the pair, fallbackPreviewSize retries with the first supported size.
     */
    private void setPictureAndPreviewSize(int p_surfaceWidth, int p_surfaceHeight) {
        Camera.Parameters parameters = camera.getParameters();
        previewSize = chooseBestPreviewSize(parameters, new Point(p_surfaceWidth, p_surfaceHeight));
        System.out.println("pictureSize.width:" + previewSize.width + ",height:" + previewSize.height);
        parameters.setPictureSize(previewSize.width, previewSize.height);
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            fallbackPreviewSize(p_surfaceWidth, p_surfaceHeight);
        }
    }

    /**
     * Broadcasts the result action after each parsed upload response; a failing broadcast is
     * ignored.
     */
    private void onIdentifyResult(String userID, int resultCode, ArrayList imgs) {
        System.out.println("imgs.size:" + imgs.size());
        try {
            MyApplication.getInstance().sendActionBroadcast("FaceDetector.Result.Action");
        } catch (Exception e) {
        }
    }

    /**
     * Callback for addPreviewThumbnail, invoked from the posted runnable.
     */
    interface PreviewImageListener {
        public void onImageReady(ImageView imgView);
    }

    /**
     * Maps the viewfinder rectangle from screen pixels into the frame by separate horizontal and
     * vertical scales, which holds only if the frame covers the whole display. Example: a
     * 1080x1920 frame on a 1080x2160 screen gives scales 1.0 and 0.889, so a viewfinder top of 450
     * becomes row 400. A rectangle outside the frame makes createBitmap throw, and the catch moves
     * on to nextCaptureStep without counting.
     */
    private void processFrame(Bitmap p_bitmap) {
        try {
            int src_w = activity.getResources().getDisplayMetrics().widthPixels;
            int src_h = activity.getResources().getDisplayMetrics().heightPixels;
            double h_rate = p_bitmap.getWidth() / (double) src_w;
            double v_rate = p_bitmap.getHeight() / (double) src_h;
            int cut_x = (int) (h_rate * scanImage.getLeft());
            int cut_y = (int) (v_rate * scanImage.getTop());
            int cut_w = (int) (h_rate * scanImage.getWidth());
            int cut_h = (int) (v_rate * scanImage.getHeight());

            Bitmap src = Bitmap.createBitmap(p_bitmap, cut_x, cut_y, cut_w, cut_h);
            Bitmap dst = null;
            // Read once, so the thumbnail callback uses the same choice even if the face box
            // button is tapped meanwhile.
            boolean faceBoxVisible = scanImageInner.getVisibility() == View.VISIBLE;
            if (faceBoxVisible) {
                dst = markFaces(src, 1);
            }
            // 显示人脸框却未检测到人脸时重新采集
            if (dst == null && faceBoxVisible) {
                playStopSound();
                nextCaptureStep();
            } else {
                playInitiateSound();
                // Incremented before the snapshot exists, so captureCount can run ahead of
                // capturedBitmaps until the posted runnable fires; in auto mode this also stops
                // onPreviewFrame as soon as the target is reached.
                captureCount++;
                final Bitmap finalDst = dst;
                addPreviewThumbnail(src, new PreviewImageListener() {
                    @Override
                    public void onImageReady(ImageView imgView) {
                        // The snapshot is taken from the thumbnail view, drawn at 320x240 with
                        // centre crop, before the marked bitmap is set on it; nextCaptureStep then
                        // sees the list already grown.
                        Bitmap snapshot = getViewBitmap(imgView);
                        capturedBitmaps.add(snapshot);
                        nextCaptureStep();
                        if (faceBoxVisible) {
                            imgView.setImageBitmap(finalDst);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            nextCaptureStep();
        }
    }

    /**
     * Returns a mutable copy because the Canvas in markFaces draws on it.
     */
    private Bitmap copyBitmap(Bitmap src) {
        return src.copy(src.getConfig(), true);
    }

    /**
     * Enables and builds the view's drawing cache and returns that cache bitmap; null when v is
     * null.
     */
    public static Bitmap getViewBitmap(View v) {
        Bitmap bitmap = null;
        if (v != null) {
            // 允许当前窗口保存缓存信息，这样getDrawingCache()方法才會返回一个Bitmap
            v.setDrawingCacheEnabled(true);
            v.buildDrawingCache();
            // 调用getDrawingCache获得该视图的截图。
            bitmap = v.getDrawingCache();
        }
        return bitmap;
    }

    /**
     * Takes the first supported size for both picture and preview; with an empty list previewSize
     * keeps its earlier value. A second rejection is only logged.
     */
    private void fallbackPreviewSize(int p_surfaceWidth, int p_surfaceHeight) {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes.size() > 0) {
            previewSize = sizes.get(0);
        }
        parameters.setPictureSize(previewSize.width, previewSize.height);
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        try {
            camera.setParameters(parameters);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void playClickSound() {
        playSound(R.raw.camera_click);
    }

    /**
     * Rounds to nearest by adding 0.5 before truncation: 130 dp at density 3.0 gives 390.5, stored
     * as 390.
     */
    public int dpToPx(float dp) {
        return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5f);
    }


    /**
     * Combines the sensor mount angle with the screen rotation and stores the mount angle in
     * sensorOrientation. Back camera: (orientation - degrees + 360) % 360, so 90 at rotation 0
     * gives 90. Front camera: the sum is mirrored, so 270 at rotation 0 gives (360 - 270) % 360 =
     * 90. The result is stored for onPreviewFrame; any failure stores and returns 90.
     */
    public int setCameraDisplayOrientation(int cameraId, Camera camera) {
        try {
            int degrees = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            int rotation = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            Log.i(TAG, "getRotation's rotation is " + String.valueOf(rotation));
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    break;
            }
            sensorOrientation = info.orientation;

            int result;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360;  // compensate the mirror
            } else {  // back-facing
                result = (info.orientation - degrees + 360) % 360;
            }
            int displayOrientation = result;
            System.out.println("setCameraDisplayOrientation:" + displayOrientation);
            camera.setDisplayOrientation(displayOrientation);
            this.displayOrientation = displayOrientation;
            return result;
        } catch (Exception ex) {
            this.displayOrientation = 90;
            return 90;
        }
    }

    private int displayOrientation;

    /**
     * Request code 1 comes from requestCameraPermission. A granted camera permission starts a
     * fresh sequence through resetCapture; an empty result array throws and is ignored, leaving
     * the camera closed.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 1) {
            try {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    resetCapture();
                } else {
                    showDialog("没有权限启动相机！请检查" + AppConfig.appLabel + "是否有启动相机的权限");
                }
            } catch (Exception ex) {
            }
        }
    }


    /**
     * Message 1000 comes from submitFaces after a successful upload outside mode 0. Both
     * confirming and cancelling the dialog finish the activity, and other messages go to
     * PageController.
     */
    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1000) {
            new AlertDialog.Builder(FaceCaptureController.this.getActivity()).setTitle("人脸建模").setMessage("当前人员人脸建模已采集完成，请进入后台系统进行审核").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    activity.finish();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    activity.finish();
                }
            }).show();
        } else {
            super.handleMessage(msg);
        }
    }

    /**
     * Shutter path of manual mode; a decode or rotation failure still calls nextCaptureStep, so
     * the sequence continues.
     */
    @Override
    public void onPictureTaken(byte[] p_data, Camera camera) {
        try {
            Bitmap bitmap = decodeRotatedBitmap(p_data);
            processFrame(bitmap);
        } catch (Exception ex) {
            ex.printStackTrace();
            nextCaptureStep();
        }
    }

    /**
     * Auto-mode path that runs only while capturing and short of targetCount. Each frame is read
     * as NV21, the camera's default preview format, compressed to JPEG at quality 80, decoded,
     * rotated and handed to processFrame. The back camera rotates by displayOrientation and the
     * front by its negative, so 90 becomes -90; a failing frame is skipped.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (autoMode && capturing && captureCount < targetCount) {
            YuvImage image = new YuvImage(data, ImageFormat.NV21, previewSize.width, previewSize.height, null);
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                Rect rect = new Rect(0, 0, previewSize.width, previewSize.height);
                image.compressToJpeg(rect, 80, stream);
                Bitmap bmp = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size());
                Bitmap src = null;
                if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    src = ImageUtils.rotateBitmap(bmp, displayOrientation);
                } else {
                    src = ImageUtils.rotateBitmap(bmp, 0 - displayOrientation);
                }
                stream.close();
                processFrame(src);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.startFaceButton:
                initSurfaceHolder();
                beforeLayout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_out_to_top));
                beforeLayout.setVisibility(View.GONE);
                break;
            // The capturing flag makes extra taps during a sequence do nothing.
            case R.id.start:
                if (!capturing) {
                    playClickSound();
                    capturing = true;
                    nextCaptureStep();
                }
                break;
            case R.id.switchCamera:
                // After a failed upload the tag turns this button into a resubmit button that
                // reuses the stored images; otherwise it toggles the camera, and its label names
                // the other camera.
                if (this.switchCameraText.getTag() != null && "dynamicIdentify".equals(this.switchCameraText.getTag())) {
                    this.countDownText.setText("重新提交检测");
                    submitFaces();
                    break;
                }
                cameraFacing = cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
                String text = cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK ? "前摄像头" : "后摄像头";
                this.switchCameraText.setText(text);
                // Switching restarts the sequence, so images taken with the previous camera are
                // dropped.
                resetCapture();
                break;
            case R.id.showFaceBoxButton:
                // A null tag means hidden; the tag is kept in step with the visibility of the face
                // box views.
                if (v.getTag() == null) {
                    showScanViews();
                    v.setTag("show");
                } else {
                    hideScanViews();
                    v.setTag(null);
                }
                break;
            case R.id.iv_light:
                if (flashOn) {
                    turnOffFlash();
                } else {
                    turnOnFlash();
                }
                // The flag flips even when no camera is open and the flash call does nothing.
                flashOn = !flashOn;
                break;
            case R.id.auto_button:
                // Switching mid-sequence takes effect at the next step: nextCaptureStep takes
                // pictures only when auto mode is off, and onPreviewFrame works only when it is
                // on.
                autoMode = !autoMode;
                autoButton.setImageResource(autoMode ? R.drawable.auto_press : R.drawable.auto_normal);
                break;
        }
    }

    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (countdown > 0) {
                if (captureCount == 0) {
                    countDownText.setText("请将脸部完整放入取景框内");
                } else if (captureCount == 1) {
                    countDownText.setText("动一动头部");
                } else {
                    countDownText.setText("请将脸部完整放入取景框内");
                }
                countdown--;
                countdownHandler.post(countdownTask);
            } else {
                if (captureCount < targetCount) {
                    try {
                        if (camera != null) {
                            countDownText.setText("正在保存脸部数据.");
                            camera.takePicture(null, null, null, FaceCaptureController.this);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (captureCount == targetCount) {
                    playSound(R.raw.rhea);
                    showToast("人脸采集完成，正在提交检测...");
                    countDownText.setText("人脸采集完成，正在提交检测");
                    submitFaces();
                }
            }
        }
    };

    /**
     * Opens the camera once the surface has a size; later calls return early while a camera is
     * open.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        startCamera();
    }

    /**
     * Must come before surfaceChanged for startCamera to proceed.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
    }

    /**
     * Clearing the flag blocks startCamera until a new surface is created.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    /**
     * Raw Y of the first touch; MOVE events compare against it without updating it, so the
     * direction follows the start point.
     */
    float lastTouchY;

    /**
     * A two-finger drag moves the top mask by 6 px per move event, whatever the drag distance. It
     * moves down only while the bottom mask is taller than 480 px, and up with a floor of 100 px.
     * Any other pointer count returns false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchY = event.getRawY();
        }

        if (event.getPointerCount() == 2) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                lastTouchY = event.getRawY();
            } else if (MotionEvent.ACTION_MOVE == event.getAction()) {
                if (event.getRawY() - lastTouchY > 0) {
                    if (bottomMask.getMeasuredHeight() > 480) {
                        topMask.getLayoutParams().height += 6;
                    }
                } else {
                    topMask.getLayoutParams().height -= 6;
                }
                if (topMask.getLayoutParams().height < 100) {
                    topMask.getLayoutParams().height = 100;
                }
                topMask.requestLayout();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called from initViews, so auto mode starts enabled with the pressed icon.
     */
    protected void enableAutoMode() {
        autoMode = true;
        autoButton.setImageResource(R.drawable.auto_press);
    }

    /**
     * Torch mode keeps the light on during preview; failures and a closed camera are ignored.
     */
    public void turnOnFlash() {
        try {
            if (camera != null) {
                Camera.Parameters mParameters = camera.getParameters();
                mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(mParameters);
            }
        } catch (Exception e) {
        }
    }

    public void turnOffFlash() {
        try {
            if (camera != null) {
                Camera.Parameters mParameters = camera.getParameters();
                mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(mParameters);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Switches the flash off first, while the camera is still open, then detaches the callback and
     * display before stop and release. Setting camera to null is what later lets startCamera open
     * a new one.
     */
    public void releaseCamera() {
        turnOffFlash();
        if (camera != null) {
            try {
                camera.setPreviewCallback(null);
                camera.setPreviewDisplay(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    public void playInitiateSound() {
        playSound(R.raw.audio_initiate);
    }

    public void playStopSound() {
        playSound(R.raw.videostop);
    }

    public void playSuccessSound() {
        playSound(R.raw.success);
    }

    public void playFailSound() {
        playSound(R.raw.fail);
    }

    /**
     * Skips playback when the notification stream is muted. Each player releases itself on
     * completion, and a null from MediaPlayer.create means nothing is played.
     */
    public void playSound(int resourceId) {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0) {
            return;
        }
        MediaPlayer player = MediaPlayer.create(activity, resourceId);
        if (player != null) {
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }

    /**
     * Moving captureCount past targetCount stops onPreviewFrame and keeps nextCaptureStep from
     * submitting, before the camera is released.
     */
    @Override
    public boolean onBackPressed() {
        captureCount = targetCount + 1;
        releaseCamera();
        return true;
    }
}
