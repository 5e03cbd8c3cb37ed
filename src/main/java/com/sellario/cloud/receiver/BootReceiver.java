/*
 * Reacts to app-wide and system broadcasts by dispatching on the intent action string: exiting the
 * process, starting an alarm, relaying connectivity changes, raising notifications, routing scan
 * results to a result screen, and tracking whether the screen is locked. onReceive drops intents
 * that StringUtils.isValidIntent rejects and swallows every exception and error, so a failure in
 * one branch ends handling of that broadcast quietly. Notifications go through showNotification,
 * which builds the tap intent and the sound and vibrate flags from AppConfig.
 */
package com.sellario.cloud.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.sellario.b2c.vbasket.MyApplication;
import com.sellario.b2c.vbasket.VBaskMainActivity;
import com.sellario.b2c.vbasket.WebViewActivity;
import com.sellario.cloud.activity.CodeScanResultActivity;
import com.sellario.cloud.activity.EanScanResultActivity;
import com.zenbetro.cloud.social.R;
import com.zenbetro.facecapture.AppConfig;
import com.zenbetro.facecapture.StringUtils;

public class BootReceiver extends BroadcastReceiver {
	
	public void showNotification(Context context, String textContent){
		try {
			Intent intent = new Intent(context, VBaskMainActivity.class);
			intent.putExtra("remindnew", true);
			// The action is the current time in milliseconds, so intents built in different
			// milliseconds never share an action.
			intent.setAction(String.valueOf(System.currentTimeMillis()));
			/**新消息**/
			int flag = 0; //通知类型
			// Bit 1 asks for sound and bit 2 for vibration: with both settings on, flag becomes 3;
			// with neither, it stays 0.
			if (AppConfig.notificationSound) flag = flag | 1;
			if (AppConfig.notificationVibrate) flag = flag | 2;
			
			MyApplication.getInstance().showNotification(10000, R.drawable.remind_icon, 
					AppConfig.appLabel, textContent, intent, flag);
		} catch (Exception e) {
			return ;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();		
			// Intents rejected here are ignored before any action is compared.
			if (!StringUtils.isValidIntent(intent)) return;
			
			if("Exit.Cloud.OA.Action".equals(action)){
				Log.i("DATA",action);
				// Kills this app's own process at once; nothing after it runs.
				android.os.Process.killProcess(android.os.Process.myPid()); 
			} else if("MainFrameActivity.onCreate".equals(action)){
				MyApplication.getInstance().startAlarm("Wakeup.AlarmListener.Action"); 
				
			} else if("MainFrameActivity.onDestroy".equals(action)){
				
			} else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
				MyApplication.getInstance().onConnectivityChanged();
				
			} else if("Check.Version.Update".equals(action)){
				
			} else if("Session.Lost.Action".equals(action)){
				
			} else if("Notification.Message.Action".equals(action)){
				String textContent = intent.getStringExtra("tickerTxt");
				// If either the ticket or the current account is empty, AppConfig is initialized
				// from the context before the notification is considered.
				if(StringUtils.isEmpty(AppConfig.ticket) || StringUtils.isEmpty(AppConfig.currentUserAccount)){
					AppConfig.initialize(context);
				}
				// Missing or whitespace-only ticker text shows no notification.
				if(textContent != null && textContent.trim().length() > 0)
					showNotification(context, textContent);
			} else if("Code.Scan.Result.Action".equals(action)){
				
				// Scans whose intent carries jsApi set to true are not routed here.
				if(intent.getBooleanExtra("jsApi", false)) return;	
				
				String result = intent.getStringExtra("qr_result");
				String format = intent.getStringExtra("format");
				Intent newIntent = null;
				if(BarcodeFormat.EAN_13.toString().equals(format) || BarcodeFormat.EAN_8.toString().equals(format)){
					newIntent = new Intent(context, EanScanResultActivity.class);
					newIntent.putExtra("code", result);
				} else if(result.startsWith("http://")){
					newIntent = new Intent(context, WebViewActivity.class);
					newIntent.putExtra("url", result);
					newIntent.putExtra("putSession", true);
				} else {
					newIntent = new Intent(context, CodeScanResultActivity.class);
					newIntent.putExtra("text", result);
				}
				// The receiver's context has no activity task of its own, so NEW_TASK is set
				// before startActivity.
				newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(newIntent);
				
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) { 
				//屏幕点亮
				System.out.println("亮屏");
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) { 
				//屏幕锁定 
				System.out.println("锁屏");
				// Set on screen-off and cleared only on USER_PRESENT, so turning the screen on
				// without unlocking leaves it true.
				AppConfig.screenLocked = true;
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) { 
				//屏幕解锁
				AppConfig.screenLocked = false;
			}
		} catch (Error error) {
		} catch (Exception e) {
		}
		
	}

}
