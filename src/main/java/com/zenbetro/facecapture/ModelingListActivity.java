/*
 * Shows a paged, searchable list of people for face modeling and starts face capture for a chosen
 * person. Each list load posts the current tab, search text, account and page number to
 * GetModelingInfo, then fills the adapter from the JSON reply. The fields pageNumber, loading and
 * requestCount are shared by the pull gestures, the tab and search clicks and the async callbacks.
 * Tapping a row's create-model button posts the person's name and ID number to VerifyIDCard. An
 * accepted reply is saved as an IDCard record and then FaceDetectorActivity is opened with it.
 */
package com.zenbetro.facecapture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sellario.cloud.model.IDCard;
import com.zenbetro.cloud.social.FaceDetectorActivity;
import com.zenbetro.cloud.social.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The constructor builds the view and fires the first load, so a new instance is already loading;
 * the same object is the click listener for the three tab buttons and the search button.
 */
public class ModelingListActivity extends PageController implements View.OnClickListener {
    protected PullToRefreshListView listView;
    protected TextView footerText;
    protected Button allButton, yesButton, notButton;
    protected TextView positionText;
    /**
     * Holds the rows; loadList appends one PageQuery per JSON entry and clears it when page 1 is
     * loaded, and onClick clears it before every tab or search reload.
     */
    protected SimpleListAdapter<PageQuery> elderAdapter;
    EditText searchInput;
    // 页数
    int pageNumber=1;
    /**
     * searchType is sent as SearchType on every load and is only changed by the tab buttons;
     * searchCriteria is always re-read from searchInput inside loadList, so its value just before
     * a load does not reach the request.
     */
    String searchType="全部",searchCriteria;
    /**
     * True while a GetModelingInfo request is in flight. loadList ignores next-page calls while it
     * is set (a first-page call goes out, and the older response is then ignored), and both
     * onSuccess and onFinish clear it.
     */
    boolean loading;
    /** Counts the loads sent; only the latest one's response is shown. */
    int requestCount;

    public ModelingListActivity(Activity activity) {
        super(activity);
        // Order matters: initView assigns the views and the adapter that bindListeners and
        // loadList dereference.
        initView();
        bindListeners();
        // 初始化列表数据
        loadList(true);
    }

    /**
     * Message code 200 carries a PageQuery in obj and appends it to the adapter; any code that is
     * neither 200 nor 201 goes to the superclass handler.
     */
    @Override
    public void handleMessage(Message msg){
        switch (msg.what) {
            case 200: {
                PageQuery query = (PageQuery)msg.obj;
                elderAdapter.addItem(query);
            }
            break;
            case 201: {

            }
            break;
            default:
                super.handleMessage(msg);
        }
    }

    /**
     * Builds the list with a search header and a status footer, wires the pull-up labels and
     * creates the adapter; every field assigned here is dereferenced later without a null check.
     */
    protected void initView(){
        super.initView(R.layout.ren_list_view, "建模人员列表");

        // 布局
        listView = findView(R.id.listview);
        // BOTH enables pull-down (reload page 1) and pull-up (next page), which bindListeners maps
        // to its two refresh callbacks.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        View headerView = inflater.inflate(R.layout.offline_search_item, null);
        listView.getRefreshableView().addHeaderView(headerView);

        View footerView = inflater.inflate(R.layout.person_model_footer_item, null);
        footerText = footerView.findViewById(R.id.footerText);
        listView.getRefreshableView().addFooterView(footerView);
        footerText.setText("- 没有人员 -");
        // 内容
        positionText = findTextView(R.id.tvPosition);
        positionText.setText(AppConfig.currentOrgName);
        // The arguments (false, true) select only the bottom loading layout, so these labels
        // change the pull-up text and leave the pull-down text as the library default.
        ILoadingLayout endLabels = listView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("正在上拉加载下一页...");
        endLabels.setRefreshingLabel("正在玩命加载中...");
        endLabels.setReleaseLabel("放开以加载");
        searchInput = findView(R.id.tvSearchKeyword);
        allButton = findView(R.id.allButton);
        yesButton = findView(R.id.yesButton);
        notButton = findView(R.id.notButton);

        elderAdapter = new SimpleListAdapter<PageQuery>(activity, new ArrayList<PageQuery>(), R.layout.person_model_item) {
            @Override
            public void bindView(ViewHolder viewHolder, final PageQuery item) {
                viewHolder.setText(R.id.tvName, item.getName());
                viewHolder.setText(R.id.tvIdCard, item.getIdCardNo());
                // The listener is set again on every bind, so a recycled row view always acts on
                // the item it currently shows.
                viewHolder.findView(R.id.createModelButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 部门类型在编译期已固定，此条件恒不成立
                        if("Normal".equals("MZ")) {
                            startModeling(item);
                        }else{
                            verifyIdCard(item);
                        }
                    }
                });
            }
        };
        listView.setAdapter(elderAdapter);
    }

    /**
     * 验证身份证
     *
     * @param item PageQuery对象
     */
    private void verifyIdCard(final PageQuery item) {
        // Every reply has one ErrorCode branch; only ErrorCode 0 sets mark and leads to capture,
        // and each other code gets its own dialog, toast or login-expired prompt.
        RequestParams params = new RequestParams();
        params.put("Name", item.getName());
        params.put("IDCardNo", item.getIdCardNo());
        LoadingDialog.getInstance().show(activity, "正在检查用户信息.");
        NetworkHelper.getInstance().postRequest(AppConfig.serverUrl + AppConfig.webServicePath + "/VerifyIDCard", params, new ResultCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    boolean mark = false;
                    JSONObject result = new JSONObject(response);
                    int stateCode = result.getInt("ErrorCode");
                    // The hotline text is spliced into several messages; a missing ZGYINFO, or one
                    // whose text is "null", keeps the default phrase.
                    String hotline="属地社保局电话";
                    if (result.has("ZGYINFO")) {
                        hotline=result.getString("ZGYINFO");
                        if(hotline==null||hotline.equals("null")){
                            hotline="属地社保局电话";
                        }
                    }
                    String msg="";
                    if (stateCode == 0) {
                        mark = true;
                    } else if (stateCode == 9601) {
                        msg = "很抱歉，系统未找到您的信息，" +
                                "请核实以下情况：\n1.请您确认离退休人员身份证是否填写正确\n2.请您拨打"+hotline+"查询，是否需要进行身份证升位";
                        ModelingListActivity.this.showDialog(msg);
                    } else if (stateCode == 9602) {
                        msg = "您的账号未关联系统工作账号，请前往APP首页设置，进入工作人员入口关联工作账号。";
                        ModelingListActivity.this.showDialog(msg);
                    } else if (stateCode == 9603) {
                        msg = "您的建模正在审核中，请耐心等待社保工作人员对您的建模进行审核，如需查询请拨打"+hotline+"。";
                        ModelingListActivity.this.showDialog(msg);
                    } else if (stateCode == 9604) {
                        msg = "您的信息目前为非正常状态，请拨打"+hotline+"查询。";
                        ModelingListActivity.this.showDialog(msg);
                    } else if (stateCode == 9605) {
                        msg = "您的本年度认证已完成，请于明年的3到6月再次登录系统进行人脸认证，谢谢！";
                        ModelingListActivity.this.showDialog(msg);
                    }else if (stateCode == 9999) {
                        msg = "AccessToken过期，请重新登录";
                        ModelingListActivity.this.showLoginExpired(msg);
                    } else if (stateCode == 9998) {
                        msg = "用户未登录，请重新登录";
                        ModelingListActivity.this.showLoginExpired(msg);
                    } else {
                        msg = "认证失败";
                        ModelingListActivity.this.showToast(msg);
                    }
                    // The raw response text is stored with the record before the capture screen
                    // starts, so that screen receives the server's reply together with the name
                    // and ID number.
                    if (mark) {
                        IdCardDao dao = new IdCardDao(activity);
                        IDCard idcard = new IDCard();
                        idcard.setCreatetime(System.currentTimeMillis());
                        idcard.setName(item.getName());
                        idcard.setCradnum(item.getIdCardNo());
                        idcard.setContent(response);
                        dao.save(idcard);
                        Intent intent = new Intent(activity, FaceDetectorActivity.class);
                        intent.putExtra("requestCount", 11);
                        intent.putExtra("idcard", idcard);
                        activity.startActivity(intent);
                    }
                } catch (Exception e) {
                    ModelingListActivity.this.showToast("建模失败");
                    e.printStackTrace();
                } finally {
                    // The finally block dismisses the dialog on every onSuccess path, including a
                    // JSON parse failure that lands in the catch and shows the failure toast.
                    LoadingDialog.getInstance().dismiss(activity);
                }
            }

            @Override
            public void onError(String error, int stateCode) {

            }

            @Override
            public void onFinish(String result) {
                ModelingListActivity.this.showToast("建模失败");
                LoadingDialog.getInstance().dismiss(activity);
            }
        });

    }

    /**
     * 开始建模
     * @param item PageQuery对象
     */
    protected void startModeling(final PageQuery item) {
        // Posts to the same VerifyIDCard endpoint as verifyIdCard, but reads the CPE001 status as
        // well. Some 9602 and 9603 replies still lead to capture when AppConfig.currentUserAccount
        // is non-empty. Those replies rewrite stateCode to 9602, which is passed to
        // FaceDetectorActivity as the flag extra.
        RequestParams params=new RequestParams();
        params.put("Name",item.getName());
        params.put("IDCardNo",item.getIdCardNo());
        LoadingDialog.getInstance().show(activity,"正在检查用户信息.");
        NetworkHelper.getInstance().postRequest(AppConfig.serverUrl + AppConfig.webServicePath + "/VerifyIDCard", params, new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    boolean mark = false;
                    JSONObject resultObj=new JSONObject(result);
                    int stateCode = resultObj.getInt("ErrorCode");
                    String hotline="属地社保局电话";
                    if(resultObj.has("ZGYINFO")){
                        hotline=resultObj.getString("ZGYINFO");
                        if(hotline==null||hotline.equals("null")){
                            hotline="属地社保局电话";
                        }
                    }
                    // A reply without CPE001 leaves flag at 0, so under ErrorCode 9603 it takes
                    // the same branch as an explicit 0.
                    int flag=0;
                    if(resultObj.has("CPE001")){
                        flag=resultObj.getInt("CPE001");
                    }
                    String msg="";
                    if (stateCode == 0){
                        ModelingListActivity.this.showToast("已加入认证");
                        mark=true;
                    }else if(stateCode == 9601) {
                        msg = "很抱歉，系统未找到您的信息，" +
                                "请核实以下情况：\n1.请您确认离退休人员身份证是否填写正确\n2.请您拨打"+hotline+"查询，是否需要进行身份证升位";
                        ModelingListActivity.this.showDialog(msg);
                    }else if(stateCode == 9602) {
                        // With a non-empty account, 9602 goes straight to capture with a toast;
                        // with an empty account it only shows the dialog and nothing is saved.
                        if(StringUtils.isNotEmpty(AppConfig.currentUserAccount)){
                            msg = "第一次人脸建模";
                            stateCode = 9602;
                            mark=true;
                            ModelingListActivity.this.showToast(msg);
                        }else{
                            msg = "您还没有进行第一次人脸建模，根据社保经办机构要求，初次办理人脸建模采集，需要前往海南省社保经办机构办理。";
                            ModelingListActivity.this.showDialog(msg);
                        }
                    }else if(stateCode == 9603) {
                        // The flag branches cover 0, 3, 4, 5 and 6. Values 0, 4 and 6 reach
                        // capture only with a non-empty account. Values 3 and 5 never do. Any
                        // other flag value shows nothing and leaves mark false. Example: ErrorCode
                        // 9603 with CPE001 4 and a logged-in account shows the rejection dialog,
                        // then the toast, and starts capture with flag 9602.
                        if(flag==0){
                            // 待建模
                            ModelingListActivity.this.showDialog("当前人员人脸未建模");
                            if(StringUtils.isNotEmpty(AppConfig.currentUserAccount)){
                                msg = "第一次人脸建模";
                                stateCode = 9602;
                                mark=true;
                                ModelingListActivity.this.showToast(msg);
                            }
                        }else if(flag==3){
                            // 待审核
                            if(StringUtils.isNotEmpty(AppConfig.currentUserAccount)){
                                msg = "当前人员人脸建模已采集完成，请进入后台系统进行审核";
                            }else{
                                msg = "当前人员人脸建模待审。";
                            }
                            ModelingListActivity.this.showDialog(msg);
                        }else if(flag==4){
                            // 审核不通过
                            ModelingListActivity.this.showDialog("当前人员人脸建模审核未通过，请重新建模。");
                            if(StringUtils.isNotEmpty(AppConfig.currentUserAccount)){
                                msg = "重新人脸建模";
                                stateCode = 9602;
                                mark=true;
                                ModelingListActivity.this.showToast(msg);
                            }
                        }else if(flag==5){
                            // 审核通过
                            msg = "当前人员人脸建模审核通过。";
                            ModelingListActivity.this.showDialog(msg);
                        }else if(flag==6){
                            // 建模审核取消
                            msg = "当前人员人脸建模审核取消，请重新建模。";
                            ModelingListActivity.this.showDialog(msg);
                            if(StringUtils.isNotEmpty(AppConfig.currentUserAccount)){
                                msg = "重新人脸建模";
                                stateCode = 9602;
                                mark=true;
                                ModelingListActivity.this.showToast(msg);
                            }
                        }
                    }else if(stateCode == 9604) {
                        msg = "您的信息目前为非正常状态，请拨打"+hotline+"查询。";
                        ModelingListActivity.this.showDialog(msg);
                    }else if(stateCode == 9605) {
                        msg = "您的本年度认证已完成，请于明年的3到6月再次登录系统进行人脸认证，谢谢！";
                        ModelingListActivity.this.showDialog(msg);
                    }else if(stateCode == 9999) {
                        msg = "AccessToken过期，请重新登录";
                        ModelingListActivity.this.showLoginExpired(msg);
                    }else if(stateCode == 9998) {
                        msg = "用户未登录，请重新登录";
                        ModelingListActivity.this.showLoginExpired(msg);
                    }else {
                        msg = "认证失败";
                        ModelingListActivity.this.showToast(msg);
                    }
                    if(mark) {
                        IdCardDao dao = new IdCardDao(activity);
                        IDCard idcard = new IDCard();
                        idcard.setCreatetime(System.currentTimeMillis());
                        idcard.setName(item.getName());
                        idcard.setCradnum(item.getIdCardNo());
                        idcard.setContent(result);

                        dao.save(idcard);
                        Intent intent = new Intent(activity, FaceDetectorActivity.class);
                        intent.putExtra("requestCount", 11);
                        intent.putExtra("idcard", idcard);
                        // Besides the name and ID number, this call passes the flag extra; for
                        // ErrorCode 0 it is 0, otherwise it is the 9602 set in one of the branches
                        // above.
                        intent.putExtra("flag", stateCode);
                        activity.startActivity(intent);
                    }
                }catch (Exception e) {
                    ModelingListActivity.this.showToast("建模失败");
                    e.printStackTrace();
                } finally {
                    LoadingDialog.getInstance().dismiss(activity);
                }
            }

            @Override
            public void onError(String error, int stateCode) {

            }

            @Override
            public void onFinish(String result) {
                ModelingListActivity.this.showToast("建模失败");
                LoadingDialog.getInstance().dismiss(activity);
            }
        });
    }

    /**
     * The row click listener has an empty body, so taps outside the create-model button do
     * nothing; pull-down reloads page 1 and pull-up asks for the next page.
     */
    protected void bindListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            }
        });
        allButton.setOnClickListener(this);
        yesButton.setOnClickListener(this);
        notButton.setOnClickListener(this);
        findView(R.id.bnSearch).setOnClickListener(this);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 更新时间
                String label = DateUtils.formatDateTime(activity, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Resetting to page 1 makes onSuccess clear the adapter before adding rows, so a
                // pull-down replaces the list instead of appending to it.
                pageNumber = 1;
                searchCriteria = "";
                loadList(false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // pageNumber is only advanced when no load is pending, so two fast pull-ups cannot
                // skip a page.
                if (!loading) {
                    pageNumber++;
                    loadList(false);
                }
            }
        });
    }

    /**
     * showLoading only decides whether the loading dialog is shown. It is true for the
     * first load and for tab or search changes, and false for pull gestures.
     */
    protected void loadList(boolean showLoading) {
        if (loading && pageNumber > 1) return;
        loading = true;
        // Each call takes a new sequence number; the callbacks compare it with requestCount and
        // drop any reply that is not from the latest call.
        final int request = ++requestCount;
        searchCriteria = searchInput.getText().toString();
        RequestParams params=new RequestParams();
        params.put("SearchType",searchType);
        params.put("UserAccount",AppConfig.currentUserAccount);
        params.put("SearchCriteria",searchCriteria);
        params.put("PageNumber",pageNumber);
        // Pages are 1-based and always 20 rows; the server's TotalPage and TotalCount are only
        // shown in the footer, not used to stop further pulls.
        params.put("PageSize",20);
        String url=AppConfig.serverUrl + AppConfig.webServicePath + "/GetModelingInfo";
        if(showLoading)
            LoadingDialog.getInstance().show(activity,"正在加载建模人员");
        NetworkHelper.getInstance().postRequest(url, params, new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                if (request != requestCount) {
                    return;
                }
                try {
                    JSONObject persons=new JSONObject(result);
                    int state=persons.getInt("ErrorCode");
                    // The page-1 check uses the shared pageNumber at reply time, not at request
                    // time, so any reset to 1 before the reply arrives also clears the list.
                    if (pageNumber == 1) {
                        elderAdapter.clearItems();
                    }
                    // A failed page, or an empty one past the last, is not counted, so the next
                    // pull asks for it again.
                    if (pageNumber > 1 && (state != 0 || persons.getJSONArray("AdvanceAgeElderList").length() == 0)) {
                        // Example: on page 3, a pull-up asks for page 4; an empty list comes back,
                        // pageNumber drops back to 3, and the footer reads "已加载3页".
                        pageNumber--;
                    }
                    if(state==0) {
                        JSONArray array = persons.getJSONArray("AdvanceAgeElderList");
                        for (int position = 0; position < array.length(); position++) {
                            JSONObject object = array.getJSONObject(position);
                            PageQuery query = new PageQuery();
                            query.setId(object.getString("CP0100"));
                            query.setName(object.getString("AAC003"));
                            query.setIdCardNo(object.getString("AAC002"));
                            query.setRemark(object.getString("ZGYINFO"));
                            query.setModelStatus(object.getInt("CPE001"));
                            query.setPageSize(object.getInt("CPF001"));
                            elderAdapter.addItem(query);
                        }
                        // The footer is rebuilt on every successful page, e.g. page 2 of 5 with 93
                        // people gives "- 已加载2页，共5页，共93人 -".
                        String msg = "- 已加载" + pageNumber + "页，共" +
                                persons.getString("TotalPage") + "页，共" +
                                persons.getString("TotalCount") + "人 -";
                        footerText.setText(msg);
                    } else if(state == 9999) {
                        String msg = "AccessToken过期，请重新登录";
                        ModelingListActivity.this.showLoginExpired(msg);
                    } else if(state == 9998) {
                        String msg = "用户未登录，请重新登录";
                        ModelingListActivity.this.showLoginExpired(msg);
                    } else {
                        ModelingListActivity.this.showToast("加载建模人员失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Ending the pull animation, closing the dialog and clearing loading in the
                    // finally block keeps the list usable even when parsing throws.
                    listView.onRefreshComplete();
                    LoadingDialog.getInstance().dismiss(activity);
                    loading = false;
                }
            }

            @Override
            public void onError(String error, int stateCode) {

            }

            @Override
            public void onFinish(String result) {
                if (request != requestCount) {
                    return;
                }
                // onFinish undoes a next-page increment the same way as a failed page; the result
                // string it receives replaces the footer text.
                if (pageNumber > 1) {
                    pageNumber--;
                }
                listView.onRefreshComplete();
                LoadingDialog.getInstance().dismiss(activity);
                loading = false;
                footerText.setText(result);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Each tab sets its search type, returns to page 1, highlights itself while greying the
        // other two, and empties the search box, so the reload that follows carries no search
        // text.
        if(view.getId()==R.id.allButton) {
            searchType = "全部";
            pageNumber = 1;
            allButton.setBackgroundResource(R.drawable.bottom_on_line);
            yesButton.setBackgroundResource(R.drawable.bottom_line);
            notButton.setBackgroundResource(R.drawable.bottom_line);
            allButton.setTextColor(Color.parseColor("#619906"));
            yesButton.setTextColor(Color.parseColor("#999999"));
            notButton.setTextColor(Color.parseColor("#999999"));
            searchInput.setText("");
        }else if(view.getId()==R.id.yesButton) {
            searchType = "已建模";
            pageNumber = 1;
            allButton.setBackgroundResource(R.drawable.bottom_line);
            yesButton.setBackgroundResource(R.drawable.bottom_on_line);
            notButton.setBackgroundResource(R.drawable.bottom_line);
            allButton.setTextColor(Color.parseColor("#999999"));
            yesButton.setTextColor(Color.parseColor("#619906"));
            notButton.setTextColor(Color.parseColor("#999999"));
            searchInput.setText("");
        }else if(view.getId()==R.id.notButton) {
            searchType = "未建模";
            pageNumber = 1;
            allButton.setBackgroundResource(R.drawable.bottom_line);
            yesButton.setBackgroundResource(R.drawable.bottom_line);
            notButton.setBackgroundResource(R.drawable.bottom_on_line);
            allButton.setTextColor(Color.parseColor("#999999"));
            yesButton.setTextColor(Color.parseColor("#999999"));
            notButton.setTextColor(Color.parseColor("#619906"));
            searchInput.setText("");
        }else if(view.getId()==R.id.bnSearch) {
            searchCriteria = searchInput.getText().toString();
            // An empty search box only shows a dialog built from the field's hint and returns
            // before any reload, so the list and page stay as they were.
            if (StringUtils.isEmpty(searchCriteria)) {
                ModelingListActivity.this.showDialog("请" + searchInput.getHint());
                return;
            }
            pageNumber = 1;
        }else {
            return;
        }
        // Clearing here empties the list at once, before the reply arrives; loadList(true) then
        // shows the loading dialog because this is a user-chosen change.
        elderAdapter.clearItems();
        loadList(true);
    }
}
