/*
 * Shows a paged, filterable and searchable list of people loaded from the GetIdentificationInfo
 * web service, and starts face capture for a chosen row after a VerifyIDCard check. The
 * constructor builds the views, attaches listeners and loads page 1. Pull gestures and the filter
 * or search buttons set pageNumber, filterType or the search text and then call loadPage. loadPage
 * posts the request and fills the adapter in its callback, sharing pageNumber, loading and
 * requestCount with those handlers. A row's button posts VerifyIDCard, and an accepted answer is
 * saved as an IDCard and passed to FaceDetectorActivity.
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

public class IdentityListPage extends PageController implements
        View.OnClickListener {
    /**
     * 1-based number of the last page asked for; pages hold 20 records each. It is reset to 1 by
     * refresh, filter and search, raised by pull-up and lowered again when a later page fails or
     * comes back empty.
     */
    int pageNumber = 1;
    /**
     * Set by the pull-down and search handlers, but loadPage overwrites it from the search field
     * before each request.
     */
    String searchKeyword;
    /**
     * True from the start of loadPage until its response is handled; pull-up and later-page loads
     * are refused while it is set.
     */
    boolean loading;
    /** Counts the loads sent; only the latest one's response is shown. */
    int requestCount;
    protected PullToRefreshListView listView;
    protected SimpleListAdapter<PageQuery> adapter;
    protected TextView tvPosition;
    protected TextView footerText;
    EditText searchInput;
    protected Button allButton;
    protected Button yesButton;
    protected Button notButton;
    /**
     * Sent as SearchType; onClick sets it to one of three labels, one per filter button, and this
     * initial value matches the all button.
     */
    String filterType="全部";

    /**
     * Order matters: initView creates the list, adapter and search field before bindListeners uses
     * them, and loadPage reads the search field and fills the adapter, so it comes last.
     */
    public IdentityListPage(Activity activity) {
        super(activity);
        initView();
        bindListeners();
        loadPage(true);
    }

    protected void initView() {
        super.initView(R.layout.ren_sucess_list_view, "认证人员列表");
        listView = findView(R.id.listview);
        // BOTH turns on pull-down (reload page 1) and pull-up (next page), handled in
        // bindListeners.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        View head = inflater.inflate(R.layout.offline_search_item, null);
        listView.getRefreshableView().addHeaderView(head);
        View footer=inflater.inflate(R.layout.person_model_footer_item, null);
        footerText=footer.findViewById(R.id.footerText);
        footerText.setText("- 没有人员 -");
        listView.getRefreshableView().addFooterView(footer);
        tvPosition=findTextView(R.id.tvPosition);
        tvPosition.setText(AppConfig.currentOrgName);

        // The arguments (false, true) pick only the bottom loading layout, so these labels show
        // for pull-up and the pull-down labels keep their defaults.
        ILoadingLayout endLabels = listView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("正在上拉加载下一页...");
        endLabels.setRefreshingLabel("正在玩命加载中...");
        endLabels.setReleaseLabel("放开以加载");
        searchInput=findView(R.id.tvSearchKeyword);

        allButton=findView(R.id.allButton);
        yesButton=findView(R.id.yesButton);
        notButton=findView(R.id.notButton);
        // Rows show name and ID number; each row's button starts a VerifyIDCard check for that
        // record.
        adapter = new SimpleListAdapter<PageQuery>(activity,
                new ArrayList<PageQuery>(), R.layout.person_model_item) {
            @Override
            public void bindView(ViewHolder holder, final PageQuery record) {
                holder.setText(R.id.tvName, record.getName());
                holder.setText(R.id.tvIdCard, record.getIdCardNo());
                Button bnModel=holder.findView(R.id.createModelButton);
                bnModel.setText("人脸认证");
                bnModel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String appType="MZ";
                        if("Normal".equals(appType)){
                            verifyModelStatus(record);
                        }else{
                            verifyIdentity(record);
                        }
                    }
                });

            }

        };
        listView.setAdapter(adapter);
    }
    protected void bindListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
            }
        });
        allButton.setOnClickListener(this);
        yesButton.setOnClickListener(this);
        notButton.setOnClickListener(this);
        findView(R.id.bnSearch).setOnClickListener(this);

        // OnRefreshListener2 gives separate callbacks for the two pull directions.
        listView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // The last-updated label shows the current date and time in abbreviated
                        // form.
                        String label = DateUtils.formatDateTime(
                                activity,
                                System.currentTimeMillis(),
                                DateUtils.FORMAT_SHOW_TIME
                                        | DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                        refreshView.getLoadingLayoutProxy()
                                .setLastUpdatedLabel(label);
                        // A pull-down always reloads from page 1, and the page-1 response clears
                        // the adapter before adding rows.
                        pageNumber = 1;
                        searchKeyword = "";
                        loadPage(false);
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // The page number is not raised while a load runs, so a fast second pull
                        // cannot skip a page.
                        if (loading) {
                            return;
                        }
                        pageNumber++;
                        loadPage(false);
                    }
                });
    }
    /**
     * Builds the request from filterType, the user account, the search text, pageNumber and a page
     * size of 20, then posts it. Only the newest request's callbacks change the list, page count
     * and flags.
     */
    protected void loadPage(boolean showLoading) {
        // A next page is not asked for while a request runs. A first page (refresh, filter, search)
        // is, and the response of the request it replaces is then ignored. The flag is cleared in
        // onSuccess's finally block and in onFinish.
        if(loading && pageNumber>1){
            return;
        }
        loading=true;
        // Each call takes a new ticket; callbacks from a request whose ticket is no longer
        // requestCount return at once, without clearing the loading flag or dialog, which the
        // newest request does.
        final int request=++requestCount;
        // The keyword sent is always the search field's current text at call time.
        searchKeyword=searchInput.getText().toString();

        RequestParams params = new RequestParams();

        params.put("SearchType", filterType);
        params.put("UserAccount" , AppConfig.currentUserAccount);
        params.put("SearchCriteria" ,searchKeyword);
        params.put("PageNumber" , pageNumber);
        params.put("PageSize" , 20);

        String url = AppConfig.serverUrl + AppConfig.webServicePath
                + "/GetIdentificationInfo";
        // Only the constructor and button clicks pass true; pull gestures rely on the list's own
        // refresh indicator.
        if (showLoading) {
            LoadingDialog.getInstance().show(activity, "正在加载认证人员");
        }
        NetworkHelper.getInstance().postRequest(url, params,
                new ResultCallback() {

                    @Override
                    public void onSuccess(String responseText) {
                        if(request!=requestCount){
                            return;
                        }
                        try {
                            JSONObject jo = new JSONObject(responseText);

                            int errorCode=jo.getInt("ErrorCode");
                            // Clearing here, and not when the request is sent, keeps the old rows
                            // on screen until page 1 arrives.
                            if(pageNumber==1){
                                adapter.clearItems();
                            }
                            // A failed page, or an empty one past the last, is not counted, so the
                            // next pull asks for it again.
                            if(pageNumber>1 && (errorCode!=0 || jo.getJSONArray("AdvanceAgeElderList").length()==0)){
                                pageNumber--;
                            }
                            // Rows are appended in server order, so page N lands after page N-1.
                            if(errorCode==0){
                                JSONArray jArray = jo.getJSONArray("AdvanceAgeElderList");
                                JSONObject jResult=null;
                                PageQuery record=null;
                                for(int i=0;i<jArray.length();i++){

                                    jResult=jArray.getJSONObject(i);
                                    record=new PageQuery();
                                    record.setId(jResult.getString("CP0100"));
                                    record.setName(jResult.getString("AAC003"));
                                    record.setIdCardNo(jResult.getString("AAC002"));
                                    record.setRemark(jResult.getString("ZGYINFO"));
                                    record.setModelStatus(jResult.getInt("CPE001"));
                                    record.setPageSize(jResult.getInt("CPF001"));
                                    adapter.addItem(record);
                                }
                                // pageNumber is read after any decrement above. Example: on page
                                // 3, a pull-up asks for page 4; an empty list brings pageNumber
                                // back to 3, and with TotalPage "3" and TotalCount "57" the footer
                                // reads "- 已加载3页，共3页，共57人 -".
                                footerText.setText("- 已加载"+pageNumber+"页，共"+jo.getString("TotalPage")+"页，共"+jo.getString("TotalCount")+"人 -");
                            }else if (errorCode== 9999) {
                                showLoginExpired("AccessToken过期，请重新登录");
                            } else if (errorCode== 9998) {
                                showLoginExpired("用户未登录，请重新登录");
                            } else {
                                showToast("加载建认证失败");
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }finally{
                            // Runs on every non-stale path, so the pull indicator, the dialog and
                            // the loading flag are always reset after a response is handled.
                            listView.onRefreshComplete();
                            LoadingDialog.getInstance().dismiss(activity);
                            loading=false;
                        }
                    }

                    @Override
                    public void onError(String responseText, int code) {
                    }

                    @Override
                    public void onFinish(String responseText) {
                        if(request!=requestCount){
                            return;
                        }
                        // A later page that ended here is not counted, so the next pull-up asks
                        // for the same page again; page 1 never drops below 1.
                        if(pageNumber>1){
                            pageNumber--;
                        }
                        listView.onRefreshComplete();
                        LoadingDialog.getInstance().dismiss(activity);
                        loading=false;
                        // The footer shows the text passed to onFinish in place of the page
                        // summary.
                        footerText.setText(responseText);
                    }
                });
    }
    @Override
    public void handleMessage(Message msg) {
        // Message 200 appends one PageQuery taken from msg.obj; 201 rewrites the footer with the
        // adapter's current row count; any other message goes to the base class.
        if (msg.what == 200) {
            adapter.addItem((PageQuery) msg.obj);

        }else if(msg.what==201){
            footerText.setText("- 共"+adapter.getCount()+"人 -");
        } else {
            super.handleMessage(msg);
        }
    }
    /**
     * 检查人脸识别的状态
     */
    private void verifyIdentity(PageQuery record){
        // Posts the row's name and ID number to VerifyIDCard. Only ErrorCode 0 leads on to face
        // capture; other codes show a dialog, a login-expired prompt or a toast.
        RequestParams params = new RequestParams();
        params.put("Name", record.getName());
        params.put("IDCardNo", record.getIdCardNo());
        LoadingDialog.getInstance().show(activity, "正在检查用户信息.");
        NetworkHelper.getInstance().postRequest(
                AppConfig.serverUrl + AppConfig.webServicePath
                        + "/VerifyIDCard", params,
                new ResultCallback() {
                    @Override
                    public void onSuccess(String responseText) {
                        // Stays false unless ErrorCode is 0, so a rejected check never saves a
                        // card or opens the capture screen.
                        boolean isAllow = false;
                        try {
                            JSONObject jo = new JSONObject(responseText);
                            int code = jo.getInt("ErrorCode");
                            String msg="";
                            String hotline="属地社保局电话";
                            // If ZGYINFO is present and not JSON null, its text replaces the
                            // default hotline label in the messages below. For example, ZGYINFO
                            // "X" makes the 9601 text read "...请您拨打X查询...".
                            if(jo.has("ZGYINFO")){
                                msg=jo.getString("ZGYINFO");
                                // org.json returns the text "null" for a JSON null value, so both
                                // checks fall back to the default label.
                                if(msg==null || msg.equals("null")){
                                    msg=hotline;
                                }else{
                                    hotline=msg;
                                }
                            }
                            if (code == 0) {
                                isAllow = true;
                            } else {
                                if (code == 9601) {
                                    msg="很抱歉，系统未找到您的信息，请核实以下情况：\n" +
                                            "1.请您确认离退休人员身份证是否填写正确\n" +
                                            "2.请您拨打"+hotline+"查询，是否需要进行身份证升位";
                                    showDialog(msg);
                                } else if (code == 9602) {
                                    msg="您的账号未关联系统工作账号，请前往APP首页设置，进入工作人员入口关联工作账号。";
                                    showDialog(msg);
                                } else if (code == 9603) {
                                    msg="您的建模正在审核中，请耐心等待社保工作人员对您的建模进行审核，如需查询请拨打"+hotline+"。";
                                    showDialog(msg);
                                } else if (code == 9604) {
                                    msg="您的信息目前为非正常状态，请拨打"+hotline+"查询。";
                                    showDialog(msg);
                                } else if (code == 9605) {
                                    msg="您的本年度认证已完成，请于明年的3月到6月再次登录系统进行人脸认证，谢谢！";
                                    showDialog(msg);
                                } else if (code == 9999){
                                    showLoginExpired("AccessToken过期，请重新登录");
                                } else if (code == 9998){
                                    showLoginExpired("用户未登录，请重新登录");
                                } else {
                                    showToast("认证失败");
                                }
                            }

                            // The card holds the current time, the row's name and ID number, and
                            // the raw response text. It is saved through IdCardDao before being
                            // passed to FaceDetectorActivity as the "idcard" extra.
                            if (isAllow) {
                                IdCardDao dao = new IdCardDao(activity);
                                IDCard card = new IDCard();
                                card.setCreatetime(System.currentTimeMillis());
                                card.setName(record.getName());
                                card.setCradnum(record.getIdCardNo());
                                card.setContent(responseText);
                                dao.save(card);
                                Intent intent = new Intent(activity,
                                        FaceDetectorActivity.class);
                                intent.putExtra("requestCount", 11);
                                intent.putExtra("idcard", card);
                                activity.startActivity(intent);
                            }
                        } catch (Exception e) {
                            // Any JSON or save error lands here; the finally block still dismisses
                            // the loading dialog.
                            showToast("建模失败");
                            e.printStackTrace();
                        } finally {
                            LoadingDialog.getInstance().dismiss(activity);
                        }

                    }

                    @Override
                    public void onError(String responseText, int code) {

                    }

                    @Override
                    public void onFinish(String responseText) {
                        showToast("建模失败");
                        LoadingDialog.getInstance().dismiss(activity);
                    }
                });
    }

    /**
     * 检查人脸识别的状态
     */
    protected void verifyModelStatus(PageQuery record) {
        // Same VerifyIDCard request as verifyIdentity, but it also reads the CPE001 status.
        // Depending on that status and on whether a user account is set, it can let some non-zero
        // codes proceed to capture.
        RequestParams params = new RequestParams();
        params.put("Name", record.getName());
        params.put("IDCardNo", record.getIdCardNo());
        LoadingDialog.getInstance().show(activity, "正在检查用户信息.");
        NetworkHelper.getInstance().postRequest(
                AppConfig.serverUrl + AppConfig.webServicePath
                        + "/VerifyIDCard", params,
                new ResultCallback() {
                    @Override
                    public void onSuccess(String responseText) {
                        boolean isAllow = false;
                        try {
                            JSONObject jo = new JSONObject(responseText);
                            int code = jo.getInt("ErrorCode");
                            String msg = "";
                            String hotline = "属地社保局电话";
                            if (jo.has("ZGYINFO")) {
                                msg = jo.getString("ZGYINFO");
                                if (msg == null || msg.equals("null")) {
                                    msg = hotline;
                                } else {
                                    hotline = msg;
                                }
                            }
                            // Stays 0 when CPE001 is missing, so a 9603 answer without it takes
                            // the status-0 branch.
                            int status = 0;
                            if (jo.has("CPE001")) {
                                status = jo.getInt("CPE001");
                            }
                            if (code == 0) {
                                showToast("已加入认证");
                                isAllow = true;
                            } else {
                                if (code == 9601) {
                                    msg = "很抱歉，系统未找到您的信息，请核实以下情况：\n" +
                                            "1.请您确认离退休人员身份证是否填写正确\n" +
                                            "2.请您拨打" + hotline + "查询，是否需要进行身份证升位";
                                    showDialog(msg);
                                } else if (code == 9602) {
                                    // With a user account set, 9602 goes straight to capture with
                                    // flag 9602; without one, only a dialog is shown.
                                    if(StringUtils.isNotEmpty(AppConfig.currentUserAccount)) {
                                        showToast("第一次人脸建模");

                                        isAllow = true;
                                    }else{
                                        msg = "您还没有进行第一次人脸建模，根据社保经办机构要求，初次办理人脸建模采集，需要前往海南省社保经办机构办理。";
                                        showDialog(msg);
                                    }
                                } else if (code == 9603) {
                                    // Each status gets its own dialog; a status other than 0, 3,
                                    // 4, 5 or 6 shows nothing. Statuses 0, 4 and 6 with a user
                                    // account also go on to capture.
                                    if (status == 0) {
                                        showDialog("当前人员人脸未建模");
                                        if(StringUtils.isNotEmpty(AppConfig.currentUserAccount)) {

                                            showToast("第一次人脸建模");
                                            // Rewriting the code changes the "flag" extra.
                                            // Example: ErrorCode 9603, CPE001 4 and a set account
                                            // show the dialog and toast, then start
                                            // FaceDetectorActivity with flag 9602.
                                            code = 9602;
                                            isAllow = true;
                                        }

                                    } else if (status == 3) {
                                        if(StringUtils.isNotEmpty(AppConfig.currentUserAccount)) {
                                            msg = "当前人员人脸建模已采集完成，请进入后台系统进行审核";
                                        }else {
                                            msg = "当前人员人脸建模待审。";
                                        }
                                        showDialog(msg);

                                    } else if (status == 4) {
                                        showDialog("当前人员人脸建模审核未通过，请重新建模。");
                                        if(StringUtils.isNotEmpty(AppConfig.currentUserAccount)) {

                                            showToast("重新人脸建模");
                                            code = 9602;
                                            isAllow = true;
                                        }

                                    }else if (status == 5) {
                                        msg = "当前人员人脸建模审核通过。";
                                        showDialog(msg);
                                    }else if (status == 6) {
                                        showDialog("当前人员人脸建模审核取消，请重新建模。");

                                        if(StringUtils.isNotEmpty(AppConfig.currentUserAccount)) {
                                            showToast("重新人脸建模");
                                            code = 9602;
                                            isAllow = true;
                                        }


                                    }
                                } else if (code == 9604) {
                                    msg = "您的信息目前为非正常状态，请拨打" + hotline + "查询。";
                                    showDialog(msg);
                                } else if (code == 9605) {
                                    msg = "您的本年度认证已完成，请于明年的3月到6月再次登录系统进行人脸认证，谢谢！";
                                    showDialog(msg);
                                } else if (code == 9999) {
                                    showLoginExpired("AccessToken过期，请重新登录");
                                } else if (code == 9998) {
                                    showLoginExpired("用户未登录，请重新登录");
                                } else {
                                    showToast("认证失败");
                                }
                            }

                            // Same save and launch as verifyIdentity; in addition, "flag" carries
                            // 0 for a direct success or 9602 for the cases allowed above.
                            if (isAllow) {
                                IdCardDao dao = new IdCardDao(activity);
                                IDCard card = new IDCard();
                                card.setCreatetime(System.currentTimeMillis());
                                card.setName(record.getName());
                                card.setCradnum(record.getIdCardNo());
                                card.setContent(responseText);
                                dao.save(card);
                                Intent intent = new Intent(activity,
                                        FaceDetectorActivity.class);
                                intent.putExtra("requestCount", 11);
                                intent.putExtra("idcard", card);
                                intent.putExtra("flag", code);
                                activity.startActivity(intent);
                            }
                        } catch (Exception e) {
                            showToast("建模失败");
                            e.printStackTrace();
                        } finally {
                            LoadingDialog.getInstance().dismiss(activity);
                        }

                    }

                    @Override
                    public void onError(String responseText, int code) {

                    }

                    @Override
                    public void onFinish(String responseText) {
                        showToast("建模失败");
                        LoadingDialog.getInstance().dismiss(activity);
                    }
                });
    }
    @Override
    public void onClick(View v) {
        // Each filter button sets filterType, restarts at page 1, highlights itself, greys the
        // other two and empties the search field, so the filtered load sends an empty keyword.
        if (v.getId() == R.id.allButton) {
            filterType = "全部";
            pageNumber = 1;
            allButton.setBackgroundResource(R.drawable.bottom_on_line
            );
            yesButton.setBackgroundResource(R.drawable.bottom_line);
            notButton.setBackgroundResource(R.drawable.bottom_line);
            allButton.setTextColor(Color.parseColor("#619906"));
            yesButton.setTextColor(Color.parseColor("#999999"));
            notButton.setTextColor(Color.parseColor("#999999"));
            searchInput.setText("");
        }else if(v.getId() == R.id.yesButton){
            filterType = "已认证";
            pageNumber = 1;
            allButton.setBackgroundResource(R.drawable.bottom_line
            );
            yesButton.setBackgroundResource(R.drawable.bottom_on_line);
            notButton.setBackgroundResource(R.drawable.bottom_line);
            allButton.setTextColor(Color.parseColor("#999999"));
            yesButton.setTextColor(Color.parseColor("#619906"));
            notButton.setTextColor(Color.parseColor("#999999"));
            searchInput.setText("");

        }else if(v.getId() == R.id.notButton){
            filterType = "未认证";
            pageNumber = 1;
            allButton.setBackgroundResource(R.drawable.bottom_line);
            yesButton.setBackgroundResource(R.drawable.bottom_line);
            notButton.setBackgroundResource(R.drawable.bottom_on_line);
            allButton.setTextColor(Color.parseColor("#999999"));
            yesButton.setTextColor(Color.parseColor("#999999"));
            notButton.setTextColor(Color.parseColor("#619906"));
            searchInput.setText("");
        }else if(v.getId()==R.id.bnSearch){

            searchKeyword=searchInput.getText().toString();

            // An empty search is refused with a dialog built from the field's hint, and no request
            // is sent.
            if(StringUtils.isEmpty(searchKeyword)){
                showDialog("请"+searchInput.getHint());
                return;
            }

            pageNumber=1;
        }else{
            // Clicks from other views change nothing and start no load.
            return;
        }
        // Rows are cleared at once on filter or search; the page-1 response clears again before
        // adding its rows.
        adapter.clearItems();
        loadPage(true);
    }
}
