/*
 * Shows a progress screen while three background threads fetch one account's data, then opens the
 * index screen. Each thread posts the USERID extra to the gateway and stores its result: profile
 * JSON in preferences, text chat history in the chat SDK, and chat list rows in the local SQLite
 * database. When a thread finishes it sets its own done flag and sends message 1 to the handler.
 * The handler leaves only once all three flags are true, and until then each message 1 advances
 * the bar. Every thread sets its flag on failure too, so an error never holds the screen open.
 */
package com.easemob.chat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.brirovik.model.ChatList;
import com.brirovik.model.ChatRecord;
import com.brirovik.model.ChatRecordExt;
import com.brirovik.model.ChatRecordList;
import com.brirovik.model.ChatVO;
import com.brirovik.patient.activity.BaseActivity;
import com.brirovik.patient.activity.IndexActivity;
import com.brirovik.patient.activity.R;
import com.brirovik.util.UtilDate;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.db.sqlite.SqlBuilder;
import net.tsz.afinal.db.table.KeyValue;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoadingActivity extends BaseActivity {
	private Context context;
	private SharedPreferences sharedata;
	private final int SPLASH_DISPLAY_LENGHT = 2000;
	private ProgressBar progressBar;
	private int progress;
	private String fullPath;
	private SQLiteDatabase db;
	private String today;

	/**
	 * Each flag is set true by its thread on both success and failure, so the check in message 1
	 * always eventually passes.
	 */
	private Boolean isAccountProfileDone;
	private Boolean isChatVODone;
	private Boolean isPatientListDone;
	private Boolean isChatRecordDone;
	private String mAccountNo;

	/**
	 * The handler is created during construction on the main thread, so handleMessage runs there.
	 * That is why it can touch progressBar and start the next activity. Message 1 means a thread
	 * finished, and message 2 means advance the bar.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// 全部加载完成后进入首页，否则推进进度条
				if (isAccountProfileDone && isChatRecordDone && isChatVODone && !isFinishing()) {
					// Closing is safe at this point because the chat list thread has finished its
					// transaction before it set its flag.
					db.close();
					sharedata.edit()
							.putBoolean("emchatfirstuse" + mAccountNo, false)
							.putBoolean("reload", false).commit();
					goToIndex();
				} else {
					handler.sendEmptyMessage(2);
				}
				break;
			case 2:
				// The value starts at 4 and each step adds 12. After three steps the bar reads 40.
				// The value is not capped here.
				progress += 12;
				progressBar.setProgress(progress);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_loading);
		context = this;
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		// The account number is both the request parameter and the suffix of the per-account
		// preference keys.
		mAccountNo = getIntent().getStringExtra("USERID");
		// The directory is created first so the full afinal.db path can be opened directly with
		// openOrCreateDatabase.
		File databaseDir = context.getDatabasePath("afinal.db").getParentFile();
		if (!databaseDir.exists()) {
			databaseDir.mkdirs();
		}
		fullPath = databaseDir.getPath() + "/afinal.db";
		// This connection is shared with getChatVOThread and is closed by the handler.
		db = SQLiteDatabase.openOrCreateDatabase(fullPath, null);
		// The flags are reset before the threads start, so no reset can overwrite a finished
		// thread's flag. The threads run in parallel and may finish in any order.
		isChatVODone = false;
		isPatientListDone = false;
		isAccountProfileDone = false;
		isChatRecordDone = false;
		new getChatRecordThread().start();
		new getAccountThread().start();
		new getChatVOThread().start();
		Date date = new Date();
		today = UtilDate.formateDateToString(date, UtilDate.DATE_EN);
		progress = 4;
	}



	private void goToIndex() {
		try {
			// Reusing the launching intent carries its extras, including USERID, on to
			// IndexActivity. finish() removes this screen from the back stack.
			Intent intent = getIntent();
			intent.setClass(this, IndexActivity.class);
			intent.putExtra("fromLoading", true);
			context.startActivity(intent);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class getAccountThread extends Thread {
		@Override
		public void run() {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(
					"https://im.gateway-host.example/gateway/getPatient.action");
			// 请求参数
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("fromAccountNo", mAccountNo));

			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(
						params, "utf-8");
				// 把请求体给添加到
				httpPost.setEntity(formEntiry);
				HttpResponse response = httpClient.execute(httpPost);

				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(
						new InputStreamReader(is));
				// Only the first line of the body is read, so the response must fit on one line.
				// It is stored as-is, whatever its content.
				String profileJson = br.readLine();
				// Aborting after the read releases the connection.
				httpPost.abort();
				Log.e("获得患者个人信息", "getPatient");
				sharedata
						.edit()
						.putString("profilestring" + mAccountNo, profileJson).commit();
				isAccountProfileDone = true;
				handler.sendEmptyMessage(1);
			} catch (Exception e) {
				e.printStackTrace();
				isAccountProfileDone = true;
				handler.sendEmptyMessage(1);
			}
			super.run();
		}
	}

	private class getChatRecordThread extends Thread {
		@Override
		public void run() {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(
					"https://im.gateway-host.example/gateway/getAllChatList.action");// 服务器
			// 请求参数
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("fromAccountNo", mAccountNo));
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(
						params, "utf-8");
				// 把请求体给添加到
				httpPost.setEntity(formEntiry);
				HttpResponse response = httpClient.execute(httpPost);

				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				// These progress pings are sent while the response is still being read, so the bar
				// moves during the slow part.
				handler.sendEmptyMessage(2);
				BufferedReader br = new BufferedReader(
						new InputStreamReader(is));
				String chatsJson = br.readLine();
				httpPost.abort();
				handler.sendEmptyMessage(2);

				Log.e("收到ChatRecordList", chatsJson);

				Gson gson = new Gson();
				JSONObject jsonObject = new JSONObject(chatsJson);
				String code = jsonObject.getString("errorCode");
				// A non-ACK reply skips the import and records isLoadChatList as false. The thread
				// still counts as done.
				if (code == null || !code.equals("ACK")) {
					sharedata
							.edit()
							.putBoolean("isLoadChatList", false).commit();
				} else {
					JSONArray jsonArray = jsonObject.getJSONArray("chats");
					// An empty chat array returns early and leaves isLoadChatList as it was.
					if (jsonArray == null || jsonArray.length() == 0) {
						isChatRecordDone = true;
						handler.sendEmptyMessage(1);
						return;
					}
					handler.sendEmptyMessage(2);
					ArrayList<ChatRecord> list = new ArrayList<ChatRecord>();
					// Each chat is parsed on its own. A bad element only skips itself, and its
					// records are never added.
					for (int i = 0; i < jsonArray.length(); i++) {
						try {
							String chat = jsonArray.getString(i);
							Log.e("chat", chat);
							ChatRecordList chatRecordList = null;
							try {
								chatRecordList = gson.fromJson(chat,
										ChatRecordList.class);
							} catch (Exception e) {
								e.printStackTrace();
							}
							ArrayList<ChatRecord> records = chatRecordList
									.getChatRecords();
							if (records != null && records.size() > 0) {
								list.addAll(records);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					if (list.size() > 0) {
						// 倒序导入文本消息
						for (int i = list.size() - 1; i >= 0; i--) {
							try {
								ChatRecord record = list.get(i);
								// Only text records with non-empty content are imported, and other
								// types are skipped. Any exception while building one message
								// skips just that record.
								if (record.getContentType().equals("text")
										&& record.getContent() != null
										&& !record.getContent().equals("")) {
									Log.e("插入消息", record.getFromAccountNo() + "to"
											+ record.getToAccountNo() + ":"
											+ record.getContent());
									EMMessage msg;
									// A comFlag of 0 makes an outgoing message, and any other
									// value makes an incoming one.
									if (record.getComFlag() == 0) {
										msg = EMMessage
												.createSendMessage(EMMessage.Type.TXT);
									} else {
										msg = EMMessage
												.createReceiveMessage(EMMessage.Type.TXT);
									}
									TextMessageBody body = new TextMessageBody(
											record.getContent());
									msg.addBody(body);
									// The serviceteam id is matched case-insensitively and always
									// written in lower case, so every spelling maps to one
									// conversation id.
									if(record.getToAccountNo().equalsIgnoreCase("serviceteam")){
										msg.setTo("serviceteam");
									}else{
										msg.setTo(record.getToAccountNo());
									}
									if(record.getFromAccountNo().equalsIgnoreCase("serviceteam")){
										msg.setFrom("serviceteam");
									}else {
										msg.setFrom(record.getFromAccountNo());
									}
									// The date and time fields are joined with a space before
									// being parsed with SOMEDATEANDTIME_EN.
									msg.setMsgTime(UtilDate.stringToDate(
											record.getDate() + " " + record.getTime(),
											UtilDate.SOMEDATEANDTIME_EN).getTime());
									// The message is marked acked, delivered and read, so imported
									// history never shows as unread.
									msg.setAcked(true);
									msg.setDelivered(true);
									msg.setUnread(false);
									ChatRecordExt ext = record.getExt();
									// Prescription details travel as message attributes and are
									// set only when the ext marks a prescription.
									if (ext != null && ext.isIs_prescription()) {
										msg.setAttribute("is_prescription", true);
										msg.setAttribute("patientPrescriptionId",
												ext.getPatientPrescriptionId());
										msg.setAttribute("orderNo",
												ext.getOrderNo());
										msg.setAttribute("drugType",
												ext.getDrugType());
									}
									// Each message is imported into the chat manager and also
									// added to the conversation manager.
									EMChatManager.getInstance().importMessage(msg,
											false);
									EMConversationManager.getInstance().addMessage(
											msg);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// This flag is set true once the loop ends, even if some records were skipped.
					sharedata
							.edit()
							.putBoolean("isLoadChatList", true).commit();
				}
				isChatRecordDone = true;
				handler.sendEmptyMessage(1);
			} catch (Exception e) {
				e.printStackTrace();
				isChatRecordDone = true;
				handler.sendEmptyMessage(1);
			}
			super.run();
		}
	}


	private class getChatVOThread extends Thread {
		@Override
		public void run() {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(
					"https://im.gateway-host.example/gateway/getChatList.action");// 服务器
			// 请求参数
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("fromAccountNo", mAccountNo));
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(
						params, "utf-8");
				// 把请求体给添加到
				httpPost.setEntity(formEntiry);
				HttpResponse response = httpClient.execute(httpPost);

				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();

				BufferedReader br = new BufferedReader(
						new InputStreamReader(is));
				String chatListJson = br.readLine();
				httpPost.abort();

				Log.e("收到chatvoList", chatListJson);

				Gson gson = new Gson();
				// The first response line is parsed whole by Gson. A null result or a non-ACK code
				// writes nothing.
				ChatList chatList = gson.fromJson(chatListJson, ChatList.class);
				if (chatList != null && chatList.getErrorCode() != null
						&& chatList.getErrorCode().equals("ACK")) {
					ArrayList<ChatVO> list = chatList.getChats();
					// An empty list leaves this account's existing rows untouched.
					if (list.size() > 0) {
						String sqlCreate = SqlBuilder
								.getCreatTableSQL(ChatVO.class);
						// Single quotes are doubled so that the account stays a literal. For
						// example, a'b becomes patientAccountNo='a''b'.
						String sqlDelete = SqlBuilder.buildDeleteSql(
								ChatVO.class, "patientAccountNo='"
										+ String.valueOf(mAccountNo).replace("'", "''") + "'");
						Long start = System.currentTimeMillis();
						Log.e("ChatVOList插入数据库开始时间",
								(start + "毫秒"));
						handler.sendEmptyMessage(2);
						try {
							// The create, delete and inserts share one transaction, so either all
							// rows are replaced or the old rows remain.
							db.beginTransaction();
							db.execSQL(sqlCreate);
							db.execSQL(sqlDelete);
							// The list is reused and cleared for each row. Its value order, taken
							// from getSaveKeyValueListByEntity, must match the placeholders in
							// buildInsertSql.
							LinkedList<Object> bindArgs = new LinkedList<Object>();
							for (ChatVO chatVO : list) {
								String sqlInsert = SqlBuilder.buildInsertSql(chatVO)
										.getSql();
								List<KeyValue> kvList = SqlBuilder
										.getSaveKeyValueListByEntity(chatVO);
								bindArgs.clear();
								for (KeyValue value : kvList) {
									bindArgs.add(value.getValue());
								}
								db.execSQL(sqlInsert, bindArgs.toArray());
							}
							// This is reached only when every statement succeeded.
							db.setTransactionSuccessful();
						} catch (Exception e) {
							// With no success mark, endTransaction in finally rolls the whole
							// batch back. The flag and message are set before the return, which
							// runs after finally.
							e.printStackTrace();
							isChatVODone = true;
							handler.sendEmptyMessage(1);
							return;
						} finally {
							// The finally block runs on both paths and logs the elapsed time in
							// milliseconds.
							db.endTransaction();
							Long elapsed = System.currentTimeMillis() - start;
							Log.e("chatVOList插入数据库耗时", elapsed
									+ "毫秒");
						}
					}
				}
				isChatVODone = true;
				handler.sendEmptyMessage(1);
			} catch (Exception e) {
				e.printStackTrace();
				isChatVODone = true;
				handler.sendEmptyMessage(1);
			}
			super.run();
		}
	}
}
