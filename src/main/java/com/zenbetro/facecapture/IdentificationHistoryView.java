/*
 * Pages the operator's successful identification records from the server into a pull-to-refresh
 * list. Pulling down, the refresh button or a face-detector result broadcast reloads page 1, and
 * pulling up asks for the next page. loadRecords posts the page number and size, and its callback
 * turns the JSON list into IDCard rows. The list is cleared first on page 1 and appended to on
 * later pages. pageNumber, loading and requestCount are shared between these triggers and the
 * callbacks, and the broadcast receiver stays registered from construction until back is pressed.
 */
package com.zenbetro.facecapture;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sellario.cloud.base.IconBadgeTabItem;
import com.sellario.cloud.base.IconFontTextView;
import com.sellario.cloud.model.IDCard;
import com.zenbetro.cloud.social.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IdentificationHistoryView extends PageController implements View.OnClickListener {
	/**
	 * One-based; raised before a next-page load and lowered again when that load fails.
	 */
	private int pageNumber = 1;
	private int pageSize = 10;
	/**
	 * Set when a request goes out and cleared only by the callbacks of the latest request; pull-up
	 * checks it so pages are not requested twice.
	 */
	boolean loading;
	/** Counts the loads sent; only the latest one's response is shown. */
	private int requestCount;

	private PullToRefreshListView historyListView;
	private SimpleListAdapter<IDCard> adapter;
	private ActionReceiver receiver;

	public IdentificationHistoryView(Activity activity) {
		super(activity);
		// The list view must exist before the refresh listener is attached and before the first
		// load, which also shows the loading dialog.
		initView();
		setupRefreshListener();
		registerActionReceiver();
		loadRecords(true);
	}

	private void initView() {
		super.initView(R.layout.history_view, "认证成功记录");
		historyListView = findView(R.id.listview);

		// BOTH enables both gestures: pulling down calls onPullDownToRefresh and pulling up calls
		// onPullUpToRefresh.
		historyListView.setMode(PullToRefreshBase.Mode.BOTH);
		TextView tv_empty = new TextView(activity);
		tv_empty.setGravity(Gravity.CENTER);
		tv_empty.setText("没有数据，下拉刷新试试");
		historyListView.setEmptyView(tv_empty);

		contentView.setOnClickListener(this);
		historyListView.setOnClickListener(this);

		// 设置上拉加载的提示文字
		ILoadingLayout loadingLayout_footer = historyListView.getLoadingLayoutProxy(false, true);
		loadingLayout_footer.setPullLabel("正在上拉加载下一页...");
		loadingLayout_footer.setRefreshingLabel("正在玩命加载中...");
		loadingLayout_footer.setReleaseLabel("放开以加载");

		List<IDCard> dataList = new ArrayList<>();
		adapter = new SimpleListAdapter<IDCard>(activity, dataList, R.layout.person_item_view) {

			@Override
			public void bindView(ViewHolder holder, IDCard record) {
				holder.setText(R.id.tvName, record.getName());
				holder.setText(R.id.tvIdCard, record.getCradnum());
				ImageView ivFace = holder.findView(R.id.ivFace);
				ivFace.setImageBitmap(ImageUtils.decodeBitmap(record.getFaceByte()));

				IconFontTextView cardFlag = holder.findView(R.id.cardFlag);
				// The tvOrg slot is used for the record's formatted creation time; the flag and
				// scan button are hidden in these rows.
				holder.setText(R.id.tvOrg, record.getCreateTime());
				cardFlag.setVisibility(View.GONE);
				IconFontTextView scanButton = holder.findView(R.id.scanButton);
				scanButton.setVisibility(View.GONE);
			}
		};

		historyListView.setAdapter(adapter);

		IconFontTextView refreshBtn = new IconFontTextView(this.activity);
		refreshBtn.setTextSize(25);
		refreshBtn.setText(R.string.刷新);
		refreshBtn.setTextColor(Color.WHITE);
		this.addRightView(refreshBtn);
		refreshBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				reloadFirstPage();
			}
		});
	}

	/**
	 * 设置刷新监听器
	 */
	private void setupRefreshListener() {
		historyListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(activity, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// 重新拉取数据
				reloadFirstPage();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (!loading) {
					// 加载下一页的数据
					pageNumber++;
					loadRecords(false);
				}
			}
		});
	}

	/**
	 * 拉取认证记录
	 */
	private void loadRecords(boolean showLoading) {
		// A next-page load made while a request is running is dropped. A reload goes out, and the
		// response of the request it replaces is then ignored.
		if (loading && pageNumber > 1) {
			return;
		}
		loading = true;
		// Example: a page-2 request takes number 3, and a reload before it answers takes 4. The
		// page-2 response then sees 3 != 4 and returns without touching the list, the dialog or
		// the loading flag.
		final int request = ++requestCount;
		final RequestParams requestParams = new RequestParams();
		requestParams.put("Operator", AppConfig.currentUserMobile);
		requestParams.put("PageNumber", pageNumber);
		requestParams.put("PageSize", pageSize);
		if (showLoading) {
			LoadingDialog.getInstance().show(activity, "正在加载数据");
		}
		NetworkHelper.getInstance().postRequest(AppConfig.serverUrl + AppConfig.webServicePath + "/GetIdentificationHistory", requestParams, new ResultCallback() {

			@Override
			public void onSuccess(String postString) {
				// A stale response leaves before the try block, so its finally does not end the
				// newer request's refresh.
				if (request != requestCount) {
					return;
				}
				try {
					JSONObject resultJson = new JSONObject(postString);
					// Nonzero codes other than 9999 and 9998 change nothing, but the finally block
					// still ends the refresh.
					final int errorCode = resultJson.getInt("ErrorCode");
					if (errorCode == 0) {
						JSONArray jsonArray = resultJson.getJSONArray("IdentificationList");

						if (pageNumber == 1) {
							adapter.clearItems();
						}
						// An empty page keeps the list except for the page-1 clear above, so page
						// 1 then shows the empty view.
						if (jsonArray.length() == 0) {
							showToast("没有记录了");
						} else {
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject temp = jsonArray.getJSONObject(i);
								IDCard record = new IDCard();
								record.setName(temp.getString("AAC003"));
								record.setCradnum(temp.getString("AAC002"));
								String dateText = temp.getString("CP0202");
								// Strips the wrapper from a value such as "/Date(1500000000000)/",
								// leaving "1500000000000", which is parsed as epoch milliseconds.
								// Any other leftover character makes parseLong throw; the catch
								// absorbs it and keeps the rows already added.
								dateText = dateText.replaceAll("/", "").replaceAll("Date", "").replaceAll("\\(", "").replaceAll("\\)", "");
								record.setCreateTime(StringUtils.formatDate(Long.parseLong(dateText)));
								if (temp.has("CP3111")) {
									JSONArray tmp = temp.getJSONArray("CP3111");
									byte[] facebyte = new byte[tmp.length()];
									for (int j = 0; j < tmp.length(); j++) {
										// The cast keeps the low 8 bits of each number, so 200
										// becomes -56 and byte values round-trip.
										facebyte[j] = (byte) tmp.getInt(j);
									}
									record.setFaceByte(facebyte);
								}
								adapter.addItem(record);
							}
						}
					} else if (errorCode == 9999) {// AccessToken过期
						showLoginExpired("AccessToken过期，请重新登录");
					} else if (errorCode == 9998) {// 用户未登录
						showLoginExpired("用户未登录，请重新登录");
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The finally block also runs after parse errors, so the spinner, dialog and
					// loading flag are reset for the latest request.
					historyListView.onRefreshComplete();
					LoadingDialog.getInstance().dismiss(activity);
					loading = false;
				}
			}

			@Override
			public void onFinish(String failureMessage) {
				if (request != requestCount) {
					return;
				}
				// The failed page is not counted, so the next pull asks for it again.
				if (pageNumber > 1) {
					pageNumber--;
				}
				historyListView.onRefreshComplete();
				showToast(failureMessage);
				LoadingDialog.getInstance().dismiss(activity);
				loading = false;
			}

			@Override
			public void onError(String catchedError, int requestId) {

			}
		});
	}

	/**
	 * 重新拉取记录
	 */
	private void reloadFirstPage() {
		// Resetting to 1 lets the load pass the guard in loadRecords, and makes its response
		// replace the list.
		pageNumber = 1;
		loadRecords(false);
	}

	private void registerActionReceiver() {
		// 注册消息
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("FaceDetector.Result.Action");
		intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
		receiver = new ActionReceiver();
		// Registered on the activity, so it keeps receiving until onBackPressed unregisters it.
		activity.registerReceiver(receiver, intentFilter);
	}

	private void unregisterActionReceiver() {
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, e.g. on a second back press; that is ignored here.
			activity.unregisterReceiver(receiver);
		} catch (Exception e) {

		}

	}

	class ActionReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the face-detector action reloads; the two download actions are received but
			// ignored.
			if ("FaceDetector.Result.Action".equals(action)) {// 在人脸识别界面返回了结果
				reloadFirstPage();
			}
		}
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
	}

	@Override
	public void setTabItem(IconBadgeTabItem tabItem) {
		super.setTabItem(tabItem);
		// The title set in initView is replaced by the tab item's topic text.
		setTitle(getTabItem().getTopicText());
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public boolean onBackPressed() {
		// Unregistering before leaving stops broadcasts from reloading a page that is no longer
		// shown.
		unregisterActionReceiver();
		return super.onBackPressed();
	}
}
