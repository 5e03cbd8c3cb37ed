/*
 * Base controller for one screen built from an inflated layout. It wires a standard title bar,
 * back button, progress bar and error layout found by fixed ids, plus helpers for navigation, the
 * keyboard, dialogs and toasts. Toasts, dialogs and error-layout visibility are sent as coded
 * messages to a Handler, so they run on the thread that built the controller, and subclasses may
 * override handleMessage. initView must run before the findView-based helpers, because it replaces
 * the empty placeholder layout made by the constructor. It can also check a remote service for a
 * newer version and, if the user agrees, download the package under a progress strip and open the
 * system installer.
 */
package com.zenbetro.facecapture;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellario.b2c.vbasket.MyApplication;
import com.sellario.cloud.activity.BaseActivity;
import com.sellario.cloud.base.IconBadgeTabItem;
import com.zenbetro.cloud.social.LoginActivity;
import com.zenbetro.cloud.social.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PageController {
	protected RelativeLayout titleBarLayout;
	protected ImageButton backButton;
	protected TextView titleText;
	protected TextView errorTextView;
	protected LinearLayout errorLayout;
	protected LinearLayout leftButtonLayout;
	protected LinearLayout rightButtonLayout;
	protected LinearLayout centerButtonLayout;
	protected ProgressBar progressBar;
	protected LayoutInflater inflater;
	protected Activity activity;
	protected View contentView;
	protected PageController parentPage;

	protected IconBadgeTabItem tabItem;
	public final int NO_VALUE = -1;
	private int retryCount = 0;
	private int errorCount = 0;
	protected boolean backButtonHidden;
	/**
	 * Created with the no-argument constructor, so it is bound to the Looper of the thread that
	 * constructs this controller; every message is forwarded to the overridable handleMessage.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			PageController.this.handleMessage(msg);
		}
	};

	/**
	 * On API 19 and later, makes the view tagged navTitleBar taller by the status bar height so
	 * the bar reaches under the translucent status bar. It pins each RelativeLayout child to the
	 * bottom with a 20 px margin instead of centring it; e.g. actionIconSize 48 plus a 24 px
	 * status bar gives a height of 72.
	 */
	public void adjustTitleBarHeight(int statusBarHeight) {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ViewGroup navView = (ViewGroup) this.contentView
					.findViewWithTag("navTitleBar");
			int navHeight = AppConfig.actionIconSize;
			if (navView != null) {
				ViewGroup.LayoutParams p = navView.getLayoutParams();
				p.height = navHeight + statusBarHeight;
				navView.setLayoutParams(p);
			}
			if (navView != null) {
				int childCount = navView.getChildCount();
				for (int i = 0; i < childCount; ++i) {
					View child = navView.getChildAt(i);
					ViewGroup.LayoutParams childParams = child
							.getLayoutParams();
					if (childParams instanceof RelativeLayout.LayoutParams) {
						((RelativeLayout.LayoutParams) childParams)
								.addRule(RelativeLayout.CENTER_VERTICAL, 0);
						((RelativeLayout.LayoutParams) childParams)
								.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
						((RelativeLayout.LayoutParams) childParams).bottomMargin = 20;
					}
					child.setLayoutParams(childParams);
				}
			} else if (navView != null) {
				ViewGroup.LayoutParams p = navView.getLayoutParams();
				p.height = navHeight + statusBarHeight;
				navView.setLayoutParams(p);
				ViewGroup navRight = (ViewGroup) this.contentView
						.findViewWithTag("navTitleBar");
				if (navRight != null) {
					int childCount = navRight.getChildCount();
					for (int i = 0; i < childCount; ++i) {
						View child = navRight.getChildAt(i);
						ViewGroup.LayoutParams childParams = child
								.getLayoutParams();
						if (childParams instanceof RelativeLayout.LayoutParams) {
							((RelativeLayout.LayoutParams) childParams)
									.addRule(RelativeLayout.CENTER_VERTICAL, 0);
							((RelativeLayout.LayoutParams) childParams)
									.addRule(
											RelativeLayout.ALIGN_PARENT_BOTTOM,
											RelativeLayout.TRUE);
							((RelativeLayout.LayoutParams) childParams).bottomMargin = 20;
						}
						child.setLayoutParams(childParams);
					}
				}
			}

		}
	}

	private boolean firstRun = true;

	/**
	 * For pages that are not TitledPage, on API 19 and later, makes the status bar translucent and
	 * transparent and then extends the title bar beneath it; TitledPage subclasses keep the
	 * default status bar.
	 */
	public void applyStatusBarTint() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (!firstRun) {
				return;
			}
			if (isTitledPage()) {
				return;
			}
			activity.getWindow()
					.setFlags(
							WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
							WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			StatusBarHelper helper = new StatusBarHelper(this.activity);
			helper.setStatusBarTintEnabled(true);
			helper.setStatusBarTintColor(Color.TRANSPARENT);
			helper.setTintColor(Color.TRANSPARENT);
			if (this.contentView != null) {
				// Deferred with post so the resize runs on the view's thread after the current
				// pass, once the layout is in the hierarchy, rather than inside getRootView.
				this.postAdjustTitleBar(helper.getConfig().getStatusBarHeight());
			}
		}
	}

	public void postAdjustTitleBar(final int statusBarHeight) {
		this.contentView.post(new Runnable() {
			@Override
			public void run() {
				adjustTitleBarHeight(statusBarHeight);
			}
		});
	}

	private boolean isTitledPage() {
		if (this instanceof TitledPage) {
			return true;
		}
		return false;
	}

	public void hideTitleBar() {
		if (titleBarLayout != null) {
			titleBarLayout.setVisibility(View.GONE);
		}
	}

	public void showErrorLayout() {
		if (errorLayout != null) {
			errorLayout.setVisibility(View.VISIBLE);
		}
	}

	public void hideErrorLayout() {
		if (errorLayout != null) {
			errorLayout.setVisibility(View.GONE);
		}
	}

	public IconBadgeTabItem getTabItem() {
		return tabItem;
	}

	/**
	 * Sends a message with no payload; codes 132 and 133 show or hide the error layout through
	 * handleMessage.
	 */
	public void sendWhat(int what) {
		Message msg = new Message();
		msg.what = what;
		sendMessage(msg);
	}

	public void showTitleBar() {
		if (titleBarLayout != null) {
			titleBarLayout.setVisibility(View.VISIBLE);
		}
	}

	public void setTitle(String title) {
		if (titleText != null) {
			titleText.setText(title);
		}
	}

	/**
	 * Like sendWhat, but the handler delivers the message only after delayMillis.
	 */
	public void sendWhatDelayed(int what, long delayMillis) {
		Message msg = new Message();
		msg.what = what;
		handler.sendMessageDelayed(msg, delayMillis);
	}

	/**
	 * Applies the status bar styling on each call, so a host that takes the root through this
	 * method gets the tinted layout.
	 */
	public View getRootView() {
		applyStatusBarTint();
		return contentView;
	}

	/**
	 * Replaces the placeholder content view with the inflated layout and looks up the standard
	 * widgets by id. Widgets absent from the layout stay null, and the null-checking helpers then
	 * skip them. Call setBackButtonHidden before this if the back button should be hidden, since
	 * the flag is read here.
	 */
	public void initView(int layoutId, String title) {
		if (inflater == null) {
			inflater = (LayoutInflater) activity
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}
		// Inflated without a parent, so the XML root's layout params are not applied until
		// attachTo adds the view with MATCH_PARENT.
		contentView = inflater.inflate(layoutId, null);

		backButton = findView(R.id.backButton);
		titleBarLayout = findView(R.id.titleBarLayout);
		leftButtonLayout = findView(R.id.leftButtonLayout);
		rightButtonLayout = findView(R.id.rightButtonLayout);
		centerButtonLayout = findView(R.id.centerButtonLayout);
		errorLayout = findView(R.id.errorLayout);
		errorTextView = findView(R.id.errorTextView);
		if (errorLayout != null) {
			errorLayout.setVisibility(View.GONE);
		}
		titleText = findView(R.id.titleText);

		if (titleText != null) {
			titleText.setText(title);
		}
		progressBar = findView(R.id.progressBar);

		if (titleBarLayout != null) {
			// The colours come from AppConfig strings; a malformed value makes parseColor throw,
			// the exception is swallowed and the layout keeps its own colours. The title colour is
			// applied only when it is non-blank.
			try {
				titleBarLayout.setBackgroundColor(Color
						.parseColor(AppConfig.statusBarColor));
				String titleColor = AppConfig.titleColor;
				if (titleColor != null && titleColor.trim().length() > 0) {
					titleText.setTextColor(Color.parseColor(titleColor));
				}
			} catch (Exception e) {
			}
		}

		hideProgress();
		if (backButton != null) {
			if (isBackButtonHidden()) {
				hideBackButton();
			} else {
				// Back finishes the page through finishPage, which also removes the activity from
				// ActivityTracker.
				backButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finishPage();
					}
				});
			}
		}
	}

	public boolean isBackButtonHidden() {
		return backButtonHidden;
	}

	public void hideBackButton() {
		if (backButton != null) {
			backButton.setVisibility(View.GONE);
		}
	}

	public void setBackButtonHidden(boolean hidden) {
		this.backButtonHidden = hidden;
	}

	public void addRightView(View v) {
		if (rightButtonLayout != null) {
			rightButtonLayout.addView(v);
		}
	}

	/** Moves the content view out of its current parent and into the given one, filling it. */
	public void attachTo(ViewGroup parent) {
		// A view may have only one parent, so it is removed from the old one first; clearing focus
		// before removal drops any focus it held.
		if (contentView.getParent() != null) {
			contentView.clearFocus();
			((ViewGroup) contentView.getParent()).removeView(contentView);
		}
		parent.addView(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/** Asks the update service for the latest version; when showResult is set, tells the user if no update exists or why the check failed. */
	public void checkUpdate(final boolean showResult) {
		RequestParams params = new RequestParams();
		// The shortcut and the API key are read from string resources.
		params.put("shortcut", getStringRes(R.string.PGYER_APP_SHORTCUT));
		params.put("_api_key", getStringRes(R.string.PGYER_API_KEY));
		NetworkHelper.getInstance().postRequest(
				"https://www.pgyer.com/apiv1/app/getAppKeyByShortcut", params,
				new ResultCallback() {
					@Override
					public void onFinish(String content) {
						if (showResult) {
							showDialog(content);
						}
					}

					@Override
					public void onError(String error, int errorCode) {

					}

					@Override
					public void onSuccess(String result) {
						// Response code 0 with a server version different from
						// AppConfig.appVersionName passes the returned appKey to checkAppVersion
						// and shows nothing here. Otherwise the "already up to date" dialog
						// appears only when showResult is true, and likewise for unparsable JSON.
						// E.g. installed 1.2 and server 1.3 starts the second request; server 1.2
						// with showResult false returns silently.
						try {
							JSONObject json = new JSONObject(result);
							if (json.has("code")
									&& json.getInt("code") == 0) {
								JSONObject data = json.getJSONObject("data");
								String currentVersion = data
										.getString("appVersion");

								if (!AppConfig.appVersionName
										.equals(currentVersion)) {
									String aKey = data.getString("appKey");
									checkAppVersion(aKey);
									return;
								} else if (!showResult) {
									return;
								}
							} else if (!showResult) {
								return;
							}
							showDialog("您已经是最新版本，不需要更新！");
						} catch (JSONException e) {
							if (showResult) {
								showDialog("您已经是最新版本，不需要更新！");
							}
						}
					}
				});
	}

	/**
	 * Fetches the details for the app key and, if the reported version still differs from the
	 * installed one, offers a dialog with the update description. Its positive button calls
	 * downloadUpdate with an install URL built from the key; the negative button only dismisses.
	 * Request errors and malformed responses are ignored.
	 */
	private void checkAppVersion(final String aKey) {
		RequestParams params = new RequestParams();
		params.put("aKey", aKey);
		params.put("uKey", getStringRes(R.string.PGYER_U_KEY));
		params.put("_api_key", getStringRes(R.string.PGYER_API_KEY));

		NetworkHelper.getInstance().postRequest(
				"https://www.pgyer.com/apiv1/app/view", params,
				new ResultCallback() {
					@Override
					public void onFinish(String content) {
					}

					@Override
					public void onError(String error, int errorCode) {

					}

					@Override
					public void onSuccess(String result) {
						try {
							JSONObject json = new JSONObject(result);
							if (json.has("code")
									&& json.getInt("code") == 0) {
								JSONObject data = json.getJSONObject("data");
								final String version = data
										.getString("appVersion");
								final String installUrl = "https://www.pgyer.com/apiv1/app/install?aKey="
										+ aKey
										+ "&_api_key="
										+ getStringRes(R.string.PGYER_API_KEY);
								if (!AppConfig.appVersionName.equals(version)) {
									new AlertDialog.Builder(activity)
											.setTitle("有新版本更新")
											.setMessage(data.getString("appUpdateDescription"))
											.setPositiveButton("现在更新", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            downloadUpdate(installUrl, version);
                                                        }
                                                    })
											.setNegativeButton("以后再说", null)
											.show();
								}
							}
						} catch (JSONException e) {
						}

					}
				});
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	/**
	 * Shows the update strip and downloads the package while the listener callbacks drive the
	 * strip's progress bar. The close button is hidden during the download and shown again on
	 * completion or error, so the user can then remove the strip.
	 */
	public void downloadUpdate(String installUrl, final String version) {
		showUpdateLine();
		final TextView versionText = (TextView) updateLineView
				.findViewById(R.id.versionText);
		versionText.setText("正在下载版本:" + version);
		final ProgressBar progressBar = (ProgressBar) updateLineView
				.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.VISIBLE);
		final ImageButton closeButton = (ImageButton) updateLineView
				.findViewById(R.id.closeButton);
		closeButton.setVisibility(View.GONE);
		// Plain concatenation, so AppConfig.filesDir must end with a path separator; e.g. version
		// 1.3 gives filesDir + "update_1.3.apk".
		final String filePath = AppConfig.filesDir + "update_"
				+ version + ".apk";
		NetworkHelper.getInstance().download(installUrl,
				filePath, new DownloadListener() {
					@Override
					public void onStart() {
						closeButton.setVisibility(View.GONE);
						progressBar.setVisibility(View.VISIBLE);
					}

					@Override
					public void onTotalSize(long size) {
						progressBar.setMax((int) size);
					}

					@Override
					public void onFileName(String path) {

					}

					@Override
					public void onCancelled() {
						progressBar.setVisibility(View.GONE);
						progressBar.setProgress(0);
					}

					@Override
					public void onProgress(long current) {
						progressBar.setVisibility(View.VISIBLE);
						progressBar.setProgress((int) current);
					}

					@Override
					public void onComplete(String message) {
						PageController.this.showToast("下载完成");
						versionText.setText("正在安装新版本:" + version);
						progressBar.setVisibility(View.GONE);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse("file://" + filePath),
								"application/vnd.android.package-archive");
						activity.startActivity(intent);
						closeButton.setVisibility(View.VISIBLE);
					}

					@Override
					public void onError(String message) {
						closeButton.setVisibility(View.VISIBLE);
					}
				});
		// Set after the download starts, but it only matters once onComplete or onError makes the
		// button visible.
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeUpdateLine();
			}
		});
	}

	/** 100 shows a toast, 101 a dialog, 132/133 show/hide the error layout. */
	public void handleMessage(Message msg) {
		// Errors and exceptions are both caught, so a failure while showing a toast or dialog does
		// not escape the handler.
		try {
			if (msg.what == 100) {
				Toast.makeText(activity, msg.getData().getString("text"),
						Toast.LENGTH_LONG).show();
			} else if (msg.what == 101) {
				new AlertDialog.Builder(activity)
						.setMessage(msg.getData().getString("text"))
						.setPositiveButton("确定", null).show();
			}else if (msg.what == 132) {
				showErrorLayout();
			}else if (msg.what == 133) {
				hideErrorLayout();
			}
		} catch (Error e) {
		} catch (Exception e) {

		}
	}

	public TextView findTextView(int id) {
		return findView(id);
	}

	/**
	 * Sent as code 100 with the text in the message bundle under "text", so handleMessage builds
	 * the toast on the handler's thread.
	 */
	public void showToast(String text) {
		Message msg = new Message();
		msg.what = 100;
		Bundle bundle = new Bundle();
		bundle.putString("text", text);
		msg.setData(bundle);
		sendMessage(msg);
	}

	/**
	 * On confirm, clears the stored mobile number, ticket and password, saves the settings, opens
	 * the login screen and finishes this activity; cancel only dismisses the dialog.
	 */
	protected void showLoginExpired(String text) {

			new AlertDialog.Builder(getActivity())
					.setTitle("登录过期")
					.setMessage(text)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(activity,
											LoginActivity.class);
									AppConfig.currentUserMobile = "";
									AppConfig.ticket = "";
									AppConfig.loginPassword = "";
									AppConfig.saveSettings(activity);
									// NEW_TASK is needed because the login activity is started
									// from the application object, not from an activity context.
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									MyApplication.getInstance().startActivity(intent);
									activity.finish();
								}
							}).setNegativeButton("取消", null).show();

	}

	/**
	 * Unchecked cast to the type the caller expects: a wrong type fails with ClassCastException at
	 * the call site, and an id not in the layout gives null. Before initView it searches only the
	 * empty placeholder.
	 */
	public <T extends View> T findView(int id) {
		return ( T ) contentView.findViewById(id);
	}

	public void sendMessageDelayed(Message msg, long delayMillis) {
		handler.sendMessageDelayed(msg, delayMillis);
	}

	public void sendMessage(Message msg) {
		handler.sendMessage(msg);
	}

	public void setTabItem(IconBadgeTabItem tabItem) {
		this.tabItem = tabItem;
	}

	/**
	 * Starts with an empty RelativeLayout so contentView is not null before initView, records the
	 * activity as the current one in AppConfig and registers it with ActivityTracker.
	 */
	public PageController(Activity activity) {
		this.activity = activity;
		contentView = new RelativeLayout(activity);
		AppConfig.currentActivity = activity;
		ActivityTracker.getInstance().addActivity(activity);
	}

	/**
	 * True only when an active network exists and reports connected; a roaming network still
	 * counts as available.
	 */
	protected boolean isNetworkAvailable() {
		NetworkInfo info = ((ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			if (info.isRoaming()) {

			}
			return true;
		}
		return false;
	}

	public PageController(Activity activity, PageController parentPage) {
		this(activity);
		this.parentPage = parentPage;
	}

	/**
	 * Does nothing when the content view is not attached to a parent.
	 */
	public void exitWithAnimation() {
		if (contentView.getParent() != null) {
			contentView.startAnimation(AnimationUtils.loadAnimation(activity,
					R.anim.slide_right_out));
			contentView.clearFocus();
			((ViewGroup) contentView.getParent()).removeView(contentView);
		}
	}

	public void startPage(Class targetClass) {
		Intent intent = new Intent(activity, targetClass);
		activity.startActivity(intent);
	}

	public void hideProgress() {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}

	public void showProgress() {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	public void onResume() {
	}

	public void onDestroy() {
	}

	public String getPageName() {
		return "";
	}

	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	public View getContentView() {
		return contentView;
	}

	public void toggleKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput hides the keyboard if it is showing and shows it otherwise.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public Activity getActivity() {
		return activity;
	}

	/**
	 * The activity is removed from ActivityTracker before it finishes, so the tracker no longer
	 * lists a finishing activity.
	 */
	public void finishPage() {
		ActivityTracker.getInstance().removeActivity(this.activity);
		activity.finish();
	}

	protected void hideKeyboard() {
		if (activity.getCurrentFocus() != null) {
			((InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(activity.getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
			activity.getCurrentFocus().clearFocus();
		}
	}

	/**
	 * Unlocks the gesture on a BaseActivity and removes the activity from the tracker, then
	 * returns false, meaning the back press was not consumed here.
	 */
	public boolean onBackPressed() {
		if (activity instanceof BaseActivity) {
			((BaseActivity) activity).setGestureLocked(false);
		}
		ActivityTracker.getInstance().removeActivity(activity);
		return false;
	}

	public void showErrorDialog(String text) {
		new AlertDialog.Builder(activity).setTitle("异常").setMessage(text)
				.setPositiveButton("确定", null).show();
	}

	/**
	 * Inflated lazily by showUpdateLine and kept for reuse; removeUpdateLine only detaches it and
	 * leaves it in place.
	 */
	private View updateLineView;

	public void checkUpdateSilently() {
		checkUpdate(false);
	}

	public void removeUpdateLine() {
		if (updateLineView != null && updateLineView.getParent() != null) {
			updateLineView.clearFocus();
			((ViewGroup) updateLineView.getParent())
					.removeView(updateLineView);
		}
	}

	public void showUpdateLine() {
		// Adds the strip only when it is not attached, so repeated calls never add it twice. The
		// cast below requires contentView to be a RelativeLayout.
		if (updateLineView == null || updateLineView.getParent() == null) {
			RelativeLayout rootView = (RelativeLayout) contentView;
			if (updateLineView == null) {
				updateLineView = LayoutInflater.from(activity).inflate(
						R.layout.update_line, null);
				// Consumes clicks so they do not reach the views underneath
				updateLineView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				});
				ProgressBar progressBar = (ProgressBar) updateLineView
						.findViewById(R.id.progressBar);
				ViewGroup.LayoutParams lp = progressBar.getLayoutParams();
				// Fixes the strip's progress bar at a thin 8 pixels, whatever the layout declares.
				lp.height = 8;
				progressBar.setLayoutParams(lp);
			}
			rootView.addView(updateLineView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) updateLineView
					.getLayoutParams();
			updateLineView.setLayoutParams(lp);
		}
	}

	public String getStringRes(int id) {
		return activity.getResources().getString(id);
	}

	/**
	 * Same path as showToast but with code 101, so handleMessage builds a dialog with a single
	 * confirm button on the handler's thread.
	 */
	public void showDialog(String text) {
		Message msg = new Message();
		msg.what = 101;
		Bundle bundle = new Bundle();
		bundle.putString("text", text);
		msg.setData(bundle);
		sendMessage(msg);
	}
}
