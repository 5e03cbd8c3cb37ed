/*
 * Runs an offline face capture screen built on the legacy android.hardware.Camera API. The camera
 * opens once the preview surface exists. Captured images come from still pictures in manual mode
 * or from preview frames in auto mode. Each image is cropped to the on-screen scan frame and,
 * while the guide overlay is shown, kept only if android.media.FaceDetector finds a face. Kept
 * images become thumbnails, and their snapshots collect in capturedBitmaps. Once targetCount
 * images are collected, the card and its faces are written through OfflineCardDao and the activity
 * finishes with RESULT_OK. The fields captureCount, capturedBitmaps, capturing and camera are read
 * and changed by the click handler, both camera callbacks and the thumbnail listener, so the
 * capture loop depends on all of them agreeing.
 */
package com.zenbetro.facecapture;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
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
import com.sellario.cloud.model.OfflineCard;
import com.zenbetro.cloud.social.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OfflineFaceCaptureView extends PageController implements SurfaceHolder.Callback, View.OnClickListener, Camera.PictureCallback, Camera.PreviewCallback {
   /**
    * Degrees last passed to Camera.setDisplayOrientation; onPreviewFrame reuses it to rotate raw
    * preview frames upright.
    */
   private int displayOrientation;
   private RelativeLayout topMask;
   private RelativeLayout bottomMask;
   private RelativeLayout leftMask;
   private RelativeLayout rightMask;
   private HorizontalScrollView previewScrollView;
   /**
    * Value of the launching intent's "flag" extra, 0 when absent; it only chooses the start
    * button's label.
    */
   private int launchFlag;
   private static final String TAG = FaceCaptureController.class.getSimpleName();
   private SurfaceView surfaceView;
   private MyImageView scanImage;
   private MyImageView scanImageInner;
   private ImageView autoButton;
   private ImageView startButton;
   private TextView countdownText;
   private TextView lightText;
   private TextView switchText;
   private TextView infoText;
   private LinearLayout previewLayout;
   private Camera camera;
   private SurfaceHolder surfaceHolder;
   private boolean flashOn;
   private boolean autoCapture;
   /**
    * Countdown length that countdownLeft is reset to before each picture.
    */
   private int countdownStart = 1;
   private int countdownLeft;
   private Handler countdownHandler;
   private boolean surfaceReady;
   private boolean capturing;
   private int captureCount;
   private List<Bitmap> capturedBitmaps;
   /**
    * Camera id passed to Camera.open; 0 is Camera.CameraInfo.CAMERA_FACING_BACK, so the back
    * camera opens first.
    */
   private int cameraFacing;
   /**
    * Raw sensor orientation from Camera.CameraInfo, set in setCameraDisplayOrientation and used by
    * decodeRotated to turn JPEG stills upright.
    */
   private int sensorOrientation;
   private int previewTop;
   private int targetCount;
   private OfflineCard card;
   /**
    * Raw screen Y of the last touch down, compared against during two-finger moves to decide the
    * drag direction.
    */
   float lastTouchY;

   /**
    * The order matters: initViews finds surfaceView and startButton, which initSurface then uses,
    * and the permission request comes last so the screen is built first.
    */
   public OfflineFaceCaptureView(Activity activity, int count, OfflineCard card) {
      super(activity);
      this.cameraFacing = 0;
      this.countdownLeft = this.countdownStart;
      this.countdownHandler = new Handler();
      this.surfaceReady = false;
      this.capturing = false;
      this.cameraFacing = 0;
      this.previewTop = 0;
      this.targetCount = count;
      this.card = card;
      this.capturedBitmaps = new ArrayList<>();
      this.launchFlag = activity.getIntent().getIntExtra("flag", 0);
      this.initViews();
      this.initSurface();
      this.requestCameraPermission();
   }

   private void initViews() {
      // The title is the card's name when a card is given, otherwise a fixed default title.
      super.initView(R.layout.face_detector_view, this.card != null ? this.card.getName() : "人脸离线采集");
      this.infoText = this.findView(R.id.infoText);
      this.infoText.setText("可以使用双指来拖动取景框");
      this.beforeLayout = this.findView(R.id.beforeFaceDetectorLayout);
      this.beforeLayout.setVisibility(View.VISIBLE);
      this.surfaceView = this.findView(R.id.surface_view);
      this.startButton = this.findView(R.id.start);
      this.countdownText = this.findView(R.id.count_down);
      this.switchText = this.findView(R.id.switchCamera);
      this.switchText.setClickable(true);
      this.cameraFacing = 0;
      this.switchText.setOnClickListener(this);
      this.previewLayout = this.findView(R.id.previewLayout);
      this.previewScrollView = this.findView(R.id.previewScrollView);
      this.scanImage = this.findView(R.id.scan_image);
      this.scanImageInner = this.findView(R.id.scan_image_inner);
      this.leftMask = this.findView(R.id.left_mask);
      this.rightMask = this.findView(R.id.right_mask);
      this.topMask = this.findView(R.id.top_mask);
      this.bottomMask = this.findView(R.id.bottom_mask);
      this.lightText = this.findView(R.id.iv_light);
      this.lightText.setOnClickListener(this);
      this.autoButton = this.findView(R.id.auto_button);
      this.autoButton.setOnClickListener(this);
      this.findView(R.id.showFaceBoxButton).setOnClickListener(this);
      this.findView(R.id.startFaceButton).setOnClickListener(this);
      // The "show" tag matches the visible guide views set just below; showFaceBoxButton's click
      // handler reads this tag to toggle them.
      this.findView(R.id.showFaceBoxButton).setTag("show");
      this.showGuideViews();
      this.previewTop = this.topMask.getMeasuredHeight();
      Button button = this.findView(R.id.startFaceButton);
      // Both recognised flag values set the same label; any other value keeps the layout's text.
      if (this.launchFlag == 9602) {
         button.setText("开始拍摄建模");
      } else if(this.launchFlag == 1002) {
         button.setText("开始拍摄建模");
      }
      // Auto mode is on by default, so capture is driven by preview frames until the user toggles
      // it off.
      this.enableAutoCapture();
   }

   private void hideGuideViews() {
      this.findView(R.id.scan_image_inner).setVisibility(View.GONE);
      this.findView(R.id.addImage1).setVisibility(View.GONE);
      this.findView(R.id.addImage2).setVisibility(View.GONE);
   }

   /**
    * While scan_image_inner is visible, cropAndProcessFace requires a detected face before it
    * accepts a frame.
    */
   private void showGuideViews() {
      this.findView(R.id.scan_image_inner).setVisibility(View.VISIBLE);
      this.findView(R.id.addImage1).setVisibility(View.VISIBLE);
      this.findView(R.id.addImage2).setVisibility(View.VISIBLE);
   }

   private void initSurface() {
      this.surfaceHolder = this.surfaceView.getHolder();
      // Registers this view for surface callbacks; surfaceCreated sets surfaceReady and
      // surfaceChanged opens the camera.
      this.surfaceHolder.addCallback(this);
      this.startButton.setOnClickListener(this);
   }

   private void requestCameraPermission() {
      try {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this.activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is the one onRequestPermissionsResult checks before restarting the
            // preview.
            ActivityCompat.requestPermissions(this.activity, new String[]{Manifest.permission.CAMERA}, 1);
         }
      } catch (Exception e) {
         ;
      }

   }

   private void startPreview() {
      try {
    	 // surfaceChanged can fire more than once, so an already open camera or a surface that
    	 // does not exist yet both end the call without doing anything.
    	 if(camera != null || !this.surfaceReady) {
    		 Log.d(TAG, "startPreview will return");
    		 return;
    	 }
         this.camera = Camera.open(this.cameraFacing);
         Camera.Parameters parameters = this.camera.getParameters();

         parameters.setPictureFormat(ImageFormat.JPEG);

         try {
        	 this.camera.setParameters(parameters);
		} catch (Exception e) {
			e.printStackTrace();
		}
         int width = this.activity.getResources().getDisplayMetrics().widthPixels;
         int height = this.activity.getResources().getDisplayMetrics().heightPixels;
         System.out.println("pictureSize.width:" + width + ",height:" + height);
         // Only on screens taller than 2100 px is the top mask resized. For the front camera it
         // centres the frame with a 130 px upward offset, e.g. height 2400 and scanImage height
         // 800 give 1200 - 400 - 130 = 670 px; for the back camera it is a fixed 130 dp.
         if(height > 2100) {
        	 if(this.cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        		 int topMaskHeight = (int) ((height/2) - (this.scanImage.getHeight()/2) - 130);
        		 this.topMask.getLayoutParams().height = topMaskHeight;
        	 } else {
        		 this.topMask.getLayoutParams().height = this.dpToPx(130);
        	 }
         }
    	 // Focus, sizes and orientation are all set before the preview starts.
    	 this.configureFocus();
         this.applyPictureSize(width, height);
         this.setCameraDisplayOrientation(this.cameraFacing, this.camera);

         try {
            this.camera.setPreviewDisplay(this.surfaceHolder);
         } catch (Exception e) {
            Log.d(TAG, e.getMessage());
         }

         this.camera.startPreview();
         // The frame callback is attached after the preview starts; onPreviewFrame only acts while
         // auto mode is on and capturing is true.
         this.camera.setPreviewCallback(this);
      } catch (Error e) {
         this.showDialog("启动相机失败！请检查" + AppConfig.appLabel + "是否有启动相机的权限");
      } catch (Exception e) {
         this.showDialog("启动相机失败！请检查" + AppConfig.appLabel + "是否有启动相机的权限");
      }

   }

   private void configureFocus() {
	   Camera.Parameters parameters = this.camera.getParameters();
	   List<String> focusModes = parameters.getSupportedFocusModes();
	   // The first supported mode in this order wins, continuous video first; if none is listed,
	   // the camera keeps its default.
	   if(focusModes.contains("continuous-video")) {
		   parameters.setFocusMode("continuous-video");
	   } else if(focusModes.contains("auto")) {
		   parameters.setFocusMode("auto");
	   } else if(focusModes.contains("fixed")) {
		   parameters.setFocusMode("fixed");
	   } else if(focusModes.contains("infinity")) {
		   parameters.setFocusMode("infinity");
	   } else if(focusModes.contains("macro")) {
		   parameters.setFocusMode("macro");
	   }
	   try {
		this.camera.setParameters(parameters);
	} catch (Exception e) {
		e.printStackTrace();
	}

   }

   /**
    * Clears all progress, including thumbnails, and reopens the camera. It is used after the
    * permission is granted and after switching cameras, so the new camera opens with fresh
    * parameters.
    */
   private void resetCapture() {
      this.captureCount = 0;
      this.capturedBitmaps.clear();
      this.previewLayout.removeAllViews();
      this.capturing = false;
      this.countdownText.setText("点击下面的相机按钮开始检测");
      this.releaseCamera();
      this.startPreview();
   }

   private void takeNextPicture() {
      // A run is finished only when both counters equal targetCount. captureCount rises as soon as
      // a frame is accepted, while capturedBitmaps grows only in the posted thumbnail callback, so
      // the save runs from the callback that adds the last bitmap.
      if(this.captureCount == this.targetCount) {
         if(this.capturedBitmaps.size() == this.targetCount) {
            this.playSound(R.raw.rhea);
            this.countdownText.setText("人脸采集完成，正在保存到离线库");
            this.capturing = false;
            this.saveFaces();
         }
      } else if(this.camera == null) {
         // The camera is closed (no permission, or released on pause or back): the start button
         // begins again once it is open.
         this.capturing = false;
      } else {
         // Restarts the preview, which can stop after takePicture. In auto mode this is all the
         // step does, and the next preview frame continues the loop.
         this.camera.startPreview();
         this.countdownLeft = this.countdownStart;
         if(!this.autoCapture) {
            try {
               // Manual mode takes one still picture per step; the JPEG arrives in onPictureTaken.
               this.camera.takePicture(null, null, null, this);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

      }
   }

   // Shows the hint while counting down, then takes a picture or finishes the capture
   private Runnable cameraRunnable = new Runnable() {

	    public void run() {
			if(countdownLeft > 0) {
				String hint;
				if(captureCount == 0 || captureCount != 1) {
					hint = "请将脸部完整放入取景框内";
				} else {
					hint = "动一动头部";
				}
				countdownText.setText(hint);
				--countdownLeft;
				countdownHandler.post(cameraRunnable);
			} else if(captureCount < targetCount) {
				try {
					if(camera != null) {
						countdownText.setText("正在保存脸部数据.");
						camera.takePicture(null, null, null, OfflineFaceCaptureView.this);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if(captureCount == targetCount) {
				playSound(R.raw.rhea);
				showToast("人脸采集完成，正在提交检测...");
				countdownText.setText("人脸采集完成，正在提交检测");
				saveFaces();
			}
	    }
	};

   /**
    * The card is deleted and then inserted again, so any faces stored earlier for the same number
    * are replaced. Faces are written only if the insert succeeds; a failed insert takes the
    * failure path below.
    */
   private void saveFaces() {
      LoadingDialog.getInstance().show(this.activity, "正在保存人脸...");

      try {
         OfflineCardDao dao = new OfflineCardDao(this.activity);
         // The status is set on the card object before insertion, so the stored row carries it.
         this.card.setStatus(-1);
         // The same card number is deleted first so the insert replaces the old record instead of
         // duplicating it.
         dao.deleteCard(this.card.getCradnum());
         if(dao.insertCard(this.card)) {
        	int size = this.capturedBitmaps.size();
	        for (int i = 0; i < size; i++) {
					Bitmap face = null;
					int quality = 0;
					// Only the last face is compressed at quality 100 and every earlier one at 50;
					// with 3 faces, indices 0 and 1 use 50 and index 2 uses 100.
					if(i == (size -1)) {
						quality = 100;
					} else {
						quality = 50;
					}
					face = this.capturedBitmaps.get(i);
					String faceBase64String = ImageUtils.compressBitmap(face, quality);
					dao.insertFace(this.card.getCradnum(), faceBase64String);
				}
         } else {
            // Throwing here sends a failed insert to the same catch block as any other storage
            // error.
            throw new IllegalStateException("insertCard");
         }

         this.playSuccessSound();
         this.showToast("保存离线人脸成功");
         this.activity.setResult(Activity.RESULT_OK);
         this.activity.finish();
      } catch (Exception e) {
         e.printStackTrace();
         showDialog("保存人脸失败");
         // The "dynamicIdentify" tag turns the camera switch button into a retry button that calls
         // saveFaces again with the bitmaps already collected.
         switchText.setText("保存人脸");
      	switchText.setTag("dynamicIdentify");
      } finally {
         // Runs on success and on failure, so the loading dialog is always dismissed.
         LoadingDialog.getInstance().dismiss(this.activity);
      }

   }

   /**
    * Re-encodes the bitmap as JPEG and decodes it in RGB_565, the only pixel format
    * android.media.FaceDetector accepts.
    */
   private Bitmap jpegRoundTrip(Bitmap bitmap) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inPreferredConfig = Bitmap.Config.RGB_565;
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
      byte[] bytes = stream.toByteArray();
      return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
   }

   /**
    * Returns a copy of the input with a green square around the first detected face, or null when
    * no face is found. The square's half side is the distance between the eyes: midpoint (300,400)
    * and eyesDistance 80 give the rectangle 220,320 to 380,480.
    */
   private Bitmap drawFaceBox(Bitmap bitmap, int maxFaces) {
      Bitmap rgbBitmap = this.jpegRoundTrip(bitmap);
      FaceDetector detector = new FaceDetector(rgbBitmap.getWidth(), rgbBitmap.getHeight(), maxFaces);
      FaceDetector.Face[] faces = new FaceDetector.Face[maxFaces];
      int found = detector.findFaces(rgbBitmap, faces);
      // The RGB_565 copy is needed only for detection, so it is recycled at once; the box is drawn
      // on a mutable copy of the original.
      rgbBitmap.recycle();
      if(found > 0) {
         PointF midPoint = new PointF();
         faces[0].getMidPoint(midPoint);
         float eyesDistance = faces[0].eyesDistance();
         Bitmap result = this.copyBitmap(bitmap);
         Canvas canvas = new Canvas(result);
         Paint paint = new Paint();
         paint.setColor(Color.GREEN);
         paint.setStyle(Paint.Style.STROKE);
         paint.setStrokeWidth(2.0F);
         canvas.drawRect(midPoint.x - eyesDistance, midPoint.y - eyesDistance, midPoint.x + eyesDistance, midPoint.y + eyesDistance, paint);
         return result;
      } else {
         return null;
      }
   }

   /**
    * Decodes a still-picture JPEG and rotates it by the sensor orientation. With a sensor
    * orientation of 90, a 1920x1080 picture becomes 1080x1920.
    */
   private Bitmap decodeRotated(byte[] data) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
      Matrix matrix = new Matrix();
      matrix.setRotate((float)this.sensorOrientation);
      return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
   }

   /**
    * Chosen preview size, also set as the picture size. onPreviewFrame needs its width and height
    * to wrap NV21 frames.
    */
   Camera.Size previewSize;
   /**
    * Picks the size whose height/width ratio is nearest to the screen's width/height ratio,
    * because camera sizes are listed in landscape while the screen is portrait. For a 1080x2340
    * screen (0.462), 1280x720 (0.5625) beats 1280x960 (0.75). The starting minDiff of 100 lets the
    * first size win when all are far off, and an empty list returns null.
    */
   private Camera.Size chooseBestPreviewSize(Camera.Parameters parameters, Point point) {
      float ratio = (float)point.x / (float)point.y;
      float minDiff = 100.0F;
      Camera.Size best = null;
      Iterator<Camera.Size> sizes = parameters.getSupportedPreviewSizes().iterator();

      while(sizes.hasNext()) {
         Camera.Size size = sizes.next();
         float sizeRatio = (float)size.height / (float)size.width;
         float diff = Math.abs(sizeRatio - ratio);
         if(diff < minDiff) {
            best = size;
            minDiff = diff;
         }
      }

      return best;
   }

   /**
    * Adds a 320x240 px thumbnail with the current captureCount in its corner; the caller has
    * already incremented it, so the first thumbnail reads 1.
    */
   private ImageView addPreviewThumbnail(final Bitmap bitmap, final ImageReadyListener listener) {
      this.previewScrollView.setVisibility(View.VISIBLE);
      System.out.println("previewScrollView.height:"+previewScrollView.getHeight());
      LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(320, 240);
      RelativeLayout item = new RelativeLayout(this.activity);
      final ImageView imageView = new ImageView(this.activity);
      imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      imageView.setImageBitmap(bitmap);
      RelativeLayout.LayoutParams imageParam = new RelativeLayout.LayoutParams(320, 240);

      item.addView(imageView, imageParam);
      TextView countLabelView = new TextView(this.activity);
      countLabelView.setTextColor(Color.GREEN);

      countLabelView.setTextSize(50);
      countLabelView.getPaint().setFakeBoldText(true);//将字体设置为粗体

      RelativeLayout.LayoutParams countLabelParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      countLabelParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
      countLabelParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
      countLabelParam.rightMargin = 10;
      countLabelView.setText(captureCount+"");
      countLabelView.setGravity(Gravity.CENTER);
      item.addView(countLabelView, countLabelParam);
      itemParams.leftMargin = 20;
      this.previewLayout.addView(item, itemParams);
      // Posting runs after the new item is laid out, so fullScroll reaches it and the listener
      // receives an ImageView that has a size for viewToBitmap.
      imageView.post(new Runnable() {
         public void run() {
        	 OfflineFaceCaptureView.this.previewScrollView.fullScroll(View.FOCUS_RIGHT);
            if(listener != null) {
               listener.onImageReady(imageView);
            }

         }
      });
      return imageView;
   }

   /**
    * If the camera rejects the chosen size, applyFallbackPictureSize tries the first listed size
    * instead.
    */
   private void applyPictureSize(int width, int height) {
      Camera.Parameters parameters = this.camera.getParameters();
      this.previewSize = this.chooseBestPreviewSize(parameters, new Point(width, height));
      System.out.println("pictureSize.width:"+previewSize.width +",height:"+previewSize.height);

      parameters.setPictureSize(previewSize.width, previewSize.height);
      parameters.setPreviewSize(previewSize.width, previewSize.height);

      try {
         this.camera.setParameters(parameters);
      } catch (Exception e) {
         this.applyFallbackPictureSize(width, height);
      }

   }

   private Bitmap copyBitmap(Bitmap bitmap) {
      return bitmap.copy(bitmap.getConfig(), true);
   }

   /**
    * Returns the view's drawing cache as its bitmap, or null for a null view. The bitmap saved per
    * face is this thumbnail snapshot, not the full-resolution crop.
    */
   public static Bitmap viewToBitmap(View view){
       if(view!=null){
           view.setDrawingCacheEnabled(true);
           view.buildDrawingCache();
           return view.getDrawingCache();
       }
       return null;
   }
   private void applyFallbackPictureSize(int width, int height)
	  {
	    Camera.Parameters parameters = this.camera.getParameters();
	    List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
	    // With an empty list, previewSize keeps whatever it held before.
	    if (sizes.size() > 0) {
	      this.previewSize = sizes.get(0);

	    }
	    parameters.setPictureSize(this.previewSize.width, this.previewSize.height);
	    parameters.setPreviewSize(this.previewSize.width, this.previewSize.height);
	    try
	    {
	      this.camera.setParameters(parameters);
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
  	 }

   /**
    * Crops a full, upright frame to the scan frame and decides whether to keep it. A rejected
    * frame plays the stop sound and moves straight to takeNextPicture. A kept frame increments
    * captureCount and becomes a thumbnail, and its listener stores the snapshot and continues the
    * loop. Any exception also continues the loop, so one bad frame does not stop capturing.
    */
   private void cropAndProcessFace(Bitmap frame) {
		try {
			// Scale the on-screen frame position into bitmap coordinates
			int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
			int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
			// The scan image's position is scaled by the frame-to-screen ratio. A 720x1280 frame
			// on a 1080x2340 screen gives rateX 0.667, so left 90 and width 900 become 60 and 600.
			double rateX = (double) frame.getWidth() / screenWidth;
			double rateY = (double) frame.getHeight() / screenHeight;
			int left = (int) (scanImage.getLeft() * rateX);
			int width = (int) (scanImage.getWidth() * rateX);

			int top = (int) (scanImage.getTop() * rateY);
			int height = (int) (scanImage.getHeight() * rateY);

			Bitmap cropped  = Bitmap.createBitmap(frame, left, top, width, height);
			boolean showScanInner = (scanImageInner.getVisibility() == View.VISIBLE);
			// Face detection runs only while the inner guide is visible; with guides hidden, every
			// crop is accepted.
			Bitmap faceBoxBitmap = showScanInner ? drawFaceBox(cropped, 1): null;
			if ((faceBoxBitmap == null) && showScanInner) {
				playStopSound();
				takeNextPicture();
			} else {
				playStartSound();
				captureCount++;

				final boolean changeFaceImage = showScanInner;
				final Bitmap faceBm = faceBoxBitmap;

				addPreviewThumbnail(cropped, new ImageReadyListener() {
					@Override
					public void onImageReady(ImageView iv) {
						Bitmap bm = viewToBitmap(iv);
						capturedBitmaps.add(bm);

						// The snapshot is taken before the image is swapped to the boxed version,
						// and takeNextPicture runs after the bitmap is added so its size check
						// sees the new face.
						takeNextPicture();
						if(changeFaceImage) {
							iv.setImageBitmap(faceBm);
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			takeNextPicture();
		}
	}

   /**
    * Rounds to the nearest pixel: 130 dp at density 3.0 gives 390.5, which truncates to 390.
    */
   public int dpToPx(float dp){
		final float scale = this.activity.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
    }

 private View beforeLayout;

 interface ImageReadyListener {
  void onImageReady(ImageView view);
 }

 /**
  * Computes the clockwise preview rotation from the sensor orientation and the display rotation,
  * and stores the sensor orientation for decodeRotated. Front camera: sensor 270 at rotation 0
  * gives (270 + 0) % 360 = 270, then (360 - 270) % 360 = 90. Back camera: sensor 90 at rotation 0
  * gives (90 - 0 + 360) % 360 = 90. On any exception the value falls back to 90.
  */
 public int setCameraDisplayOrientation(int cameraId, Camera camera) {
		int result = 90;
		try {
			Camera.CameraInfo info = new Camera.CameraInfo();
			    Camera.getCameraInfo(cameraId, info);
			 WindowManager wm = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
			 int rotation = wm.getDefaultDisplay().getRotation();
			 Log.i(TAG, "getRotation's rotation is " + String.valueOf(rotation));
			 int degrees = 0;
			 switch (rotation) {
			     case Surface.ROTATION_0: degrees = 0; break;
			     case Surface.ROTATION_90: degrees = 90; break;
			     case Surface.ROTATION_180: degrees = 180; break;
			     case Surface.ROTATION_270: degrees = 270; break;
			     }

			    sensorOrientation = info.orientation;
			    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			      result = (info.orientation + degrees) % 360;
			      result = (360 - result) % 360;  // compensate the mirror
			    } else {  // back-facing
			      result = (info.orientation - degrees + 360) % 360;
			    }
			    System.out.println("setCameraDisplayOrientation:"+result);
			    camera.setDisplayOrientation(result);
			    displayOrientation = result;
		} catch (Exception e) {
			result = 90;
			displayOrientation = result;
		}
		return displayOrientation;
	}

   public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
      if(requestCode == 1) {
         try {
            // An empty grantResults array throws here and is caught silently, so nothing happens;
            // a grant reopens the camera through resetCapture.
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.resetCapture();
            } else {
               this.showDialog("没有权限启动相机！请检查" + AppConfig.appLabel + "是否有启动相机的权限");
            }
         } catch (Exception e) {
            ;
         }

      }
   }

   // A two-finger vertical drag moves the capture frame by resizing the top mask
   @Override
   public boolean onTouchEvent(MotionEvent event) {
	   if (event.getAction() == MotionEvent.ACTION_DOWN) {
           lastTouchY = event.getRawY();
       }
	   // Only events with exactly two pointers are consumed. Each move event changes the top mask
	   // by 6 px: downward moves grow it only while the bottom mask is taller than 480 px, upward
	   // moves shrink it to no less than 100 px.
	   if(event.getPointerCount() == 2) {
		   if (event.getAction() == MotionEvent.ACTION_DOWN) {
	           lastTouchY = event.getRawY();
	       } else if (MotionEvent.ACTION_MOVE == event.getAction()) {
	    	   ViewGroup.LayoutParams topPar = topMask.getLayoutParams();
	    	   if(event.getRawY() - lastTouchY > 0) {
	    		   int height = bottomMask.getMeasuredHeight();
        		   if(height > 480) {
	        		   topPar.height = topPar.height + 6;
	        	   }

	    	   } else {
	    		   topPar.height = topPar.height - 6;
	    	   }
	    	   if(topMask.getLayoutParams().height < 100) {
	    		   topMask.getLayoutParams().height = 100;
	    	   }
	    	   topMask.requestLayout();
           }
		   return true;
	   }
	return false;
   }

   protected void enableAutoCapture() {
      this.autoCapture = true;
      this.autoButton.setImageResource(R.drawable.auto_press);
   }

   public void turnOnTorch() {
      try {
         if(this.camera != null) {
            Camera.Parameters parameters = this.camera.getParameters();
            parameters.setFlashMode("torch");
            this.camera.setParameters(parameters);
         }
      } catch (Exception e) {
         ;
      }

   }

   public void turnOffTorch() {
      try {
         if(this.camera != null) {
            Camera.Parameters parameters = this.camera.getParameters();
            parameters.setFlashMode("off");
            this.camera.setParameters(parameters);
         }
      } catch (Exception e) {
         ;
      }
   }

   /**
    * The torch is switched off while the camera is still open. The frame callback is removed
    * before the preview stops and the camera is released, so no frame arrives for a released
    * camera. camera stays non-null if any of these steps throws.
    */
   public void releaseCamera() {
      this.turnOffTorch();
      if(this.camera != null) {
         try {
            this.camera.setPreviewCallback(null);
            this.camera.setPreviewDisplay(null);
            this.camera.stopPreview();
            this.camera.release();
            this.camera = null;
         } catch (Exception e) {
            Log.e(TAG, e.getMessage());
         }
      }

   }

   @Override
   public void onClick(View view) {
      switch (view.getId()) {

         case R.id.startFaceButton:
          // Registers the surface callback again and slides the intro layout away to reveal the
          // preview.
          this.initSurface();
          this.beforeLayout.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.slide_out_to_top));
          this.beforeLayout.setVisibility(View.GONE);
          break;
         case R.id.start:
            // Ignored while a run is in progress; otherwise starts a run, with a still picture in
            // manual mode or by enabling onPreviewFrame in auto mode.
            if(!this.capturing) {
               this.playClickSound();
               this.capturing = true;
               this.takeNextPicture();
            }
            break;
         case R.id.iv_light:
            if(this.flashOn) {
               this.turnOffTorch();
            } else {
               this.turnOnTorch();
            }

            // The flag flips even when no camera is open and the torch call did nothing.
            this.flashOn = !this.flashOn;
            break;
         case R.id.auto_button:
            this.autoCapture = !this.autoCapture;
            if(this.autoCapture) {
               this.autoButton.setImageResource(R.drawable.auto_press);
            } else {
               this.autoButton.setImageResource(R.drawable.auto_normal);
            }
            break;
         case R.id.switchCamera:
            // Normally toggles between the back (0) and front cameras, labels the button with the
            // other camera and restarts capture. After a failed save the tag turns this into a
            // retry of saveFaces.
            if(this.switchText.getTag() == null || !"dynamicIdentify".equals(this.switchText.getTag())) {
               this.cameraFacing = this.cameraFacing != Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
               String text;
               if(this.cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                  text = "前摄像头";
               } else {
                  text = "后摄像头";
               }

               this.switchText.setText(text);
               this.resetCapture();
            } else {
               this.countdownText.setText("重新提交保存");
               this.saveFaces();
            }
            break;
         case R.id.showFaceBoxButton:
            // A null tag means the guides are hidden; the tag is swapped together with the
            // visibility so the next click reverses it.
            if(view.getTag() == null) {
               this.showGuideViews();
               view.setTag("show");
            } else {
               this.hideGuideViews();
               view.setTag(null);
            }
      }

   }

   @Override
   public void onPictureTaken(byte[] bytes, Camera camera) {
      try {
         // Any decode or crop failure moves on to the next step, so a bad picture does not stop
         // capturing.
         Bitmap bitmap = this.decodeRotated(bytes);
         this.cropAndProcessFace(bitmap);
      } catch (Exception e) {
         e.printStackTrace();
         this.takeNextPicture();
      }

   }

   @Override
   public void onPreviewFrame(byte[] bytes, Camera camera) {
      // Frames are used only in auto mode during a run and until captureCount reaches targetCount;
      // every other frame is ignored.
      if(this.autoCapture && this.capturing && this.captureCount < this.targetCount) {
         // Preview frames arrive as NV21, the default preview format, and are turned into a bitmap
         // through a JPEG at quality 80.
         YuvImage yuvImage = new YuvImage(bytes, ImageFormat.NV21, this.previewSize.width, this.previewSize.height, null);

         try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(new Rect(0, 0, this.previewSize.width, this.previewSize.height), 80, stream);
            Bitmap bitmap = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size());
            Bitmap rotated;
            // The back camera rotates by displayOrientation and the front by its negative: with
            // 90, a back frame turns +90 and a front frame -90.
            if(this.cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				rotated = ImageUtils.rotateBitmap(bitmap, this.displayOrientation);
			} else {
				rotated = ImageUtils.rotateBitmap(bitmap, 0-this.displayOrientation);
			}

             stream.close();
             this.cropAndProcessFace(rotated);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   @Override
   public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
       this.startPreview();
   }

   @Override
   public void surfaceCreated(SurfaceHolder holder) {
      // The surface must exist before Camera.setPreviewDisplay can use it; startPreview checks
      // this flag.
      this.surfaceReady = true;
   }

   @Override
   public void surfaceDestroyed(SurfaceHolder holder) {
      this.surfaceReady = false;
   }

	public void playStartSound() {
		this.playSound(R.raw.audio_initiate);
	}

	public void playSuccessSound() {
		this.playSound(R.raw.success);
	}

	/**
	 * Plays nothing when the notification stream volume is 0; each player releases itself when
	 * playback finishes.
	 */
	public void playSound(int resId) {
		AudioManager audioManager = (AudioManager)this.activity.getSystemService(Context.AUDIO_SERVICE);
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		if(volume != 0) {
			MediaPlayer player = MediaPlayer.create(this.activity, resId);
			if(player != null) {
				player.setOnCompletionListener(MediaPlayer::release);
				player.start();
			}

		}
	}

	@Override
	public boolean onBackPressed() {
		// Setting captureCount past targetCount keeps takeNextPicture's completion check from
		// matching, and releasing the camera makes later steps stop by clearing capturing.
		this.captureCount = this.targetCount + 1;
		this.releaseCamera();
		return true;
	}

	public void playStopSound() {
		this.playSound(R.raw.videostop);
	}

	public void playClickSound() {
		this.playSound(R.raw.camera_click);
	}
 }
