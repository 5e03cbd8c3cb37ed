/*
 * Builds the settings menu as a list of SessionInfo rows and acts on taps by each row's key.
 * loadMenu creates the rows and a two-layout adapter. It runs in the constructor and again when
 * the join screen returns with request code 9001, so a newly linked account's user row appears.
 * The click handler indexes menuItems by list position, so it depends on the same list the adapter
 * shows. Logout clears the stored identity, saves it and restarts at the login screen.
 */
package com.zenbetro.facecapture;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sellario.b2c.vbasket.MyApplication;
import com.sellario.cloud.base.IconFontTextView;
import com.zenbetro.cloud.social.AboutMeActivity;
import com.zenbetro.cloud.social.JionToUserActivity;
import com.zenbetro.cloud.social.LoginActivity;
import com.zenbetro.cloud.social.ModPwdActivity;
import com.zenbetro.cloud.social.R;
import com.zenbetro.cloud.social.ReadMeActivity;

import java.util.ArrayList;
import java.util.List;

public class SettingsPage extends PageController {
    private ListView listView;
    /**
     * Replaced wholesale by each loadMenu call; the click listener reads whichever list is
     * current.
     */
    private List<SessionInfo> menuItems;
    private MultiTypeListAdapter<SessionInfo> menuAdapter;

    public SettingsPage(Activity activity) {
        super(activity);
        this.initView(R.layout.more_view, "设置");

        listView = findView(R.id.listView);
        // With no dividers and a transparent selector, rows show only their own layout styling.
        listView.setDivider(null);
        listView.setSelector(R.drawable.transparent);
        loadMenu();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes menuItems directly, because the list has no header rows; a
                // key that matches no branch does nothing.
                SessionInfo info = menuItems.get(position);
                if ("version".equals(info.getKey())) {
                    checkUpdate(true);
                } else if ("clean".equals(info.getKey())) {
                    new AlertDialog.Builder(getActivity()).setTitle("清除缓存").setMessage("确定要清除缓存吗？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppConfig.clearOnlineArchive();
                                    AppConfig.cleanOldCache();
                                    AppConfig.clearCacheDirs();
                                    AppConfig.clearImageCache();
                                    showToast("清除缓存成功");
                                }
                            }).setNegativeButton("取消", null).show();
                } else if ("about".equals(info.getKey())) {
                    Intent intent = new Intent(getActivity(), AboutMeActivity.class);
                    getActivity().startActivity(intent);
                } else if ("exit".equals(info.getKey())) {
                    new AlertDialog.Builder(getActivity()).setTitle("退出登录").setMessage("确定要退出登录吗？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Identity fields are set to empty strings and saved, so the
                                    // user row, which loadMenu adds only for a non-empty account,
                                    // will not be built again.
                                    AppConfig.currentUserMobile = "";
                                    AppConfig.loginPassword = "";
                                    AppConfig.currentUserAccount = "";
                                    AppConfig.currentUserName = "";
                                    AppConfig.currentOrgName = "";
                                    AppConfig.saveSettings(getActivity());

                                    // 返回登录状态
                                    Intent intent = new Intent(MyApplication.getInstance(), LoginActivity.class);
                                    // NEW_TASK is required because the login screen is started
                                    // from the application context rather than from an Activity.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    MyApplication.getInstance().startActivity(intent);

                                    // 关闭当前页面
                                    getActivity().finish();
                                }
                            }).setNegativeButton("取消", null).show();
                } else if ("modpwd".equals(info.getKey())) {
                    Intent intent = new Intent(getActivity(), ModPwdActivity.class);
                    // onActivityResult ignores 9301, so the menu is not rebuilt after a password
                    // change.
                    getActivity().startActivityForResult(intent, 9301);
                } else if ("readme".equals(info.getKey())) {
                    startPage(ReadMeActivity.class);
                } else if ("jionto".equals(info.getKey())) {
                    Intent intent = new Intent(getActivity(), JionToUserActivity.class);
                    // Returning from this screen with 9001 rebuilds the menu whatever its
                    // resultCode.
                    getActivity().startActivityForResult(intent, 9001);
                }
            }
        });
    }

    private void loadMenu() {
        menuItems = new ArrayList<SessionInfo>();
        // Spacer row: spacer entries render with blank_item, and bindView skips them.
        menuItems.add(new SessionInfo(true));

        // 用户信息
        if (StringUtils.isNotEmpty(AppConfig.currentUserAccount)) {
            // The user row is added only when an account is set, and is the one row without an
            // arrow.
            menuItems.add(new SessionInfo("user", R.string.我的, AppConfig.currentUserName, AppConfig.currentOrgName, false));
        }

        menuItems.add(new SessionInfo("jionto", R.string.认证成功, "社管工作人员入口", "", true));

        // 软件信息
        menuItems.add(new SessionInfo("version", R.string.版本, "当前版本", AppConfig.appVersionName, true));
        menuItems.add(new SessionInfo("readme", R.string.使用协议, "使用协议", "", true));
        menuItems.add(new SessionInfo("modpwd", R.string.人脸识别, "修改密码", "", true));

        // 操作信息
        menuItems.add(new SessionInfo("exit", R.string.退出登录, "退出登录", "", true));

        // Both layouts are declared up front; getLayoutId chooses between them for each row.
        menuAdapter = new MultiTypeListAdapter<SessionInfo>(
                activity,
                menuItems,
                new int[]{R.layout.blank_item, R.layout.more_item_view}) {
            @Override
            public int getLayoutId(SessionInfo data) {
                if (data.isSpacer()) {
                    return R.layout.blank_item;
                } else {
                    return R.layout.more_item_view;
                }
            }

            @Override
            public void bindView(ViewHolder holder, SessionInfo data) {
                // The icon glyph comes from getIconRes, the topic from getTopic and the value
                // from getValue. hasArrow decides whether the arrow shows.
                if (!data.isSpacer()) {
                    IconFontTextView itv = (IconFontTextView) holder.findView(R.id.icon);
                    itv.setText(data.getIconRes());
                    holder.setText(R.id.tvTopic, data.getTopic());
                    holder.setText(R.id.tvValue, data.getValue());

                    if (data.hasArrow()) {
                        holder.showView(R.id.ivNext);
                    } else {
                        holder.hideView(R.id.ivNext);
                    }
                }
            }
        };

        listView.setAdapter(menuAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the join screen's request code triggers a rebuild, and resultCode is not checked.
        if (requestCode == 9001) {
            loadMenu();
        }
    }
}
