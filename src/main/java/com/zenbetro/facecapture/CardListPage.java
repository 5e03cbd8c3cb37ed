/*
 * Lists stored ID cards with their face-check status and lets the user start a face scan, add a
 * card or delete one. Rows come from IdCardDao and are drawn by an anonymous SimpleListAdapter.
 * The adapter reads each card's JSON content for a status code, organisation text and face image.
 * A broadcast receiver registered in the constructor reloads the list when the face detector's
 * result action arrives, and it is unregistered on back press. Deletions and reloads change the
 * adapter directly, while collapsing a row goes through message -100 to handleMessage.
 */
package com.zenbetro.facecapture;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;

import com.sellario.cloud.base.IconBadgeTabItem;
import com.sellario.cloud.base.IconFontTextView;
import com.sellario.cloud.base.SlideListView;
import com.sellario.cloud.model.IDCard;
import com.zenbetro.cloud.social.AddCardActivity;
import com.zenbetro.cloud.social.FaceDetectorActivity;
import com.zenbetro.cloud.social.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardListPage extends PageController implements OnClickListener{
	
	private SlideListView listView ;
	private SimpleListAdapter<IDCard> adapter ;
	/**
	 * Kept so that the same instance registered in the constructor can be unregistered in
	 * onBackPressed.
	 */
	private ResultReceiver receiver ;
	/**
	 * Starts at 0 and is only ever set back to 0, so every query here passes 0.
	 */
	private int pageIndex ;

	public CardListPage(Activity activity) {
		super(activity);
		
		// initView must run before initListener, because the listener is attached to the listView
		// that initView creates.
		initView();
		initListener() ;
		
		registerResultReceiver() ;
	}
	/**
	 * The row leaves the adapter before the database delete by card number. Message -100 then
	 * collapses the slid-open row in handleMessage.
	 */
	private void deleteCard(IDCard card){
		adapter.removeItem(card);
		new IdCardDao(activity).deleteByNum(card.getCradnum());
		sendWhat(-100);
	}
	
	private void initView(){
		super.initView(R.layout.person_view, "人脸认证");
		listView = findView(R.id.listview);
		listView.setMenuState(SlideListView.STATE_BOTH);
		// Loads the first rows with the same query arguments that reloadCards uses.
		ArrayList<IDCard> result = new IdCardDao(activity).query(-1,pageIndex, 100);
		adapter = new SimpleListAdapter<IDCard>(activity, result, R.layout.person_item_view2){

			@Override
			public void bindView(ViewHolder holder, final IDCard card) {
				holder.setText(R.id.tvName, card.getName());
				holder.setText(R.id.tvIdCard, card.getCradnum());
				
				ImageView ivFace = holder.findView(R.id.ivFace);
				// If the content JSON fails to parse or lacks ErrorCode, errorCode stays 0 and the
				// switch below labels the row as case 0.
				int errorCode = 0 ;
				IconFontTextView cardFlag = holder.findView(R.id.cardFlag);
				try{
					JSONObject jsonObj = new JSONObject(card.getContent());
					errorCode = jsonObj.getInt("ErrorCode") ;
					System.out.println(card.getName()+":"+errorCode);
					
					String org = "" ;
					// The assignment inside the condition is what stores ZGYINFO into org, and the
					// block is empty. Without the key, org stays an empty string.
					if(jsonObj.has("ZGYINFO") && (org=jsonObj.getString("ZGYINFO"))!=null){
						
					}
					holder.setText(R.id.tvOrg, org);
					
					if(jsonObj.has("CP31")){
						JSONArray cp31 = jsonObj.getJSONArray("CP31");
						if(cp31.length()>0){
							JSONObject cp31Obj = cp31.getJSONObject(0) ;
							JSONArray cp3111 = cp31Obj.getJSONArray("CP3111");
							// Each int in CP3111 is narrowed to a byte, so 200 becomes -56. The
							// bytes are then decoded as an image.
							byte[] fdata = new byte[cp3111.length()] ;
							for(int i=0;i<cp3111.length();i++){
								fdata[i] = (byte)cp3111.getInt(i) ;
							}
							
							ivFace.setImageBitmap(ImageUtils.decodeBitmap(fdata));
						}else{
							ivFace.setImageResource(R.drawable.normal_face);
						}
					}else{
						ivFace.setImageResource(R.drawable.normal_face);
					}
				}catch(Exception e){
					holder.setText(R.id.tvOrg, "");
					ivFace.setImageResource(R.drawable.normal_face);
				}
				int rid = R.string.认证成功 ;
				// Unlisted codes get the grey colour and no label, as a new row shows them.
				switch(errorCode){
				case 0:
					cardFlag.setTextColor(Color.parseColor("#009900"));
					rid = R.string.认证成功 ;
					cardFlag.setText(rid);
					break ;
				case 9601:
					cardFlag.setTextColor(Color.parseColor("#FF0000"));
					rid = R.string.认证失败 ;
					cardFlag.setText(rid);
					break ;
				case 9604:
					cardFlag.setTextColor(Color.parseColor("#999999"));
					rid = R.string.异常 ;
					cardFlag.setText(rid);
					break ;
				case 9602:
					cardFlag.setTextColor(Color.parseColor("#6666ff"));
					rid = R.string.人脸识别 ;
					cardFlag.setText(rid);
					break ;
				case 9603:
					cardFlag.setTextColor(Color.parseColor("#99cc33"));
					rid = R.string.人脸识别 ;
					cardFlag.setText(rid);
					break ;
				case 9605:
					cardFlag.setTextColor(Color.parseColor("#0033ff"));
					rid = R.string.认证成功 ;
					cardFlag.setText(rid);
					break ;
				default:
					cardFlag.setTextColor(Color.parseColor("#999999"));
					cardFlag.setText("");
				}
				// Copied into a final local so the click listener below can read this row's
				// status.
				final int state = errorCode ;
				IconFontTextView scanButton = holder.findView(R.id.scanButton) ;
				scanButton.setText(R.string.人脸识别);
				// The scan button is shown and wired only when the card has a face value; otherwise
				// it is hidden.
				if(StringUtils.hasText(card.getFace())){
					scanButton.setVisibility(View.VISIBLE);
					scanButton.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Status 9605 shows a notice dialog and returns without opening the
							// detector.
							if(state==9605){
								CardListPage.this.showDialog("您的本年度认证已完成，请于明年的3月到6月再次登录系统进行人脸认证，谢谢！");
								return ;
							}
							Intent intent = new Intent(CardListPage.this.activity, FaceDetectorActivity.class) ;
							intent.putExtra("requestCount", 11);
							intent.putExtra("idcard", card);
							// The result comes back to the hosting activity's onActivityResult
							// under request code 1000.
							CardListPage.this.activity.startActivityForResult(intent,1000);
						}
					});
				}else{
					scanButton.setVisibility(View.GONE);
				}
				
				holder.findView(R.id.deleteButton).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Deletion only happens after the user confirms; the negative button just
						// closes the dialog.
						new AlertDialog.Builder(CardListPage.this.activity).setTitle("确认删除 ")
				        .setMessage("确定删除"+card.getName()+"?").setPositiveButton("确定",
			          new android.content.DialogInterface.OnClickListener(){
			        	  public void onClick(DialogInterface dialog,
		                        int which){
			        		  CardListPage.this.deleteCard(card) ;
			        	  }
			          }).setNegativeButton("取消", null).show();
					}
				});
				holder.showView(R.id.llayout_right) ;
				holder.showView(R.id.llayout_left) ;
			}};
			
			listView.setAdapter(adapter);
			
			// An add button placed in the title bar; tapping it opens AddCardActivity.
			IconFontTextView btnAdd = new IconFontTextView(activity) ;
			btnAdd.setTextSize(25f);
			btnAdd.setText(R.string.增加2);
            btnAdd.setTextColor(Color.WHITE);
            
            addRightView(btnAdd);
        
            btnAdd.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startPage(AddCardActivity.class);
				}
			});
	}
	
	private void initListener(){
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				IDCard card = (IDCard) adapter.getItem(position);
			}
			
		});
	}
	
	/**
	 * Called from the receiver. It resets to the first page, replaces the adapter's items with a
	 * fresh query and hides any progress indicator.
	 */
	private void reloadCards(){
		pageIndex = 0 ;
		ArrayList<IDCard> result = new IdCardDao(activity).query(-1,pageIndex, 100);
		adapter.setItems(result);
		this.hideProgress() ;
	}
	
	private void registerResultReceiver(){
		IntentFilter filter = new IntentFilter() ;
		filter.addAction("FaceDetector.Result.Action");
		// The download actions are registered as well, but onReceive acts only on the face
		// detector action, so those broadcasts are ignored.
		filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
		
		receiver = new ResultReceiver() ;
		activity.registerReceiver(receiver, filter);
	}
	private void unregisterResultReceiver(){
		// Any exception, such as one for a receiver that is no longer registered, is swallowed so
		// that back navigation still proceeds.
		try{
			activity.unregisterReceiver(receiver);
		}catch(Exception e){
			
		}
	}
    
	@Override
	public void handleMessage(Message msg){
		super.handleMessage(msg);
		if(msg.what==-100){
			listView.collapseItem();
		}
	}

	@Override
	public void setTabItem(IconBadgeTabItem item){
		super.setTabItem(item);
		// Whenever the page is bound to a tab, the title follows that tab's topic text.
		this.setTitle(this.getTabItem().getTopicText());
	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	public boolean onBackPressed() {
		// Unregistered before the base back handling runs, so the receiver is released when the
		// page is left.
		unregisterResultReceiver() ;
		return super.onBackPressed();
	}
	
	/**
	 * Without a handler argument, registerReceiver delivers onReceive on the main thread, so it
	 * can update the adapter directly.
	 */
	class ResultReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if("FaceDetector.Result.Action".equals(intent.getAction())){
				reloadCards() ;
			}
		}
		
	}
}
