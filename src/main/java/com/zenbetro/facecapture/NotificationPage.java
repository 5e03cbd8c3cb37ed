/*
 * Lists stored push notifications in a pull-to-load list, with the last entry shown at the bottom.
 * The constructor styles the title bar, reads the first pageSize entries from NotificationStore,
 * reverses them into notifications, binds each row through an anonymous SimpleListAdapter, and
 * posts message 1 so handleMessage jumps to the end. Pulling for more calls onLoadMore, which
 * prepends the next stored page and keeps the previous top row in view. The clear button empties
 * both the store and the shown list after a confirmation dialog.
 */
package com.zenbetro.facecapture;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.android.tpush.XGPushManager;
import com.sellario.b2c.vbasket.WebViewActivity;
import com.sellario.cloud.base.XListView;
import com.sellario.cloud.model.XGNotification;
import com.zenbetro.cloud.social.R;

import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationPage extends PageController implements
		View.OnClickListener, XListView.XListViewListener {
	TextView titleView;
	ProgressBar loadingBar;
	LinearLayout loadingLayout;
	XListView listView;
	LinkedList<XGNotification> notifications;
	SimpleListAdapter<XGNotification> adapter;

	public NotificationPage(Activity activity) {
		super(activity);
		
		XGPushManager.cancelAllNotifaction(activity);
		
		contentView = LayoutInflater.from(getActivity()).inflate(
				R.layout.notification_view, null);

		titleView = findView(R.id.titleText);

		View titleBarLayout = findView(R.id.titleBarLayout);
		// A bad color string makes Color.parseColor throw, and the empty catch then leaves the
		// layout's default colors; a blank titleColor skips only the text color.
		try {
			titleBarLayout.setBackgroundColor(Color
					.parseColor(AppConfig.statusBarColor));
			String titleColor = activity.getResources().getString(
					R.string.titleColor);
			if (titleColor != null && titleColor.trim().length() > 0)
				titleView.setTextColor(Color.parseColor(titleColor));
		} catch (Exception e) {
		}

		listView = findView(R.id.pull_refresh_listview);
		listView.setCacheColorHint(0);
		listView.setDividerHeight(0);
		listView.setSelected(true);
		listView.setHeaderBackgroundColor(Color.parseColor("#ebebeb"));
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		listView.setXHeaderHeight(40);
		// This spinner row is added as a list header and stays hidden until loadOlderNotifications
		// runs, so row positions are offset by the header count.
		loadingLayout = new LinearLayout(activity);
		loadingLayout.setGravity(Gravity.CENTER);

		ProgressBar progressBar = new ProgressBar(activity);
		loadingLayout.addView(progressBar, 40, 40);

		listView.addHeaderView(loadingLayout);
		loadingLayout.setVisibility(View.GONE);

		loadingBar = findView(R.id.progressBar1);
		loadingBar.setVisibility(View.GONE);

		findView(R.id.backButton).setOnClickListener(this);
		findView(R.id.clearButton).setOnClickListener(this);

		LinkedList<XGNotification> notificationList = NotificationStore.getInstance(activity).getNotifications(0, pageSize, null);

		// the stored page is shown in reverse order
		notifications = new LinkedList<XGNotification>();
		// addFirst reverses the page: a store result of A, B, C becomes C, B, A.
		for (XGNotification notification : notificationList) {
			notifications.addFirst(notification);
		}
		adapter = new SimpleListAdapter<XGNotification>(activity, notifications,
				R.layout.chatting_item_health_text) {
			@Override
			public void bindView(ViewHolder holder, XGNotification notification) {
				TextView sendtimeView = holder
						.findView(R.id.tv_sendtime);

				holder.hideView(R.id.tv_comefrom);

				sendtimeView.setText("");
				sendtimeView.setText(notification.getUpdate_time());

				holder.setText(R.id.topic, notification.getTitle());
				holder.setText(R.id.contentText, notification.getContent());

				boolean openWeb = false;
				String custom_content = notification.getCustom_content();
				// Action type 2 alone is enough to make the row open a web page.
				if (notification.getNotificationActionType() == 2) {
					openWeb = true;
				}
				// a "url" key in the custom content also opens the web page
				if (!StringUtils.isEmpty(custom_content)) {
					JSONObject json;
					try {
						json = new JSONObject(custom_content);
						Iterator keys = json.keys();
						while (keys.hasNext()) {
							String key = (String) keys.next();
							if ("url".equalsIgnoreCase(key)) {
								openWeb = true;
							}
						}
					} catch (JSONException e) {
						// Malformed JSON is only printed, so openWeb keeps whatever the action
						// type decided.
						e.printStackTrace();
					}

				}

				if (openWeb) {
					holder.showView(R.id.moreLayout);
				} else {
					holder.hideView(R.id.moreLayout);
				}

				
				// The anonymous click listener can only capture a final local, so the flag is
				// copied here.
				final boolean openWeb_final = openWeb;
				holder.findView(R.id.tv_chatcontent).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(openWeb_final){
							Intent i = new Intent();
							i.setClass(NotificationPage.this.getActivity(), WebViewActivity.class);
							
							// The custom content keys are copied after this, so a "url" key there
							// replaces this extra; if the JSON fails to parse, the page still
							// opens with the extras set so far.
							i.putExtra("url", notification.getActivity());
							i.putExtra("title", notification.getTitle());
							i.putExtra("putSession", true);
							String content = notification.getCustom_content();
							if (content != null && content.length() != 0) {
								try {
									JSONObject json = new JSONObject(content);
									Iterator keys = json.keys();
									while (keys.hasNext()) {
										String key = (String) keys.next();
										String value = json.getString(key);
										i.putExtra(key, value);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
							NotificationPage.this.getActivity().startActivity(i);
						}
					}
				});
				
				}
		};
		
		listView.setAdapter(adapter);
		// scroll to the last entry once the list is shown
		sendWhatDelayed(1, 500);
		
	}

	private void scrollToNotification(XGNotification notification) {
		if (notification == null) {
			return;
		}

		// With no break, the last row whose id matches wins; e.g. a match at index 20 with one
		// header row selects position 21.
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			XGNotification n = (XGNotification) adapter.getItem(i);
			if (n.getId().equals(
					notification.getId())) {
				listView.setSelection(i + listView.getHeaderViewsCount());
			}
		}
	}

	/**
	 * Set once a read returns nothing, after which onLoadMore and this method stop reading.
	 */
	private boolean noMoreData;
	private boolean loading;
	int pageSize = 20;

	private void loadOlderNotifications() {
		if (noMoreData) {
			return;
		}

		if (loading) {
			return;
		}

		loading = true;
		loadingLayout.setVisibility(View.VISIBLE);

		// The shown count is the store offset: with 20 rows shown, the next read starts at 20.
		int startIndex = notifications == null ? 0 : notifications.size();

		// The current top row is remembered before prepending so the view can be kept on it
		// afterwards.
		XGNotification topNotification = adapter.getCount() > 0 ? (XGNotification) adapter
				.getItem(0) : null;

		LinkedList<XGNotification> list = NotificationStore.getInstance(activity).getNotifications(startIndex, pageSize, null);

		// A null or empty page ends paging and turns off pull-to-load in the list view.
		if (list != null && list.size() > 0) {
			for (XGNotification notification : list) {
				notifications.addFirst(notification);
			}
		} else {
			noMoreData = true;
			listView.setPullLoadEnable(false);
		}

		scrollToNotification(topNotification);
		loading = false;

		loadingLayout.setVisibility(View.GONE);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		// Message 1 comes from the constructor's delayed send; selecting the list's full count
		// lands on the last row.
		if (msg.what == 1) {
			listView.setSelection(listView.getCount());
		}
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	@Override
	public void onLoadMore() {
		if (!loading) {
			if (!noMoreData) {
				loadOlderNotifications();
			}
		}
	}

	@Override
	public void onRefresh() {
		// Refreshing reloads nothing; it only dismisses the pull indicator.
		listView.stopRefresh();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.backButton) {
			activity.finish();
		} else if (view.getId() == R.id.clearButton) {
			// Choosing the positive button clears the store and the in-memory list together; the
			// negative button just closes the dialog.
			new AlertDialog.Builder(activity).setTitle("清空记录")
					.setMessage("确定要清空所有消息记录吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							NotificationStore.getInstance(activity).clearAll();
							notifications.clear();
							adapter.notifyDataSetChanged();
						}
					}).setNegativeButton("取消", null).show();
		}
	}
}
