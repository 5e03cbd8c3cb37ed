/*
 * Barcode scanning screen built on a ZXing camera manager and decode handler. The camera can open
 * only once the preview surface exists. If surfaceReady is already true, onResume opens it at
 * once; otherwise it registers this activity as the SurfaceHolder callback, and surfaceCreated
 * opens it. initCamera opens the driver and creates a CaptureActivityHandler. onPause quits that
 * handler and closes the driver, so each resume starts with a new handler. handleDecode takes a
 * Result and bitmap and here only closes the screen. playBeepAndVibrate gives feedback through the
 * player that initBeepSound prepares.
 */
package com.sellario.cloud.activity;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.camera.CameraManager;
import com.google.zxing.decoding.CaptureActivityHandler;
import com.google.zxing.decoding.InactivityTimer;
import com.google.zxing.view.ViewfinderView;
import com.zenbetro.cloud.social.R;

import java.io.IOException;
import java.util.Vector;

/**
 * 条码扫描页面.
 * 
 *
 */
public class ZxingCaptureActivity extends Activity implements
		SurfaceHolder.Callback {
	/**
	 * Null while paused: initCamera creates it and onPause sets it back to null, so the next
	 * resume builds a new one.
	 */
	protected CaptureActivityHandler handler;
	protected ViewfinderView viewfinder;
	/**
	 * True between surfaceCreated and surfaceDestroyed; onResume reads it to choose between
	 * opening the camera now and waiting for the callback.
	 */
	protected boolean surfaceReady;
	protected Vector<BarcodeFormat> decodeFormats;
	protected String characterSet;
	protected InactivityTimer inactivityTimer;
	protected MediaPlayer mediaPlayer;
	protected boolean playBeep;
	protected boolean vibrate;
	protected TextView titleView;
	protected ImageView homeButton;

	public ViewfinderView getViewfinderView() {
		return viewfinder;
	}

	public Handler getHandler() {
		return handler;
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			return;
		} catch (RuntimeException e) {
			Toast.makeText(this, "相机无法启机，请检查是否有权限",
					Toast.LENGTH_LONG).show();
			this.finish();
			return;
		}
		// decodeFormats and characterSet are passed as they stand; nothing in this class sets them
		// to anything but null.
		if (handler == null) {
			handler = new CaptureActivityHandler(this, decodeFormats,
					characterSet);
		}
	}

	protected void initViews() {
		viewfinder = findViewById(R.id.viewfinder_view);
		titleView = findViewById(R.id.details_textview_title);
		titleView.setText(R.string.scan_title);
		homeButton = findViewById(R.id.details_imageview_gohome);
		homeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}});		
	}
	
	public void handleDecode(Result result, Bitmap barcode) {
		finish();
	}

	public void drawViewfinder() {
		viewfinder.drawViewfinder();
	}

	protected final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Rewinding after each play lets the same prepared player start again for the next
			// beep.
			mediaPlayer.seekTo(0);
		}
	};

	/**
	 * Builds the player only when beeps are on and none exists yet, so later resumes reuse it. On
	 * an IOException the player stays null, and playBeepAndVibrate skips the sound.
	 */
	protected void initBeepSound() {
		if (playBeep && mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				// The beep is quiet at 0.1 on both channels. prepare runs here so a later start()
				// plays at once.
				mediaPlayer.setVolume(0.1f, 0.1f);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	protected void playBeepAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			// Vibrates for 200 milliseconds.
			vibrator.vibrate(200);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.qr_code_scan);
		CameraManager.init(getApplication());
		initViews();
		surfaceReady = false;
		inactivityTimer = new InactivityTimer(this);
	}

	@Override
	public void onDestroy() {
		inactivityTimer.shutdown();
		// A beep still playing releases the player when it ends; otherwise it is released now.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.setOnCompletionListener(MediaPlayer::release);
		} else if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		// The handler is stopped and dropped before the driver closes, so initCamera builds a
		// fresh one after the next resume.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceView surfaceView = findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		// If the surface survived the pause, the camera opens now; otherwise surfaceCreated opens
		// it once the surface exists.
		if (surfaceReady) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		decodeFormats = null;
		characterSet = null;

		playBeep=true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The beep plays only in normal ringer mode; silent and vibrate modes turn it off, but
		// vibration stays enabled.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;
		StatService.onResume(this);
	}

	// /////////////////////////////////////////////////////////////////////////
	// //
	// SurfaceHolder.Callback //
	// /////////////////////////////////////////////////////////////////////////

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// This guard keeps a second surfaceCreated, arriving before surfaceDestroyed, from opening
		// the camera twice.
		if (!surfaceReady) {
			surfaceReady = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera is not closed here (onPause does that). The flag only makes the next onResume
		// wait for surfaceCreated again.
		surfaceReady = false;
	}
}
