/*
 * Hosts the app's main web page in a WebPageController and surrounds it with a splash screen, an
 * options menu and optional push, statistics and APN/VPN hooks. onCreate reads switches and URLs
 * from string resources through loadConfig and builds the controller. It then keeps the
 * controller's view invisible under a fullscreen splash until the handler reveals it. Back keys
 * and finish both ask the controller's onBackPressed first. Activity results reach the controller
 * before this class reacts to request codes 10, 110 and 111.
 */
package com.sellario.b2c.vbasket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.sellario.cloud.activity.AppConfigActivity;
import com.sellario.cloud.activity.NotificationActivity;
import com.zenbetro.cloud.social.R;
import com.zenbetro.facecapture.AppConfig;
import com.zenbetro.facecapture.BitmapCallback;
import com.zenbetro.facecapture.LoadingDialog;
import com.zenbetro.facecapture.NetworkHelper;
import com.zenbetro.facecapture.StringUtils;
import com.zenbetro.facecapture.SysConfigDao;
import com.zenbetro.facecapture.WebPageController;
import com.zenbetro.facecapture.ActivityHelper;

public class VBaskMainActivity extends Activity {

	/**
	 * Switches set in loadConfig by Boolean.parseBoolean, so each is false unless its resource
	 * text is "true" in any letter case.
	 */
	private boolean useXGPush;
	private boolean useApnConfig;
	private boolean useStatService;
	private boolean useMenu;
	/**
	 * URL given to the controller. It is prefixed with AppConfig.serverUrl when APN configuration
	 * is on and it holds no scheme, and it is rebuilt after a successful settings result.
	 */
	private String rootUrl;
	private WebPageController pageManager;
	private String aboutUrl;
	private String aboutText;
	/**
	 * Splash time in milliseconds, taken from a resource given in seconds; zero or less skips the
	 * splash.
	 */
	private int startPictureDelay;
	/**
	 * Message 11 shows the loading dialog during the splash and message 10 ends the splash; only
	 * showStartPicture posts them. The default constructor binds the handler to the looper of the
	 * thread that constructs the activity.
	 */
	private final Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			 if(msg.what==10){
				// Undoes what onCreate and showStartPicture set up: it drops the splash
				// background, leaves fullscreen and makes the page, hidden at alpha 0, visible
				// again.
				getWindow().setBackgroundDrawable(null);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				pageManager.showPage();
				pageManager.getContentView().setAlpha(1);
				pageManager.onPageShown();
				pageManager.applyStatusBarTint();
				// Opens the system panel for the selected network type: 1 opens APN settings with
				// request 110, 2 opens VPN settings with request 111, and any other value opens
				// nothing. onActivityResult checks connectivity when the user returns.
				if(useApnConfig&&AppConfig.isOpenNetwork){
					Intent intent;
					if(AppConfig.selectedNetworkType==1){
						intent=new Intent();
						intent.setAction(Settings.ACTION_APN_SETTINGS);//apn连接
						startActivityForResult(intent, 110);
					}else if(AppConfig.selectedNetworkType==2){
						intent=new Intent();
						intent.setAction("android.net.vpn.SETTINGS");
						startActivityForResult(intent, 111);
					}
				}
			 }else if(msg.what==11){
				 LoadingDialog.getInstance().show(VBaskMainActivity.this);
			 }
		};
	};
	/**
	 * 显示关于我们对话框
	 */
	private void showAboutDialog(){
		// The app name always heads the message; aboutText is appended only when non-null.
		String msg = getResources().getString(R.string.app_name)+"\n";
		if(aboutText != null){
			msg += aboutText;
		}
		new AlertDialog.Builder(this).setTitle("关于我们")
			.setIcon(R.drawable.icon).setMessage(msg).setPositiveButton("确定", null).show();
	}
	
	/**
	 * 退出APP
	 */
	private void exitApp(){
		// The user is sent to APN settings before the app closes. super.finish is called directly,
		// so the app closes even when onBackPressed returns true.
		if(useApnConfig&&AppConfig.isOpenNetwork){
			Toast.makeText(this, "请关闭网络或切换到公网", Toast.LENGTH_LONG).show();
			Intent intent=new Intent();
			intent.setAction(Settings.ACTION_APN_SETTINGS);
			startActivity(intent);
		}
		// The controller's return value is ignored here, unlike in finish.
		pageManager.onBackPressed();
		super.finish();
	}
	/**
	 * 注册信鸽推送
	 */
	private void registerPush(){
		XGPushConfig.enableDebug(this, false);
		// Registers under AppConfig.deviceUuid as the push account.
		XGPushManager.registerPush(this, AppConfig.deviceUuid);
	}
	
	/**
	 * 设置XML对应的配置参数
	 */
	public void loadConfig(){
		// Must run before the controller is built, because onCreate passes rootUrl to it.
		rootUrl = getResources().getString(R.string.rootPage);
		useApnConfig = Boolean.parseBoolean(getResources().getString(R.string.useApnConfig));
		useMenu = Boolean.parseBoolean(getResources().getString(R.string.useMenu));
		useStatService = Boolean.parseBoolean(getResources().getString(R.string.useStatService));
		useXGPush = Boolean.parseBoolean(getResources().getString(R.string.useXGService));
		AppConfig.useScroll=Boolean.parseBoolean(getResources().getString(R.string.useScroll));
		if(useApnConfig&&rootUrl.indexOf("http://")==-1&&rootUrl.indexOf("https://")==-1){
			rootUrl = AppConfig.serverUrl + rootUrl;
		}
		aboutText = getResources().getString(R.string.aboutText);
		aboutUrl = getResources().getString(R.string.aboutUsURL);
		AppConfig.statusBarColor = getResources().getString(R.string.StatusBarTintColor);
		AppConfig.titleColor = getResources().getString(R.string.titleColor);
		// A resource of "3" gives 3000 ms. Text that is not an integer makes parseInt throw
		// NumberFormatException, and onCreate fails with it.
		startPictureDelay = Integer.parseInt(getResources().getString(R.string.startpictureDelayed)) * 1000;
	}
	/**
	 * 显示启动画面
	 */
	public void showStartPicture() {
		// The loading dialog is queued at 500 ms, before any splash can end, since a positive
		// delay is at least 1000 ms.
		if (startPictureDelay > 0) {
			handler.sendEmptyMessageDelayed(11, 500);

			// A stored start_pic replaces the bundled splash once its bitmap loads; the bundled
			// image shows meanwhile.
			final String startPic = new SysConfigDao(this).getConfigValue("start_pic");
			getWindow().setBackgroundDrawableResource(R.drawable.startpicture);	
			
			if (StringUtils.isEmpty(startPic)) {
				handler.sendEmptyMessageDelayed(10, startPictureDelay);
			} else {
				// The reveal timer only starts in the callback, so the splash lasts load time plus
				// startPictureDelay. A null bitmap keeps the bundled image.
				NetworkHelper.getInstance().loadBitmap(startPic, true, 0, new BitmapCallback() {
					@Override
					public void onBitmapLoaded(Bitmap bitmap, String url) {
						if (bitmap != null) {
							getWindow().setBackgroundDrawable(new BitmapDrawable(bitmap));
						}
						handler.sendEmptyMessageDelayed(10, startPictureDelay);
					}
				});
			}

		} else {
			// No loading dialog is shown in this case; the page is revealed as soon as the message
			// is handled.
			handler.sendEmptyMessage(10);
		}
	}
	/**
	 * 网络是否可用
	 */
	protected boolean isNetworkAvailable() { 
		NetworkInfo activeInfo = ((ConnectivityManager)getSystemService
		          (Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo(); 
		// Roaming does not change the result; any connected active network counts.
		if (activeInfo != null && activeInfo.isConnected()) {
			if (activeInfo.isRoaming()){
				// 当前为漫游，请注意数据流量的switch 
			}
			return true;
		}
		return false; 
    }
	
	@Override
	public void finish() {
		// The activity closes only when onBackPressed returns false.
		if(!pageManager.onBackPressed()){
			super.finish();
		}	
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        pageManager.onActivityResult(requestCode, resultCode, data);
        // The controller sees every result first. Code 10 (settings, menu item 2) is acted on
        // only with RESULT_OK; 110 (APN panel) and 111 (VPN panel) on any result, as the system
        // panels return RESULT_CANCELED.
        if(useApnConfig){
        	if(requestCode==10&&resultCode==Activity.RESULT_OK){//apn网络配置-重新打开页面
				// Rebuilt from the raw resource with AppConfig.serverUrl prefixed unconditionally,
				// so the current server address is used, then loaded into the same controller.
				rootUrl = AppConfig.serverUrl + getResources().getString(R.string.rootPage);
				pageManager.loadUrl(rootUrl);
			}else if(requestCode==110){//apn网络配置-前往APN面板
				if(!isNetworkAvailable()){
					Toast.makeText(this, "网络没有打开，请打开网络", Toast.LENGTH_LONG).show();
				}
			}else if(requestCode==111){//vpn网络配置-前往VPN面板
				if(!isNetworkAvailable()){
					Toast.makeText(this, "网络没有打开，请打开网络", Toast.LENGTH_LONG).show();
				}
	        }
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs first because rootUrl and the flags it sets are read below.
		loadConfig();
		
		String title = getResources().getString(R.string.app_name);
		// putSession and putMobile default to false when the launching intent lacks them.
		pageManager = new WebPageController(this, rootUrl, title, getIntent().getBooleanExtra("putSession", false), getIntent().getBooleanExtra("putMobile", false), true);

		View view = pageManager.getContentView();
		this.setContentView(view);		
		// initPage runs after setContentView. The view stays at alpha 0 and the window stays
		// fullscreen until handler message 10 reverses both.
		pageManager.initPage();
		view.setAlpha(0);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		showStartPicture();
		ActivityHelper.init(this);
		
		//信鸽推送
		if(useXGPush)
			registerPush();
	}

	@Override
	protected void onDestroy() {
		if(pageManager != null){
			pageManager.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 if (keyCode == KeyEvent.KEYCODE_BACK){
			// When onBackPressed returns true, back returns false. Otherwise it steps back in web
			// history if possible, then falls back to the default behaviour.
			if(pageManager.onBackPressed()){
				return false;
			}else{
				if ((keyCode == KeyEvent.KEYCODE_BACK) && pageManager.canGoBack()) { //表示按返回键																
					pageManager.goBackInWeb();//后退
					return true;
				}
				return super.onKeyDown(keyCode, event);
			}
		 }else{
			 return super.onKeyDown(keyCode, event);
		 }
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see the newest one; the page is not
		// reloaded here.
		this.setIntent(intent);
		
	}

	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item ids 2, 3 and 4 match those added in onPrepareOptionsMenu; request code 10 comes
		// back to onActivityResult.
		if(item.getItemId()==2){
			startActivityForResult(new Intent(this, AppConfigActivity.class), 10);
		}else if(item.getItemId()==3){
			// A null or blank aboutUrl falls back to the dialog.
			if(aboutUrl != null && aboutUrl.trim().length() > 0){
				if(aboutUrl.indexOf("http://")==-1&&aboutUrl.indexOf("https://")==-1){
					// The field itself is rewritten, so later taps reuse the prefixed URL.
					aboutUrl = AppConfig.serverUrl + aboutUrl;
				}
				Intent intent = new Intent(this, WebViewActivity.class);
				// Example: "about.html?openwindow=true" ends up as serverUrl +
				// "about.html?back=close".
				aboutUrl = aboutUrl.replaceAll("openwindow=true", "back=close");
				intent.putExtra("url", aboutUrl);
				intent.putExtra("title", "关于我们");
				intent.putExtra("putSession", true);
				startActivity(intent);
			}else{
				showAboutDialog();
			}
		}else if(item.getItemId()==4){
			new AlertDialog.Builder(this).setTitle("退出系统")
				.setMessage("确定要退出系统吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The result is set before exitApp, so a caller that started this activity
						// for a result receives RESULT_OK.
						VBaskMainActivity.this.setResult(Activity.RESULT_OK);
						exitApp();
					}
				})
				.setNegativeButton("取消", null)
				.show();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the StatService and XGPush calls in onResume under the same flags.
		if(useStatService)
			StatService.onPause(this);
		if(useXGPush)
			XGPushManager.onActivityStoped(this);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Cleared because this runs before every menu display; otherwise the items would pile up.
		// With useMenu false the menu stays empty.
		menu.clear();
		if(useMenu){
			if(useApnConfig){
				// Settings appears only with APN configuration, matching how request code 10 is
				// handled.
				menu.add(1, 2, 1, "系统设置");
			}
			menu.add(1, 3, 2, "关于我们");
			menu.add(1, 4, 3, "退出系统");
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(useStatService)
			StatService.onResume(this);
		if(useXGPush){
			// A non-null intent means the push SDK reports an opening from a notification.
			// NotificationActivity is started without that intent's data.
			Intent activityIntent=XGPushManager.onActivityStarted(this);
			if(activityIntent!=null)//xg-notify
				startActivity(new Intent(this, NotificationActivity.class));
		}
	}


	
}
