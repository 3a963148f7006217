package com.brirovik.patient.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brirovik.model.ChatRecord;
import com.brirovik.model.ChatRecordList;
import com.brirovik.patient.activity.R;
import com.brirovik.patient.application.MyApplication;
import com.brirovik.util.NetworkUtil;
import com.brirovik.util.UtilDate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupDetailActivity extends BaseActivity implements FinalDb.DbUpdateListener{

	@ViewInject(id = R.id.group_detail_tv_groupname)
	private TextView groupTitleTV;
	@ViewInject(id = R.id.group_number_tv)
	private TextView groupNumberTV;
	@ViewInject(id = R.id.administrator_tv)
	private TextView administratorNameTV;
	@ViewInject(id = R.id.group_detail_tv_describe)
	private TextView groupDescribeTV;
	@ViewInject(id = R.id.group_detail_btn_join, click = "click")
	private Button joinGroupBtn;
	@ViewInject(id = R.id.group_detail_iv_pic)
	private ImageView groupIconIV;
	@ViewInject(id = R.id.imageview)
	private ImageView administratorIconIV;
	@ViewInject(id = R.id.toback, click = "click")
	private ImageView goBackIV;
	@ViewInject(id = R.id.group_number_ll, click = "click")
	private RelativeLayout groupMembetLL;
	@ViewInject(id = R.id.administrator_rl, click = "click")
	private RelativeLayout administratorRL;

	private String groupName;
	private String mAccountNo;
	private String groupJID;
	private String group;
	private String groupDetail;
	private String groupList;

	private SharedPreferences sharedata;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_group_introduction);

		groupName = getIntent().getStringExtra("chatGroupName");
		groupTitleTV.setText(groupName);

		groupDetail = getIntent().getStringExtra("chatGroupDetail");
		groupDescribeTV.setText(groupDetail);

		groupJID = getIntent().getStringExtra("chatGroupJID");
		group = groupJID.substring(0, groupJID.indexOf("@"));
		if (group.indexOf("nanxing") >= 0) {
			groupIconIV.setImageResource(R.drawable.group_icon_man);
		} else if (group.indexOf("yuer") >= 0) {
			groupIconIV.setImageResource(R.drawable.group_icon_baby);
		} else if (group.indexOf("beiyun") >= 0) {
			groupIconIV.setImageResource(R.drawable.group_icon_pregnant);
		} else if (group.indexOf("fuke") >= 0) {
			groupIconIV.setImageResource(R.drawable.group_icon_girl);
		}

		sharedata = getSharedPreferences("data", MODE_PRIVATE);
		mAccountNo = sharedata.getString("loginname", "");
		groupList = sharedata.getString("grouplist" + mAccountNo, "");

		// 保存群简介
		if (!(groupDetail == null || groupDetail.equals(""))) {
			sharedata.edit().putString("groupdetail" + group, groupDetail).commit();
		}
		
		if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			new Thread(){
				@Override
				public void run() {
					getUnReadGroupChatRecord();
					super.run();
				}
			}.start();
		}
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
			
		case R.id.group_detail_btn_join:
			Boolean isBlacklisted = sharedata.getBoolean("groupblacklist" + group, false);
			if (isBlacklisted) {
				Toast.makeText(GroupDetailActivity.this, "您已被加入黑名单，无法操作", Toast.LENGTH_LONG).show();
				break;
			}
			if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
				Toast.makeText(GroupDetailActivity.this, "网络无法连接", Toast.LENGTH_SHORT).show();
				break;
			}
			String groupList = sharedata.getString("grouplist" + mAccountNo, "");
			sharedata.edit().putString("grouplist" + mAccountNo, groupList + "|" + group).commit();
			sharedata.edit().putString("groupname" + group, groupName).commit();
			
			Intent intent = new Intent(GroupDetailActivity.this, ChatActivity.class);
			intent.putExtra("chatGroupName", groupName);
			intent.putExtra("chatGroupJID", groupJID);
			intent.putExtra("chatGroupDetail", groupDetail);
			startActivity(intent);
			Intent switchIntent = new Intent(
					"chatgroup.switch");
			switchIntent.putExtra("group", group);
			GroupDetailActivity.this.sendBroadcast(switchIntent);

			finish();
			break;
		}
	}

	private void getUnReadGroupChatRecord() {
		// 获得上次最后一个消息记录的id
		String lastChatRecordId = sharedata.getString(
				"lastupdategroupchatrecordid" + mAccountNo + group, "1");

		// 组装数据，group|chatRecordId;
		String chatRecordIdList = group + "|" + lastChatRecordId + ";";
		Log.e("提交chatRecordIdList", chatRecordIdList);

		try {
			FinalHttp finalHttp = new FinalHttp();
			finalHttp = new FinalHttp();
			finalHttp.configTimeout(15000);
			finalHttp.configRequestExecutionRetryCount(10);

			AjaxParams params = new AjaxParams();
			params.put("toAccountNo", mAccountNo);
			params.put("groupInfo", chatRecordIdList);
			finalHttp.post("https://im.app.example/gateway/getUnReadChatRecordsV2.action", params, new AjaxCallBack<String>() {

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
				}

				@Override
				public void onSuccess(String t) {
					Log.e("获得未读聊天记录", t);
					new Thread() {
						@Override
						public void run() {
							try {
								// 所有聊天记录
								JSONObject jsonObject = new JSONObject(t);
								if (jsonObject != null
										&& jsonObject.getString("errorCode") != null
										&& "ACK".equals(jsonObject.getString("errorCode"))) {
									JSONArray jsonArray = jsonObject.getJSONArray("chatList");

									// 没有未读记录
									if (jsonArray == null || jsonArray.length() == 0) {
										return;
									}
									int n = 1;
									for (int i = 0; i < jsonArray.length(); i++) {
										String str = jsonArray.getString(i);
										JSONObject subJsonObject = new JSONObject(str);

										// 获得群消息发送者账号
										String groupAccountNo = subJsonObject.getString("fromAccountNo");
										
										String lastUpdateChatRecordId = lastChatRecordId;
										Gson gson = new Gson();
										ChatRecordList chatRecordList = gson.fromJson(str, ChatRecordList.class);
										ArrayList<ChatRecord> chatRecords = chatRecordList.getChatRecords();
										if (chatRecords != null && chatRecords.size() > 0) {
											for (ChatRecord r : chatRecords) {
												try {
													if (Integer.parseInt(r.getChatRecordId()) 
															> Integer.parseInt(lastUpdateChatRecordId)) {
														// 记下最大的信息记录id
														lastUpdateChatRecordId = r.getChatRecordId();
													}
												} catch (NumberFormatException e) {
													e.printStackTrace();
												}
												// 将聊天记录保存到本地
												saveChatToLocal(r.getFromAccountNo(), r.getFromUserName(),
														r.getToAccountNo(), r.getContent(), r.getContentType(),
														r.getChatId(), ChatRecord.MESSAGE_COM, ChatRecord.UNREAD,
														r.getChatRecordId(), r.getDate(), r.getTime());
												Log.e("获得未读聊天记录" + n,
														r.getFromAccountNo() + "/" + r.getFromUserName()
														+ "/" + r.getToAccountNo() + "/" + r.getContent()
														+ "/" + r.getContentType() + "/" + r.getChatId()
														+ "/" + ChatRecord.MESSAGE_COM + "/" + ChatRecord.UNREAD 
														+ "/" + r.getChatRecordId() + "/" + r.getDate()
														+ "/" + r.getTime());
												n++;
											}
											sharedata.edit()
											.putString("lastupdategroupchatrecordid" + mAccountNo + groupAccountNo, lastUpdateChatRecordId)
											.commit();
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							super.run();
						}
					}.start();
					super.onSuccess(t);
				}

				@Override
				public void onLoading(long count, long current) {
					super.onLoading(count, current);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 将消息保存到本地
	private ChatRecord saveChatToLocal(String fromAccountNo, String fromUserName,
			String toAccountNo, String content, String contentType, 
			String chatId, int comFlag, String isRead, String chatRecordId, 
			String date, String time) {

		try {
			FinalDb db = FinalDb.create(MyApplication.getInstance(), "afinal.db", true, 2, this);
			// 转义单引号，避免拼接进查询条件时出错
			List<ChatRecord> temp = db.findAllByWhere(ChatRecord.class,
					"chatRecordId='" + String.valueOf(chatRecordId).replace("'", "''") + "'");
			if (temp != null && temp.size() > 0) {
				return null;
			}
			ChatRecord record = new ChatRecord();
			record.setFromAccountNo(fromAccountNo);
			record.setToAccountNo(toAccountNo);
			record.setContent(content);

			record.setContentType(contentType);

			record.setChatId(chatId);
			record.setFromUserName(fromUserName);

			if (!contentType.equals("text")) {
				record.setFileName(content);
			}

			Date current = null;
			if (date != null && !date.equals("")) {
				String dateStr = date + " " + time;
				try {
					current = UtilDate.stringToDate(dateStr, UtilDate.SOMEDATEANDTIME_EN);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (current == null)
				current = new Date();
			record.setDate(UtilDate.formateDateToString(current, UtilDate.DATE_EN));
			record.setTime(UtilDate.formateDateToString(current, UtilDate.TIME_EN));
			record.setDateint(UtilDate.getDateLong(current) + "");
			record.setComFlag(comFlag);

			record.setRead(isRead);

			if(chatRecordId!=null)
				record.setChatRecordId(chatRecordId);
			db.saveBindId(record);
			return record;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 为chat表增加fromUserName和toUserName字段
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// 查询t_chat_record表是否已有fromUserName字段
			Cursor cursor = db.rawQuery("SELECT * FROM t_chat_record LIMIT 0", null);
			if (cursor != null && cursor.getColumnIndex("fromUserName") != -1) {
				return;
			}
			db.execSQL("alter table t_chat_record add fromUserName varchar(50)");
			db.execSQL("alter table t_chat_record add toUserName varchar(50)");
		} catch (SQLException e)  {
			e.printStackTrace();
		}
	}
}
