/*
 * Checks how the app handles messages from the push library and related system broadcasts:
 * registration, reposting and storing of shown messages, the notification history page, and the
 * receiver reacting to message, startup, connectivity and screen events. deliver() sends the
 * library's feedback broadcast for a shown message and idles the main looper so receivers run
 * before assertions, and tap() reads the intent a notification would fire. Posted notifications
 * are found by id in the shadow notification manager, and stored messages are read through
 * NotificationStore.
 */
package com.zenbetro.cloud.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Process;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.sellario.b2c.vbasket.MyApplication;
import com.sellario.b2c.vbasket.VBaskMainActivity;
import com.sellario.b2c.vbasket.WebViewActivity;
import com.sellario.cloud.activity.NotificationActivity;
import com.sellario.cloud.model.XGNotification;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.zenbetro.facecapture.AppConfig;
import com.zenbetro.facecapture.NotificationStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowProcess;

public class PushTest extends BackendTestBase {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Both fields are set when the test instance is built, so the manager shadow belongs to the
	 * current test's application.
	 */
	private final ShadowNotificationManager notifications = shadowOf(
			(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	/** What the push service sends when it has shown a message. */
	private void deliver(int id, int type, String title, String activity, String custom) {
		// The package restricts delivery to this app's receivers; the same number is sent as a
		// long message id and an int notification id.
		app.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_FEEDBACK).setPackage(app.getPackageName())
				.putExtra(XGPushBaseReceiver.EXTRA_TYPE, XGPushBaseReceiver.TYPE_SHOWED)
				.putExtra(XGPushBaseReceiver.EXTRA_MSG_ID, (long) id).putExtra(XGPushBaseReceiver.EXTRA_NOTIFACTION_ID, id)
				.putExtra(XGPushBaseReceiver.EXTRA_NOTIFICATION_ACTION_TYPE, type)
				.putExtra(XGPushBaseReceiver.EXTRA_TITLE, title).putExtra(XGPushBaseReceiver.EXTRA_CONTENT, title + "的内容")
				.putExtra(XGPushBaseReceiver.EXTRA_ACTIVITY, activity).putExtra(XGPushBaseReceiver.EXTRA_CUSTOM_CONTENT, custom));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent tap(Notification n) {
		// Returns the intent saved in the notification's content PendingIntent, which is what
		// tapping it would start.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void registrationKeepsAccessToken() {
		AppConfig.ticket = "server-token";
		Robolectric.buildActivity(VBaskMainActivity.class).setup();
		// The wait ends once registration has stored a push token; the ticket set before launch
		// must still be unchanged after it.
		waitFor(() -> !AppConfig.pushToken.isEmpty());
		assertEquals("server-token", AppConfig.ticket);
	}

	@Test
	public void shownMessageIsRepostedAndStored() {
		// Action type 2 with a URL as the activity opens the web view at that URL, and the custom
		// JSON's key becomes an extra on that intent.
		deliver(7, 2, "社保通知", "http://news.example/a.html", "{\"from\":\"社保局\"}");
		Intent open = tap(notifications.getNotification(7));
		assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("http://news.example/a.html", open.getStringExtra("url"));
		assertEquals("社保局", open.getStringExtra("from"));
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "Notification.Receiver.And.Show.Action".equals(i.getAction())));

		// A message whose custom content carries an ad key is shown with the app's own layout and
		// opens its URL with ACTION_VIEW.
		deliver(8, 2, "广告", "http://ad.example/", "{\"ad\":\"1\"}");
		Notification ad = notifications.getNotification(8);
		assertEquals(R.layout.notification, ad.contentView.getLayoutId());
		assertEquals(Intent.ACTION_VIEW, tap(ad).getAction());
		assertEquals("http://ad.example/", tap(ad).getDataString());

		// Only one of the two shown messages is stored.
		assertEquals(1, NotificationStore.getInstance(app).getNotifications(0, 20, null).size());
	}

	@Test
	public void notificationTapOpensHistory() {
		for (int i = 1; i <= 21; i++) {
			deliver(i, 2, "消息" + i, "http://news.example/" + i, null);
		}
		// The last message uses action type 1 and names the main activity; opened from that
		// notification, the main activity starts the history page once, and a pause and resume
		// does not start it again.
		deliver(22, 1, "消息22", VBaskMainActivity.class.getName(), null);
		ActivityController<VBaskMainActivity> main = Robolectric.buildActivity(VBaskMainActivity.class,
				tap(notifications.getNotification(22))).setup();
		Intent history = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(NotificationActivity.class.getName(), history.getComponent().getClassName());
		main.pause().resume();
		assertNull(shadowOf(main.get()).getNextStartedActivity());

		NotificationActivity page = Robolectric.buildActivity(NotificationActivity.class, history).setup().get();
		ListView list = page.findViewById(R.id.pull_refresh_listview);
		HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
		// The first page holds twenty of the twenty-two stored messages, with the newest last.
		assertEquals(20, rows.getWrappedAdapter().getCount());
		assertEquals("消息22", ((XGNotification) rows.getWrappedAdapter().getItem(19)).getTitle());
		// the footer loads the older ones above, keeping the former top row in view
		((ViewGroup) rows.getView(rows.getCount() - 1, null, list)).getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(22, rows.getWrappedAdapter().getCount());
		assertEquals("消息1", ((XGNotification) rows.getWrappedAdapter().getItem(0)).getTitle());
		// Two rows were inserted above, so the selection lands on the former first row at header
		// count plus 2.
		assertEquals(rows.getHeadersCount() + 2, list.getSelectedItemPosition());

		// After the load, wrapped position 20 holds message 21, whose content opens its URL.
		rows.getView(rows.getHeadersCount() + 20, null, list).findViewById(R.id.tv_chatcontent).performClick();
		assertEquals("http://news.example/21", shadowOf(page).getNextStartedActivity().getStringExtra("url"));

		page.findViewById(R.id.clearButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After confirmation, both the list and the store are empty.
		assertEquals(0, rows.getWrappedAdapter().getCount());
		assertTrue(NotificationStore.getInstance(app).getNotifications(0, 20, null).isEmpty());
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent.setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bootReceiverBranches() {
		// A message-action broadcast posts notification 10000, whose tap opens the main activity
		// with remindnew set.
		broadcast(new Intent("Notification.Message.Action").putExtra("tickerTxt", "您有新的消息"));
		Intent open = tap(notifications.getNotification(10000));
		assertEquals(VBaskMainActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("remindnew", false));

		// The startup broadcast schedules an alarm whose operation carries the wakeup action.
		broadcast(new Intent("MainFrameActivity.onCreate"));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals("Wakeup.AlarmListener.Action",
				shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getAction());

		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// A connectivity change makes the app register a location update listener.
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertFalse(shadowOf(location).getLocationUpdateListeners().isEmpty());

		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertTrue(AppConfig.screenLocked);
		broadcast(new Intent(Intent.ACTION_USER_PRESENT));
		assertFalse(AppConfig.screenLocked);

		// exit() ends by killing the app's own process, which ShadowProcess records without doing
		// it.
		MyApplication.getInstance().exit();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
