/*
 * Shows locally stored offline face-capture records in a swipeable list with two tabs and a
 * keyword search, reading them through OfflineCardDao in pages of 100 from page 0. Re-uploading a
 * record first posts its name and ID number to VerifyIDCard, and only an ErrorCode of 0 leads on
 * to faceRecognize, which posts the CP0100 value from the saved reply together with the record's
 * stored face images to DynamicIdentify. Both steps write the resulting code back as the record's
 * status and refresh the list by sending message -101. Message -100 collapses an open swipe menu
 * after a delete. setStatusText turns the stored codes into coloured labels.
 */
package com.zenbetro.facecapture;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellario.cloud.base.IconBadgeTabItem;
import com.sellario.cloud.base.SlideListView;
import com.sellario.cloud.model.OfflineCard;
import com.zenbetro.cloud.social.OfflineFaceDetectorActivity;
import com.zenbetro.cloud.social.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 离线采集
 */
public class OfflineCardListPage extends PageController implements View.OnClickListener {
	/**
	 * Holds the rows currently shown; reloadList and search replace its items wholesale, and
	 * deleteCard removes a single item.
	 */
	protected SimpleListAdapter<OfflineCard> adapter;
	protected Button failCardButton;
	protected Button allCardButton;
	protected SlideListView listView;
	/**
	 * Passed as the page index to every query but reset to 0 before each one, so only the first
	 * 100 matching rows are ever shown.
	 */
	protected int page;
	/**
	 * -2 for the all-records tab and -3 for the failed tab; it is passed to queryCards and also
	 * decides what each row's upload button does.
	 */
	protected int filterStatus = -2;

	/**
	 * The order matters here: initViews creates listView and both tab buttons, and bindListeners
	 * dereferences them, so swapping the two calls would throw a NullPointerException.
	 */
	public OfflineCardListPage(Activity activity) {
		super(activity);
		initViews();
		bindListeners();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads on any result, whatever the request or result code, so a retake started with
		// request code 10 shows its new status on return.
		reloadList();
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// -100 comes from deleteCard; -101 comes from the verification and recognition paths after
		// they store a new status.
		if (msg.what == -100) {
			listView.collapseItem();
		} else if (msg.what == -101) {
			reloadList();
		}

	}

	/**
	 * Codes are checked in four groups; an unmatched code such as 9801 falls through to the red
	 * "认证失败:9801" label.
	 */
	protected void setStatusText(TextView tvStatus, int status) {

		if (status == 1002) {
			tvStatus.setText("第一次人脸建模");
			tvStatus.setTextColor(Color.parseColor("#009900"));
			return;
		}
		switch (status) {
		case -1:
			tvStatus.setText("离线采集状态，待上传");
			tvStatus.setTextColor(Color.parseColor("#009900"));
			return;

		case 0:
			tvStatus.setText("认证成功");
			tvStatus.setTextColor(Color.parseColor("#009900"));
			return;
		case 1010:
			tvStatus.setText("没有人脸照片信息");
			tvStatus.setTextColor(Color.parseColor("#ff9900"));
			return;
		case 1011:
			tvStatus.setText("人脸照片超过11张");
			tvStatus.setTextColor(Color.parseColor("#ff9900"));
			return;

		}
		switch (status) {
		case 9601:
			tvStatus.setText("身份信息没有登记");
			tvStatus.setTextColor(Color.parseColor("#ff0000"));
			return;
		case 9602:
			tvStatus.setText("没有建模");
			tvStatus.setTextColor(Color.parseColor("#ff9900"));
			return;
		case 9603:
			tvStatus.setText("建模审核中");
			tvStatus.setTextColor(Color.parseColor("#009900"));
			return;
		case 9604:
			tvStatus.setText("非正常状态[锁定]");
			tvStatus.setTextColor(Color.parseColor("#ff0000"));
			return;
		case 9605:
			tvStatus.setText("本年度认证已完成");
			tvStatus.setTextColor(Color.parseColor("#009900"));
			return;

		}
		switch (status) {
		case 9701:
			tvStatus.setText("认证失败! 请将面部充满取景框");
			tvStatus.setTextColor(Color.parseColor("#ff9900"));
			return;
		case 9702:
			tvStatus.setText("未检测到人脸! 请将面部充满取景框");
			tvStatus.setTextColor(Color.parseColor("#ff9900"));
			return;
		case 9703:
			tvStatus.setText("曝光检测失败! 请调节室内光线");
			tvStatus.setTextColor(Color.parseColor("#ff9900"));
			return;
		case 9704:
			tvStatus.setText("拍摄未成功，请调整拍摄距离,确保图像清晰");
			tvStatus.setTextColor(Color.parseColor("#ff9900"));
			return;
		case 9705:
			tvStatus.setText("灰度化失败,请调节光线及摄像头,确保图像清晰");
			tvStatus.setTextColor(Color.parseColor("#ff9900"));
			return;
		case 9706:
			tvStatus.setText("活体检测失败");
			tvStatus.setTextColor(Color.parseColor("#ff9900"));
			return;
		case 9707:
			tvStatus.setText("网络传输中断");
			tvStatus.setTextColor(Color.parseColor("#009900"));
			return;
		case 9708:
			tvStatus.setText("每年度只能认证5位离退休人员");
			tvStatus.setTextColor(Color.parseColor("#00ff00"));
			return;
		}

		tvStatus.setText("认证失败:" + status);
		tvStatus.setTextColor(Color.parseColor("#ff0000"));
	}

	@Override
	public void setTabItem(IconBadgeTabItem item) {
		super.setTabItem(item);
		System.out.println("setTabItem......");

	}

	/**
	 * Verification is the first half of a re-upload; on success the loading dialog stays up and
	 * faceRecognize replaces its text.
	 */
	protected void verifyIdCard(final OfflineCard card) {

		LoadingDialog.getInstance().show(activity, "正在检查身份信息...");
		RequestParams ps = new RequestParams();
		ps.put("Name", card.getName());
		ps.put("IDCardNo", card.getCradnum());
		String url = AppConfig.serverUrl + AppConfig.webServicePath + "/VerifyIDCard";

		NetworkHelper.getInstance().postRequest(url, ps, new ResultCallback() {
			@Override
			public void onSuccess(String result) {
				boolean canFaceRec = false;
				try {
					JSONObject json = new JSONObject(result);

					int errorCode = json.getInt("ErrorCode");

					// Falls back to the default phone label when the reply lacks ZGYINFO or
					// carries the literal string "null".
					String ZGYINFO = "属地社保局电话";
					if (json.has("ZGYINFO")) {
						ZGYINFO = json.getString("ZGYINFO");
						if (ZGYINFO == null || ZGYINFO.equals("null")) {
							ZGYINFO = "属地社保局电话";
						}
					}

					// A success code of 0 is stored as 1000, which keeps it apart from the 0 that
					// faceRecognize stores after a successful recognition.
					if (errorCode == 0) {
						canFaceRec = true;
						errorCode = 1000;
					} else if (errorCode == 9601) {
						showDialog("很抱歉，系统未找到您的信息，请核实以下情况：\n1.请您确认离退休人员身份证是否填写正确\n2.请您拨打" + ZGYINFO + "查询，是否需要进行身份证升位");
					} else if (errorCode == 9602) {
						showDialog("您还没有进行第一次人脸建模，根据社保经办机构要求，初次办理人脸建模采集，需要前往海南省社保经办机构办理。");
					} else if (errorCode == 9603) {
						showDialog("您的建模正在审核中，请耐心等待社保工作人员对您的建模进行审核，如需查询请拨打" + ZGYINFO + "。");
					} else if (errorCode == 9604) {
						showDialog("您的信息目前为非正常状态，请拨打" + ZGYINFO + "查询。");
					} else if (errorCode == 9605) {
						showDialog("您的本年度认证已完成，请于明年的3月到6月再次登录系统进行人脸认证，谢谢！");
					} else if (errorCode == 9999) {
						showLoginExpired("AccessToken过期，请重新登录");
					} else if (errorCode == 9998) {
						showLoginExpired("用户未登录，请重新登录");
					} else {
						showToast("认证失败");
					}
					// Every parsed reply is saved, error codes included; setContent also updates
					// the in-memory card because faceRecognize reads CP0100 from
					// card.getContent().
					OfflineCardDao dao = new OfflineCardDao(activity);
					dao.updateStatus(card.getCradnum(), errorCode);
					dao.updateCardContent(card.getCradnum(), result);
					card.setContent(result);

					sendWhat(-101);

					if (canFaceRec) {
						faceRecognize(card);
					} else {
						LoadingDialog.getInstance().dismiss(activity);
					}

					// Returning here skips the dismiss below, which leaves the dialog for
					// faceRecognize to close when the chain continues.
					return;
				} catch (Exception e) {
					playFailSound();
					showToast("认证失败");
					e.printStackTrace();
				}
				LoadingDialog.getInstance().dismiss(activity);
				sendWhat(-101);

			}

			@Override
			public void onError(String message, int errorCode) {

			}

			@Override
			public void onFinish(String errorMessage) {
				showToast("认证失败");
				LoadingDialog.getInstance().dismiss(activity);
				playFailSound();
			}
		});

	}

	/**
	 * Adds the search header above the rows and fills the first page using the starting filter of
	 * -2.
	 */
	protected void initViews() {
		super.initView(R.layout.offline_person_view, "可重新上传人员");
		listView = findView(R.id.listview);
		listView.setMenuState(SlideListView.STATE_BOTH);

		View headerView = inflater.inflate(R.layout.offline_search_item, null);
		listView.addHeaderView(headerView);

		allCardButton = findView(R.id.allOfflineCardButton);
		failCardButton = findView(R.id.failCardButton);
		allCardButton.setBackgroundResource(R.drawable.bottom_on_line);
		failCardButton.setBackgroundResource(R.drawable.bottom_line);

		OfflineCardDao cardDao = new OfflineCardDao(activity);

		ArrayList<OfflineCard> cards = cardDao.queryCards(filterStatus, page, 100);
		adapter = new SimpleListAdapter<OfflineCard>(activity, cards, R.layout.offline_person_item) {
			@Override
			public void bindView(ViewHolder holder, final OfflineCard card) {
				holder.setText(R.id.tvName, card.getName());
				holder.setText(R.id.tvIdCard, card.getCradnum());

				ImageView ivFace = holder.findView(R.id.ivFace);
				TextView tvErrorInfo = holder.findView(R.id.tvErrorInfo);

				// Falls back to the placeholder face when no face image string is stored.
				if (!StringUtils.isEmpty(card.getFace())) {
					ivFace.setImageBitmap(ImageUtils.decodeBitmap(card.getFace()));
				} else {
					ivFace.setImageResource(R.drawable.normal_face);
				}

				int status = card.getStatus();
				setStatusText(tvErrorInfo, status);

				holder.findView(R.id.deleteButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						new AlertDialog.Builder(activity).setTitle("确认删除 ").setMessage("确定删除" + card.getName() + "?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteCard(card);
							}
						}).setNegativeButton("取消", null).show();
					}
				});

				Button uploadButton = holder.findView(R.id.uploadButton);
				View.OnClickListener listener;
				// On the all tab the button re-runs verification and recognition; on the failed
				// tab it opens the camera for up to 11 shots, matching the 11-image limit in
				// faceRecognize, and onActivityResult reloads afterwards.
				if (filterStatus == -2) {
					uploadButton.setText("重新上传");
					listener = new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							new AlertDialog.Builder(activity).setTitle("重新认证").setMessage("确定重新上传" + card.getName() + "人脸认证吗?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									verifyIdCard(card);
								}
							}).setNegativeButton("取消", null).show();
						}
					};
				} else {
					uploadButton.setText("重新拍照");
					listener = new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(activity, OfflineFaceDetectorActivity.class);
							intent.putExtra("requestCount", 11);
							intent.putExtra("idcard", card);
							activity.startActivityForResult(intent, 10);
						} 
					};
				}
				uploadButton.setOnClickListener(listener);

			}
		};
		listView.setAdapter(adapter); 
	}

	/**
	 * Removes the row from the adapter first so it disappears at once, then deletes it from the
	 * database by ID number and collapses the swipe menu through -100.
	 */
	protected void deleteCard(OfflineCard idCard) {
		adapter.removeItem(idCard);
		OfflineCardDao dao = new OfflineCardDao(activity);
		dao.deleteCard(idCard.getCradnum());

		sendWhat(-100);
	}

	protected void bindListeners() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}
		});
		allCardButton.setOnClickListener(this);
		failCardButton.setOnClickListener(this);

		// The search button lives in the header and is routed through onClick to search.
		findView(R.id.bnSearch).setOnClickListener(this);

	}

	/**
	 * card.getContent() must hold JSON with CP0100; otherwise the outer catch shows a toast and no
	 * -101 refresh is sent.
	 */
	protected void faceRecognize(final OfflineCard card) {
		LoadingDialog.getInstance().show(activity, "正在人脸认证...");
		try {
			JSONObject json = new JSONObject(card.getContent());
			String UserID = json.getString("CP0100");

			RequestParams ps = new RequestParams();

			ps.put("CommandCode", "2002");
			ps.put("UserID", UserID);
			ps.put("OperatorID", "");
			ps.put("Operator", AppConfig.currentUserMobile);
			ps.put("IP", StringUtils.getLocalIpAddress());
			ps.put("Source", "11");// 采集
			// This decoded copy of the request body is used only for the log line below.
			String string = new String(ps.toBytes(), "UTF-8");

			System.out.println("ps:" + string);

			OfflineCardDao cardDao = new OfflineCardDao(activity);
			ArrayList<String> list = cardDao.listFaces(card.getCradnum());

			// Zero images stores 1010 and more than 11 stores 1011, and no request is made; for
			// example, 12 stored images give status 1011.
			if (list.size() == 0) {
				showDialog("没有人脸照片信息，请重新拍摄");
				cardDao.updateStatus(card.getCradnum(), 1010);
				LoadingDialog.getInstance().dismiss(activity);
				sendWhat(-101);
				return;
			}
			if (list.size() > 11) {

				showDialog("人脸照片信息超过11张，请重新拍摄");
				cardDao.updateStatus(card.getCradnum(), 1011);
				LoadingDialog.getInstance().dismiss(activity);
				sendWhat(-101);
				return;
			}

			ps.putList("ImageList", list);

			String url = AppConfig.serverUrl + AppConfig.webServicePath + "/DynamicIdentify";

			NetworkHelper.getInstance().postRequest(url, ps, new ResultCallback() {
				@Override
				public void onSuccess(String result) {
					try {

						// Each branch shows a message, but the code itself is what gets stored
						// below.
						JSONObject json = new JSONObject(result);
						int errorCode = json.getInt("ErrorCode");

						if (errorCode == 0) {
							showDialog("人脸认证已完成，谢谢！");
							 playSuccessSound();
						} else if (errorCode == 9999) {
							showLoginExpired("AccessToken过期！请重新登录");
						} else if (errorCode == 9998) {
							showLoginExpired("用户未登录！请重新登录");
						} else if (errorCode == 9707) {
							showDialog("网络传输未成功，请检查手机网络后重新上传。");
						} else if (errorCode == 9708) {
							showDialog("非工作人员每年度只能认证5位离退休人员。");
						} else {
							showDialog("人脸检测未成功，请对该人员重新拍照。");
						}

						// Every nonzero code plays the fail sound, including the login-expired
						// codes 9999 and 9998.
						if (errorCode != 0) {
							playFailSound();
						}
						OfflineCardDao cardDao = new OfflineCardDao(activity);
						// The raw code is stored, so a success leaves the record at 0 ("认证成功").
						cardDao.updateStatus(card.getCradnum(), errorCode);

					} catch (Exception e) {
						playFailSound();
						System.out.println(result);
					} finally {
						LoadingDialog.getInstance().dismiss(activity);
						sendWhat(-101);
					}
				}

				@Override
				public void onError(String message, int errorCode) {

				}

				@Override
				public void onFinish(String errorMessage) {

					playFailSound();
					System.out.println(errorMessage);
					LoadingDialog.getInstance().dismiss(activity);
					showDialog("人脸认识失败\n失败原因：" + errorMessage);
					sendWhat(-101);
				}
			});

		} catch (Exception e) {
			showToast("认证失败");
			playFailSound();
			LoadingDialog.getInstance().dismiss(activity);
		}

	}

	/**
	 * An empty keyword prompts with the field's hint and shows the current tab unfiltered; a
	 * keyword narrows only the current tab, again limited to the first 100 rows.
	 */
	protected void search() {
		EditText et = findView(R.id.tvSearchKeyword);
		String keyword = et.getText().toString();

		if (StringUtils.isEmpty(keyword)) {
			showDialog("请" + et.getHint());
			reloadList();// 显示所有结果
		} else {

			OfflineCardDao cardDao = new OfflineCardDao(activity);
			this.page = 0;
			ArrayList<OfflineCard> cards = cardDao.queryCards(keyword, filterStatus, page, 100);
			adapter.setItems(cards);
			hideProgress();
		}
	}

	/**
	 * Rereads the current tab from the database and replaces the adapter contents; it is called
	 * after deletes, status changes, tab switches, activity results and on resume.
	 */
	protected void reloadList() { 
		this.page = 0;
		OfflineCardDao cardDao = new OfflineCardDao(activity);
		ArrayList<OfflineCard> cards = cardDao.queryCards(filterStatus, page, 100);
		adapter.setItems(cards);
		hideProgress();
	}

	public void playFailSound() {
		playSound(R.raw.fail);
	}

	public void playSuccessSound() {
		playSound(R.raw.success);
	}

	/**
	 * Stays silent when the notification stream volume is 0. Each call creates its own player,
	 * which releases itself on completion, and a null from create skips playback.
	 */
	public void playSound(int res) {
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

		if (volume == 0) {
			return;
		}

		MediaPlayer mp = MediaPlayer.create(activity, res);
		if (mp != null) {
			mp.setOnCompletionListener(MediaPlayer::release);
			mp.start();
		}
	}

	@Override
	public boolean onBackPressed() {
		return super.onBackPressed();
	}

	/**
	 * Each tab swaps the underline backgrounds and text colours, sets filterStatus (-2 for all, -3
	 * for failed) and reloads from page 0.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.allOfflineCardButton) {
			allCardButton.setBackgroundResource(R.drawable.bottom_on_line);
			failCardButton.setBackgroundResource(R.drawable.bottom_line);

			allCardButton.setTextColor(Color.parseColor("#619906"));
			failCardButton.setTextColor(Color.parseColor("#999999"));

			filterStatus = -2;
			reloadList();
		} else if (v.getId() == R.id.failCardButton) {
			allCardButton.setBackgroundResource(R.drawable.bottom_line);
			failCardButton.setBackgroundResource(R.drawable.bottom_on_line);

			allCardButton.setTextColor(Color.parseColor("#999999"));
			failCardButton.setTextColor(Color.parseColor("#619906"));

			filterStatus = -3;
			reloadList();
		} else if (v.getId() == R.id.bnSearch) {
			search();
		}
	}

	/**
	 * Refreshes on every resume so that changes made elsewhere appear.
	 */
	@Override
	public void onResume() {
		reloadList();
	}
}
