/*
 * Handles callbacks from the Tencent XG push SDK. A successful registration stores the device
 * token in the static AppConfig settings. Tag and click results only build status text for
 * showMessage. When a notification of action type 2 is shown, the SDK's own notification is
 * cancelled and reposted under the same id, either as an "ad" style with a custom layout that
 * opens the message's URI, or as a standard one that opens WebViewActivity. Every message not
 * flagged as an ad is then saved in NotificationStore, and a broadcast announces the change.
 */
package com.sellario.cloud;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;
import com.sellario.b2c.vbasket.MyApplication;
import com.sellario.b2c.vbasket.WebViewActivity;
import com.sellario.cloud.model.XGNotification;
import com.zenbetro.cloud.social.R;
import com.zenbetro.facecapture.AppConfig;
import com.zenbetro.facecapture.ImageUtils;
import com.zenbetro.facecapture.NotificationStore;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends XGPushBaseReceiver {
    private void showMessage(Context context, String text) {
    }

    // 注册结果
    @Override
    public void onRegisterResult(Context context, int errorCode,
            XGPushRegisterResult message) {
        // Both arguments must be present; without them nothing is stored and no text is built.
        if (context == null || message == null) {
            return;
        }
        String text = "";
        // A token is read only on error code 0. It is stored in AppConfig.pushToken and saved, so a
        // failed registration leaves the previously saved token unchanged.
        if (errorCode == 0) {
            text = message + "注册成功";
            // 在这里拿token
            String token = message.getToken();
            AppConfig.pushToken = token;
            AppConfig.saveSettings(context);
            Log.v("Receiver", text );
        } else {
            text = message + "注册失败，错误码：" + errorCode;
        }
        showMessage(context, text);
    }

    // 反注册结果
    @Override
    public void onUnregisterResult(Context context, int errorCode) {
    }

    // 设置标签结果
    @Override
    public void onSetTagResult(Context context, int errorCode, String tag) {
        // Tag results only produce status text for showMessage; nothing is stored or retried on a
        // non-zero error code.
        if (context == null) {
            return;
        }
        String text = "";
        if (errorCode == 0) {
            text = "\"" + tag + "\"设置成功";
        } else {
            text = "\"" + tag + "\"设置失败,错误码：" + errorCode;
        }
        showMessage(context, text);
    }

    // 删除标签结果
    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tag) {
        if (context == null) {
            return;
        }
        String text = "";
        if (errorCode == 0) {
            text = "\"" + tag + "\"删除成功";
        } else {
            text = "\"" + tag + "\"删除失败,错误码：" + errorCode;
        }
        showMessage(context, text);
    }

    // 通知被点击
    @Override
    public void onNotifactionClickedResult(Context context,
            XGPushClickedResult message) {
        if (context == null || message == null) {
            return;
        }
        String text = "";
        // Only action types 0 and 2 produce text; any other type passes an empty string to
        // showMessage.
        if (message.getActionType() == 0L) {
            // 通知在通知栏被点击啦。。。。。
            text = "通知被打开 :" + message;
        } else if (message.getActionType() == 2L) {
            // 通知被清除啦。。。。
            text = "通知被清除 :" + message;
        }
        showMessage(context, text);

    }

    // 通知被显示
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    @Override
    public void onNotifactionShowedResult(Context context,
            XGPushShowedResult message) {
        if (context == null || message == null) {
            return;
        }
        // isAds chooses the notification style and also decides whether the message is saved to
        // the store below; it becomes true only for a type 2 message whose custom content has an
        // "ad" key.
        boolean isAds = false;
        int type = message.getNotificationActionType();
        // Only type 2 notifications are replaced; for any other type the SDK's notification stays
        // as it is and the message goes straight to the store step.
        if (type == 2) {
            Intent intent = new Intent();
            // These three extras are set first, so a custom-content key with the same name, such
            // as "title", replaces them when the JSON keys are copied below.
            intent.putExtra("url", message.getActivity());
            intent.putExtra("title", message.getTitle());
            intent.putExtra("putSession", true);
            String custom = message.getCustomContent();
            if (custom != null && custom.length() != 0) {
                try {
                    JSONObject json = new JSONObject(custom);
                    // Every key of the custom JSON is copied into the intent as a string extra. A
                    // string that fails to parse throws before any key is read, which leaves the
                    // three fixed extras and isAds false.
                    Iterator it = json.keys();
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        if ("ad".equals(key)) {
                            isAds = true;
                        }
                        intent.putExtra(key, json.getString(key));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                // The SDK's notification is removed and the notify calls below reuse the same id,
                // so the rebuilt notification takes its place instead of appearing beside it.
                XGPushManager.cancelNotifaction(context,
                        message.getNotifactionId());
                if (isAds) {
                    Notification.Builder builder = new Notification.Builder(
                            context);
                    builder.setAutoCancel(true);
                    builder.setSmallIcon(R.drawable.right);
                    Bitmap icon = ImageUtils.decodeResource(R.drawable.weibo);
                    builder.setLargeIcon(icon);
                    builder.setDefaults(Notification.DEFAULT_SOUND
                            | Notification.DEFAULT_VIBRATE);

                    // The ad intent names no class; ACTION_VIEW with the message's activity string
                    // as a URI lets the system pick the handler.
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(message.getActivity());
                    intent.setData(content_url);
                    // With request code 0 and FLAG_UPDATE_CURRENT, a later ad with the same URI
                    // matches this PendingIntent and replaces its extras.
                    PendingIntent contentIntent = PendingIntent.getActivity(
                            context, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(contentIntent);
                    builder.setContentTitle(message.getTitle());
                    builder.setContentText(message.getContent());
                    @SuppressWarnings("deprecation")
                    Notification notification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? builder
                            .build() : builder.getNotification();
                    // The custom layout replaces the builder's content view and shows the content,
                    // the title, the icon and the current local time as HH:mm.
                    RemoteViews view = new RemoteViews(context.getPackageName(),
                            R.layout.notification);
                    SimpleDateFormat df = new SimpleDateFormat("HH:mm");
                    String date = df.format(new Date());
                    view.setTextViewText(R.id.content, message.getContent());
                    view.setTextViewText(R.id.title, message.getTitle());
                    view.setImageViewResource(R.id.icon, R.drawable.weibo);
                    view.setTextViewText(R.id.time, date);
                    notification.contentView = view;
                    NotificationManager nm = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.notify(message.getNotifactionId(), notification);
                } else {
                    Notification.Builder builder = new Notification.Builder(
                            context);
                    builder.setAutoCancel(true);
                    builder.setSmallIcon(R.drawable.icon);
                    Bitmap icon = ImageUtils.decodeResource(R.drawable.icon);
                    builder.setLargeIcon(icon);
                    builder.setContentTitle(message.getTitle());
                    builder.setContentText(message.getContent());
                    builder.setDefaults(Notification.DEFAULT_SOUND
                            | Notification.DEFAULT_VIBRATE);
                    // The extras gathered above (url, title, putSession and the custom keys) reach
                    // WebViewActivity when the notification is tapped.
                    intent.setClass(context, WebViewActivity.class);
                    // 刷新Intent
                    intent.setAction(String.valueOf(System.currentTimeMillis()));
                    // Because the action is set to the current time in milliseconds, each intent
                    // differs from earlier ones, so FLAG_UPDATE_CURRENT with request code 0 does
                    // not overwrite the extras of notifications already showing.
                    PendingIntent contentIntent = PendingIntent.getActivity(
                            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(contentIntent);
                    NotificationManager nm = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification notification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? builder
                            .build() : builder.getNotification();
                    nm.notify(message.getNotifactionId(), notification);
                }
            } catch (Exception e) {
            }
        }
        // Non-ad messages of every action type are saved, including ones whose repost above
        // failed.
        if (!isAds) {
            try {
                XGNotification notification = new XGNotification();
                notification.setMsg_id(message.getMsgId());
                notification.setTitle(message.getTitle());
                notification.setContent(message.getContent());
                notification.setNotificationActionType(message
                        .getNotificationActionType());
                notification.setActivity(message.getActivity());
                // The save time is the device's local time in the yyyy-MM-dd HH:mm:ss pattern,
                // taken when the callback runs rather than when the push was sent.
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat formatter = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                String time = formatter.format(calendar.getTime());
                notification.setUpdate_time(time);
                notification.setCustom_content(message.getCustomContent());
                NotificationStore.getInstance(context).save(notification);
                // The broadcast goes out only after save returns; an exception from the store
                // skips it, and the catch hides the failure.
                MyApplication.getInstance().sendActionBroadcast(
                        "Notification.Receiver.And.Show.Action");// 广播给出更新
            } catch (Exception e) {
            }
        }
    }

    // 文本消息
    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        // Custom content is parsed only when it is non-empty; a parse error is printed and the
        // text is still passed on.
        String text = "收到消息:" + message.toString();
        String content = message.getCustomContent();
        if (content != null && content.length() != 0) {
            try {
                JSONObject json = new JSONObject(content);
                if (!json.isNull("key")) {
                    json.getString("key");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        showMessage(context, text);
    }
}
