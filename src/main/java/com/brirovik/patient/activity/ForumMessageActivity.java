/*
 * Lists forum push messages for the logged-in account and opens the related topic when a row is
 * tapped. GetMessagesThread posts the account number to the server off the main thread, parses the
 * reply into PushMessage objects and hands the whole list to handler, which replaces the contents
 * of messageList on the main thread. Tapping an unread row marks it read locally at once and
 * reports it to the server in a ReadMessageThread. It then builds a Topic that carries only
 * topicId and opens ForumDetailActivity. messageList is shared by the adapter, the click listener
 * and handler, and is changed only on the main thread.
 */
package com.brirovik.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brirovik.model.Topic;
import com.brirovik.patient.activity.base.BaseListViewAdapter;
import com.brirovik.patient.activity.base.MyCallBack;
import com.brirovik.patient.activity.base.ViewHolder2;
import com.brirovik.patient.config.Config;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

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

/**
 * 社区消息列表：点击打开对应话题
 */
public class ForumMessageActivity extends BaseActivity {

	@ViewInject(id = R.id.listview)
	private ListView mListView;
	@ViewInject(id = R.id.toback, click = "click")
	private ImageView backIV;

	/**
	 * The same list object the adapter wraps; it is cleared and refilled in place, never replaced,
	 * so the adapter always sees the current rows.
	 */
	private List<PushMessage> messageList;
	private BaseListViewAdapter<PushMessage> mAdapter;
	/**
	 * Read from the "data" preferences; it is an empty string if no account was stored, and it is
	 * sent to the server as is.
	 */
	private String accountNo;

	/** 推送消息 */
	private static class PushMessage {
		String id;
		String topicId;
		String title;
		String content;
		String createTime;
		String readStatus;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forum_message_list);
		accountNo = getSharedPreferences("data", Context.MODE_PRIVATE).getString("loginname", "");
		messageList = new ArrayList<PushMessage>();
		mAdapter = new BaseListViewAdapter<PushMessage>(messageList, R.layout.adapter_forum_message,
				new MyCallBack<PushMessage>() {
					@Override
					public void refresh(ViewHolder2 holder, int position) {
						PushMessage message = messageList.get(position);
						((TextView) holder.getView(R.id.title_tv)).setText(message.title);
						((TextView) holder.getView(R.id.topic_tv)).setText(message.content);
						((TextView) holder.getView(R.id.time_tv)).setText(message.createTime);
						// The unread mark is made INVISIBLE rather than GONE, so the row layout
						// keeps the same size in both states.
						holder.getView(R.id.read_icon).setVisibility(isRead(message) ? View.INVISIBLE : View.VISIBLE);
					}
				});
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PushMessage message = messageList.get(position);
				if (!isRead(message)) {
					// Marked read locally before the network call so the mark disappears at once;
					// if the server call fails, the failure is only printed and the row still
					// shows as read.
					message.readStatus = "Y";
					mAdapter.notifyDataSetChanged();
					new ReadMessageThread(message.id).start();
				}
				// Topic is built by passing a JSON object with only topicId through Gson, so every
				// other Topic field keeps its Gson default and ForumDetailActivity receives just
				// the id.
				JSONObject topic = new JSONObject();
				try {
					topic.put("topicId", message.topicId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Intent intent = new Intent(ForumMessageActivity.this, ForumDetailActivity.class);
				intent.putExtra("topic", new Gson().fromJson(topic.toString(), Topic.class));
				startActivity(intent);
			}
		});
		new GetMessagesThread().start();
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		}
	}

	/**
	 * Either "Y" or "1" counts as read; any other value, including null, counts as unread.
	 */
	private static boolean isRead(PushMessage message) {
		return "Y".equals(message.readStatus) || "1".equals(message.readStatus);
	}

	/**
	 * Sends params as a UTF-8 form POST and returns only the first line of the body, or null if
	 * the body is empty, so the whole JSON reply is expected on one line; exceptions go to the
	 * caller.
	 */
	private static String post(String url, List<NameValuePair> params) throws Exception {
		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
		HttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResponse = httpClient.execute(httpPost);
		HttpEntity httpEntity = httpResponse.getEntity();
		InputStream is = httpEntity.getContent();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		return br.readLine();
	}

	private class GetMessagesThread extends Thread {
		@Override
		public void run() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("fromAccountNo", accountNo));
			List<PushMessage> tempList = new ArrayList<PushMessage>();
			try {
				String line = post(Config.GET_PUSH_MESSAGE_URL, params);
				if (line != null) {
					Log.e("收到社区消息列表", line);
					JSONObject object = new JSONObject(line);
					// Only errorCode ACK is taken as success; any other value leaves tempList
					// empty.
					if ("ACK".equals(object.optString("errorCode"))) {
						JSONArray jsonArray = object.getJSONArray("messages");
						Gson gson = new Gson();
						for (int i = 0; i < jsonArray.length(); i++) {
							tempList.add(gson.fromJson(jsonArray.getString(i), PushMessage.class));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Sent after the try block, so even after an error or a non-ACK reply the list is
			// replaced with an empty one rather than keeping old rows.
			handler.sendMessage(handler.obtainMessage(1, tempList));
		}
	}

	private class ReadMessageThread extends Thread {
		private String id;

		ReadMessageThread(String id) {
			this.id = id;
		}

		@Override
		public void run() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("id", id));
			params.add(new BasicNameValuePair("fromAccountNo", accountNo));
			try {
				// Appending an empty string turns a null reply into the text null, so the log call
				// never gets a null message.
				Log.e("读取社区消息", post(Config.READ_PUSH_MESSAGE_URL, params) + "");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs on the thread that created the activity; message 1 carries the freshly parsed list as
	 * obj.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				messageList.clear();
				messageList.addAll((List<PushMessage>) msg.obj);
				mAdapter.notifyDataSetChanged();
				break;
			}
		};
	};
}
