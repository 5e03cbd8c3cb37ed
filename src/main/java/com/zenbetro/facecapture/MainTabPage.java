/*
 * Builds the main screen: a toolbar of four tab items above a content area that shows the page for
 * the selected tab. On construction it first requests an access token, then sets up the tabs and
 * selects the home tab. Each tab creates its page controller the first time it is selected and
 * stores it on the tab item. Later selections reuse that page and call onResume on it. Activity
 * results and back presses are passed on to every tab that has already built its page. A separate
 * add button opens AddCardActivity.
 */
package com.zenbetro.facecapture;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;

import com.sellario.b2c.vbasket.MyApplication;
import com.sellario.cloud.base.IconBadgeTabItem;
import com.sellario.cloud.base.IconFontTextView;
import com.zenbetro.cloud.social.AddCardActivity;
import com.zenbetro.cloud.social.R;

import org.json.JSONObject;

public class MainTabPage extends PageController implements
		View.OnClickListener {

	IconFontTextView addButton;
	/**
	 * Until a tab is first selected, its getItemView() is null. The forwarding methods below rely
	 * on that null check.
	 */
	IconBadgeTabItem homeTab,helpTab,settingsTab,aboutTab;
	LinearLayout toolBarLayout;
	LinearLayout mainLayout;


	public MainTabPage(Activity context) {
		super(context);
		fetchAccessToken();
		initViews();
	}

	/**
	 * Every toolbar child is cast to IconBadgeTabItem, so the toolbar must hold only such items.
	 * The child with id nullButton is skipped and keeps its state. A null tab is ignored.
	 */
	private void selectTab(IconBadgeTabItem tab) {
		if (tab==null) {
			return;
		}


		int count=toolBarLayout.getChildCount();
		for(int i=0;i<count;i++){
			IconBadgeTabItem other=(IconBadgeTabItem) toolBarLayout.getChildAt(i);
			if (other.getId()==R.id.nullButton){
				continue;
			}
			if (!other.equals(tab)) {
				other.deactivate();
			}
		}

		// The content area is cleared first so that only the selected tab's page is attached.
		mainLayout.removeAllViews();
		tab.setActive(true);
		// This is the cached path: the page built on an earlier selection is resumed and its root
		// view is attached again.
		if (tab.getItemView()!=null&&tab.getItemView().getRootView()!=null) {
			tab.getItemView().onResume();
			mainLayout.addView(tab.getItemView().getRootView());
			
		}else {

			// Each branch follows the same steps: create the page, link it to the tab, hide its
			// back button, cache it on the tab, then attach its root view.
			if (tab.equals(aboutTab)) {
				AboutPage page=new AboutPage(activity);
				page.setTabItem(tab);
				page.setBackButtonHidden(true);
				tab.setItemView(page);
				page.hideBackButton();
				mainLayout.addView(page.getRootView());
			}else if (tab.equals(helpTab)) {
				VerifyHelpPage page=new VerifyHelpPage(activity);
				page.setTabItem(tab);
				page.setBackButtonHidden(true);
				tab.setItemView(page);
				page.hideBackButton();
				mainLayout.addView(page.getRootView());
			}else if (tab.equals(homeTab)) {
				PageController page=null;
				// Home page variant is picked by build-time flavor values
				if ("Normal".equals("MZ")) {
					page=new HomeView(activity);
				}else if ("hnsocial".equals("hnsocial")) {
					page=new SocialSecurityHomeView(activity);
				}else if ("hnsocial".equals("xjsb")) {
					page=new XinjiangHomeView(activity);
				}
				page.setTabItem(tab);
				page.setBackButtonHidden(true);
				tab.setItemView(page);
				page.hideBackButton();
				mainLayout.addView(page.getRootView());
			}else if (tab.equals(settingsTab)) {
				SettingsPage page=new SettingsPage(activity);
				page.setTabItem(tab);
				page.setBackButtonHidden(true);
				tab.setItemView(page);
				page.hideBackButton();
				mainLayout.addView(page.getRootView());
			}else {
				showTitleBar();
			}
			
		}
	}

	private void initViews() {
		super.initView(R.layout.main_view_new, "");
		backButton.setVisibility(View.GONE);
		
		addButton=findView(R.id.addButton);
		addButton.setOnClickListener(this);
		
		toolBarLayout = findView(R.id.toolBarLayout);
		mainLayout = findView(R.id.mainLayout);
		
		homeTab = findView(R.id.xinxiButton);
		helpTab = findView(R.id.historyButton);
		settingsTab = findView(R.id.myButton);
		aboutTab = findView(R.id.sbButton);
		
		homeTab.setIconText(R.string.首页);
		helpTab.setIconText(R.string.帮助);
		settingsTab.setIconText(R.string.设置2);
		aboutTab.setIconText(R.string.关于);
		
		aboutTab.setTopic("关于");
		homeTab.setTopic("首页");
		helpTab.setTopic("帮助");
		settingsTab.setTopic("设置");

		

		homeTab.setActive(true);
		
		homeTab.setClickable(true);
		homeTab.setOnClickListener(this);
		helpTab.setClickable(true);
		helpTab.setOnClickListener(this);
		settingsTab.setClickable(true);
		settingsTab.setOnClickListener(this);
		aboutTab.setClickable(true);
		aboutTab.setOnClickListener(this);
		
		// The home tab is selected here, so its page is built during construction. The update
		// check runs only after that.
		hideTitleBar();
		selectTab(homeTab);
		checkUpdateSilently();
	}


	/**
	 * AppID and Secret are read from string resources and sent as MD5 hex digests along with the
	 * IMEI and OS details. Only ErrorCode 0 stores AccessToken into AppConfig.ticket and persists
	 * it. Other codes, errors and parse failures leave the ticket unchanged, apart from printing
	 * the stack trace.
	 */
	private void fetchAccessToken(){

		RequestParams params = new RequestParams();
		System.out.println("android:" + Build.VERSION.RELEASE);
		System.out.println("IMEI:" + StringUtils.getImei());
		params.put("IMEI", StringUtils.getImei());
		params.put("OS", "Android");
		params.put("OSVersion", Build.VERSION.RELEASE);
		params.put("AppID",
				StringUtils.md5Hex(getStringRes(R.string.AppID)));
		params.put("Secret",
				StringUtils.md5Hex(getStringRes(R.string.Secret)));
	NetworkHelper.getInstance().postPlain(AppConfig.serverUrl+AppConfig.webServicePath+"/GetAccessToken", params, new ResultCallback(){

		@Override
		public void onFinish(String result) {

		}

		@Override
		public void onError(String result, int code) {

		}

		@Override
		public void onSuccess(String result) {
			try {
				JSONObject obj = new JSONObject(result);
				int errorCode = obj.getInt("ErrorCode");
				if (errorCode == 0) {
					AppConfig.ticket = obj.getString("AccessToken");
					AppConfig.saveSettings(activity);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
	});
		
	

	}
	
	/**
	 * The base handling runs first. The result then goes to all four tabs whose pages exist,
	 * whether or not they are currently shown, so each page must ignore request codes that are not
	 * its own.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (homeTab.getItemView()!=null) {
			homeTab.getItemView().onActivityResult(requestCode, resultCode, data);
		}
		if (helpTab.getItemView()!=null) {
			helpTab.getItemView().onActivityResult(requestCode, resultCode, data);
		}
		if (aboutTab.getItemView()!=null) {
			aboutTab.getItemView().onActivityResult(requestCode, resultCode, data);
		}
		if (settingsTab.getItemView()!=null) {
			settingsTab.getItemView().onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public void exitApp() {
		MyApplication.getInstance().exit();
	}
	
	

	/**
	 * Every built tab page gets the back press and its return value is ignored. Only the base
	 * class's result decides whether the press was consumed.
	 */
	@Override
	public boolean onBackPressed() {
		if (homeTab.getItemView()!=null) {
			homeTab.getItemView().onBackPressed();
		}
		if (helpTab.getItemView()!=null) {
			helpTab.getItemView().onBackPressed();
		}
		if (aboutTab.getItemView()!=null) {
			aboutTab.getItemView().onBackPressed();
		}
		if (settingsTab.getItemView()!=null) {
			settingsTab.getItemView().onBackPressed();
		}

		return super.onBackPressed();
	}

	/**
	 * Tab clicks are recognised by their type and the add button by its id. Any other view is
	 * ignored.
	 */
	@Override
	public void onClick(View view) {
		if (view instanceof IconBadgeTabItem) {
			selectTab((IconBadgeTabItem)view);
		}else {
			if (view.getId()==R.id.addButton) {
				Intent intent=new Intent(activity, AddCardActivity.class);
				activity.startActivity(intent);
			}
		}
	}
}
