/*
 * Manual identity verification for the person described by an IDCard: the user types a reason,
 * attaches a photo and uploads both to the OfflineIdentify web service. Tapping the face image
 * opens a bottom menu. From it the user picks a photo through SelectPhotoActivity (request 0x68)
 * or takes one with the camera (request 0x69) after its target path is saved. onActivityResult
 * receives either result, sets imagePath and shows a preview. submitIdentify checks the reason and
 * then imagePath. It reads CP0100 from the card's JSON content as UserID, decodes and compresses
 * the image and posts it. The reply's ErrorCode selects a sound, dialog or finish.
 */
package com.zenbetro.facecapture;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sellario.b2c.vbasket.MyApplication;
import com.sellario.cloud.activity.SelectPhotoActivity;
import com.sellario.cloud.model.IDCard;
import com.zenbetro.cloud.social.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * 人工认证
 */
public class FaceIdentifyPage extends PageController implements View.OnClickListener {
    /**
     * card supplies the displayed name and card number and the JSON content whose CP0100 field
     * becomes UserID.
     */
    private IDCard card;
    /**
     * Read from the launching intent's "flag" extra with default 0; the value 1002 reveals the
     * first-modelling banner in initView.
     */
    private int entryFlag;
    /**
     * The image to upload; it is set only in onActivityResult, and while it is empty
     * submitIdentify refuses to upload.
     */
    private String imagePath;
    /**
     * Full path of the camera output built in takePhoto. It is also saved through
     * AppConfig.saveCameraFileName so onActivityResult can recover it if this field is empty when
     * the result arrives.
     */
    String photoPath;
    private ImageView faceImage;
    /**
     * Passed to the picker as "maxSelect", though onActivityResult only uses the first returned
     * path.
     */
    private int maxSelect;
    /**
     * Bottom chooser holding the pick, take and cancel buttons; it starts hidden and is shown by
     * tapping the face image.
     */
    private LinearLayout menuLayout;

    public FaceIdentifyPage(Activity activity, int max, IDCard card) {
        super(activity);
        this.maxSelect = max;
        this.card = card;
        this.entryFlag = activity.getIntent().getIntExtra("flag", 0);
        initView();
        // The result of this request (code 1) comes back through onPermissionResult.
        checkCameraPermission();
    }

    private void initView() {
        super.initView(R.layout.manual_face_detector_view, "人工认证");
        this.findView(R.id.bnRenGongUpload).setOnClickListener(this);
        this.menuLayout = findView(R.id.menuLayout);
        this.menuLayout.setVisibility(View.GONE);
        this.faceImage = findView(R.id.ivFace);
        this.faceImage.setOnClickListener(this);
        this.findTextView(R.id.tvName).setText(this.card.getName());
        this.findTextView(R.id.tvCardnum).setText(this.card.getCradnum());
        this.findView(R.id.btn_cancel).setOnClickListener(this);
        this.findView(R.id.btn_pick_photo).setOnClickListener(this);
        this.findView(R.id.btn_take_photo).setOnClickListener(this);
        this.findView(R.id.bnRenGongUpload).setOnClickListener(this);
        // 首次人脸建模入口
        if (this.entryFlag == 1002) {
            this.findView(R.id.firstModelLine).setVisibility(View.VISIBLE);
            this.findView(R.id.firstModelLayout).setVisibility(View.VISIBLE);
            this.findTextView(R.id.firstModelText).setText("第一次人脸建模");
        }
        hideKeyboard();
    }

    private void takePhoto() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());
                    builder.detectFileUriExposure();
                } catch (Exception e) {
                }
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // photoPath is joined to the file name by plain concatenation, so the saved path
            // equals the file handed to the camera only when cameraDir ends with a path separator.
            photoPath = AppConfig.cameraDir;
            // The name has second resolution (14 digits plus .jpg), so two shots within the same
            // second map to the same file.
            String fileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
            File file = new File(photoPath, fileName);
            photoPath = photoPath + fileName;
            // With EXTRA_OUTPUT the camera writes to this file rather than returning image data,
            // which is why the 0x69 branch of onActivityResult reads photoPath and ignores the
            // intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            AppConfig.saveCameraFileName(photoPath);
            activity.startActivityForResult(intent, 0x69);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void submitIdentify() {
        String msg = null;
        EditText editText = findView(R.id.tvReason);
        String reason = editText.getText().toString();
        // Only one message is chosen: a missing reason is reported before a missing image. msg
        // stays null once the upload starts, so the final dialog is skipped.
        if (StringUtils.isEmpty(reason)) {
            msg = "请输入人工认证原因";
        } else {
            if (StringUtils.isEmpty(imagePath)) {
                msg = "请拍摄或选择一张有老人和近期报纸的照片";
            } else {
                LoadingDialog.getInstance().show(activity, "正在提交人工认证...");
                try {
                    // A content string that is not JSON or lacks CP0100 throws into the outer
                    // catch, which shows a failure toast and closes the loading dialog.
                    JSONObject jsonObject = new JSONObject(card.getContent());
                    String userId = jsonObject.getString("CP0100");
                    RequestParams params = new RequestParams();
                    params.put("UserID", userId);
                    params.put("Operator", AppConfig.currentUserMobile);
                    params.put("Reason", reason);
                    Bitmap bitmap = ImageUtils.decodeFile(imagePath);
                    // A file that cannot be decoded stops before any request is sent; the dialog
                    // is closed first so it does not stay on screen.
                    if (bitmap == null) {
                        LoadingDialog.getInstance().dismiss(activity);
                        showDialog("照片处理失败");
                        return;
                    }
                    params.put("Image", ImageUtils.compressBitmap(bitmap, 100));
                    String url = AppConfig.serverUrl + AppConfig.webServicePath + "/OfflineIdentify";
                    NetworkHelper.getInstance().postRequest(url, params, new ResultCallback() {
                        @Override
                        public void onSuccess(String content) {
                            try {
                                JSONObject result = new JSONObject(content);
                                int error = result.getInt("ErrorCode");
                                // 0 plays the success sound and closes the page; 9999/9998 prompt
                                // a new login; 8901 says the request is under review; 8902 says
                                // this year is already verified; 8903 says the person does not
                                // exist; other codes show nothing. The broadcast below is sent for
                                // every parsed code, failures included.
                                if (error == 0) {
                                    playSuccessSound();
                                    activity.finish();
                                } else if (error == 9999) {
                                    showLoginExpired("AccessToken过期，请重新登录");
                                } else if (error == 9998) {
                                    showLoginExpired("用户未登录！请重新登录");
                                } else if (error == 8901) {
                                    showDialog("您的人工认证正在审核中，请耐心等待民政局工作人员对您的人工认证进行审核，如需查询请拨打民政局电话{民政机构信息}。");
                                } else if (error == 8902) {
                                    showDialog("本年度已认证");
                                } else if (error == 8903) {
                                    showDialog("该老人不存在");
                                }
                                MyApplication.getInstance().sendActionBroadcast("FaceDetector.Result.Action");
                            } catch (Exception e) {
                                // An unparsable reply only plays the failure sound, with no
                                // dialog; finally still closes the loading dialog.
                                playFailSound();
                            } finally {
                                LoadingDialog.getInstance().dismiss(activity);
                            }
                        }

                        @Override
                        public void onError(String s, int i) {

                        }

                        @Override
                        public void onFinish(String msg) {
                            // onFinish reports the failure with the message it receives, alongside
                            // the failure sound.
                            playFailSound();
                            LoadingDialog.getInstance().dismiss(activity);
                            showDialog("人工认证失败\n失败原因：" + msg);
                        }
                    });

                } catch (Exception e) {
                    showToast("认证失败");
                    LoadingDialog.getInstance().dismiss(activity);
                }
            }
        }

        if (msg != null) {
            showDialog(msg);
        }
    }

    private void checkCameraPermission() {
        try {
            // Runtime camera permission exists only from Android 6.0 (API 23); on older versions
            // the install-time grant applies.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 1);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled pickers or camera runs leave imagePath unchanged.
        if (resultCode != Activity.RESULT_OK)
            return;
        if (requestCode == 0x68) {
            if (data == null) {
                return;
            }
            // The picker's "photos" array supplies the path and only index 0 is used; an empty
            // array would throw here.
            String[] photoList = data.getStringArrayExtra("photos");
            imagePath = photoList[0];
        } else if (requestCode == 0x69) {
            // If photoPath is empty when the camera returns, the name saved in takePhoto is used.
            if (StringUtils.isEmpty(photoPath)) {
                photoPath = AppConfig.getCameraFileName();
            }
            imagePath = photoPath;
        } else {
            return;
        }
        // The preview shows whatever decodeFile returns; submitIdentify decodes the file again
        // before upload.
        Bitmap bitmap = ImageUtils.decodeFile(imagePath);
        faceImage.setImageBitmap(bitmap);
    }

    public void onPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        try {
            if (requestCode == 1) {
                // An empty grantResults array throws here and the catch swallows it, so no dialog
                // appears.
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showDialog("没有权限启动相机！请检查" + AppConfig.appLabel + "是否有启动相机的权限");
                }
            }
        } catch (Exception e) {
        }
    }

    public void playSuccessSound() {
        playSound(R.raw.manual_detector_success);
    }

    public void playFailSound() {
        playSound(R.raw.fail);
    }

    /**
     * Sounds are skipped when the notification stream volume is 0.
     */
    public void playSound(int resid) {
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int volume = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        if (volume == 0) { // 如果静音直接返回
            return;
        }

        // MediaPlayer.create returns null when the resource cannot be prepared, in which case
        // nothing plays; otherwise the player releases itself on completion.
        MediaPlayer mediaPlayer = MediaPlayer.create(activity, resid);
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            mediaPlayer.start();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are routed by view id; the three menu buttons also hide the menu, while the face
        // image shows it with a slide-in animation.
        if (v.getId() == R.id.btn_cancel) {
            this.menuLayout.setVisibility(View.GONE);
        } else {
            if (v.getId() == R.id.btn_pick_photo) {
                this.menuLayout.setVisibility(View.GONE);
                Intent intent = new Intent(activity, SelectPhotoActivity.class);
                intent.putExtra("maxSelect", maxSelect);
                activity.startActivityForResult(intent, 0x68);
            } else {
                if (v.getId() == R.id.btn_take_photo) {
                    hideKeyboard();
                    this.menuLayout.setVisibility(View.GONE);
                    takePhoto();
                } else {
                    if (v.getId() == R.id.ivFace) {
                        hideKeyboard();
                        this.menuLayout.setVisibility(View.VISIBLE);
                        this.menuLayout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_bottom_in));
                    } else {
                        if (v.getId() == R.id.bnRenGongUpload) {
                            submitIdentify();
                        }
                    }
                }
            }

        }

    }

}
