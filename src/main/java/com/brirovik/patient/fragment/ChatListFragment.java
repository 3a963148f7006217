/*
 * Shows the patient's chat conversations from EMChatManager, listing only those whose peer account
 * has a ChatVO entry in chatVOMap, newest first. Conversations without a ChatVO are held back
 * while updateChatVOThread posts the login account to the server. That thread merges the returned
 * ChatVOs into the map and afinal.db, then messages the handler, which deletes SDK conversations
 * still unknown, rebuilds the list and updates the unread badge. onResume registers a new-message
 * receiver that repeats this rebuild, and onPause unregisters it. A name search swaps in a
 * filtered adapter, and the row's right action deletes a conversation.
 */
package com.brirovik.patient.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EasemobUtil;
import com.easemob.chat.LoadingActivity;
import com.google.gson.Gson;
import com.brirovik.model.ChatList;
import com.brirovik.model.ChatRecord;
import com.brirovik.model.ChatVO;
import com.brirovik.model.Result;
import com.brirovik.patient.activity.IndexActivity;
import com.brirovik.patient.activity.R;
import com.brirovik.patient.adapter.SwipeAdapter;
import com.brirovik.patient.application.MyApplication;
import com.brirovik.patient.listener.FinalDbUpdateListener;
import com.brirovik.util.NetworkUtil;
import com.brirovik.util.UtilDate;
import com.brirovik.view.SwipeListView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ChatListFragment extends Fragment implements AbsListView.OnScrollListener {
	private Context context;
	@ViewInject(id = R.id.open_city_lv)
	private SwipeListView recordslist;
	/**
	 * The afinal injection routes taps on this layout to click(View) by method name.
	 */
	@ViewInject(click = "click", id = R.id.doctorlist_ll_select_name)
	private LinearLayout llSelectByName;
	@ViewInject(id = R.id.doctorlist_et_select_name)
	private EditText etSelectByName;
	@ViewInject(id = R.id.doctorlist_tv_select_name)
	private TextView tvSelectByName;
	@ViewInject(id = R.id.ll_network_unavailable_tip)
	private RelativeLayout networkRL;
	
	/**
	 * Shared with updateChatVOThread, which rewrites this patient's ChatVO rows after a fetch.
	 */
	private FinalDb finalDb;
	private SwipeAdapter chatListAdapter;
	/**
	 * Keyed by doctor account number; a conversation is shown only if its user name is a key here.
	 * The SwipeAdapter holds this same map, so entries added by the background thread appear after
	 * notifyDataSetChanged.
	 */
	private HashMap<String, ChatVO> chatVOMap;
	private String newFriend;
	private boolean isRegister;
	/**
	 * Login name read from the "data" preferences in onCreate; it is the patient key for DB
	 * queries, server requests and incoming-message filtering.
	 */
	private String fromAccountNo = "";
	/**
	 * The same list instance is handed to chatListAdapter, so it is always cleared and refilled in
	 * place rather than replaced.
	 */
	private List<EMConversation> conversationList = new ArrayList<EMConversation>();
	private MyApplication app;
	/**
	 * Search results, rebuilt on each text change and shown through their own SwipeAdapter.
	 */
	private List<EMConversation> tempConversationList=new ArrayList<EMConversation>();
	private HashMap<String, ChatVO> tempChatVOMap=new HashMap<String, ChatVO>();
	
	/** 是否在刷新的标识 */
	private boolean isRefreshing=false;

	FinalHttp finalHttp;
	private HttpClient httpClient;

	private SharedPreferences sharedata;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		finalDb = FinalDb.create(MyApplication.getInstance(),
				"afinal.db", true, 2,
				new FinalDbUpdateListener());
		sharedata = context.getSharedPreferences("data",context.MODE_PRIVATE);
		isRegister = sharedata.getBoolean("isRegister", false);
		fromAccountNo = sharedata.getString("loginname", "");

		List<ChatVO> list;
		// Seeds chatVOMap from this patient's stored ChatVO rows; if the query throws, the map
		// starts empty and every conversation is held back until the server fetch returns.
		try {
			list = finalDb.findAllByWhere(ChatVO.class, "patientAccountNo='"
					+ fromAccountNo + "'");
		} catch (Exception e) {
			e.printStackTrace();
			list = new ArrayList<ChatVO>();
		}
		chatVOMap = new HashMap<String, ChatVO>();
		if (list.size() > 0) {
			for (ChatVO c : list) {
				chatVOMap.put(c.getDoctorAccountNo(), c);
			}
		}

		finalHttp = new FinalHttp();
		finalHttp.configTimeout(15000);
		finalHttp.configRequestExecutionRetryCount(10);
		app = (MyApplication) getActivity().getApplication();
		app.setNotificationOn();// 允许notification
	}

	private void init() {
		// A new receiver is registered on every onResume; onPause unregisters and nulls it, so the
		// two calls must stay paired. Priority 3 places it among other receivers of the same SDK
		// broadcast action.
		receiver = new NewMessageBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance()
				.getNewMessageBroadcastAction());
		intentFilter.setPriority(3);
		context.registerReceiver(receiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View viewRoot = inflater.inflate(R.layout.fragment_chatlist, container,
				false);
		// Must run before networkRL or initView are touched, because it fills every @ViewInject
		// field from viewRoot.
		FinalActivity.initInjectedView(this, viewRoot);
		if (!NetworkUtil.isNetworkAvail(context)) {
			networkRL.setVisibility(View.VISIBLE);
		} else {
			networkRL.setVisibility(View.GONE);
		}
		initView();
		return viewRoot;
	}

	@Override
	public void onResume() {
		init();
		if (!isRefreshing) {
			refresh();
		}
		
		// "reload" defaults to true, so on the first resume the flag is stored as false,
		// LoadingActivity is opened with the login name and the host activity finishes; later
		// resumes skip this until something stores true again.
		boolean reload=sharedata.getBoolean("reload", true);
		if (reload&&fromAccountNo != null) {
			sharedata.edit().putBoolean("reload", false).commit();
			Intent intent=new Intent();
			intent.setClass(context, LoadingActivity.class);
			intent.putExtra("USERID", fromAccountNo);
			startActivity(intent);
			getActivity().finish();
		}
		
		
		super.onResume();
	}
	
	public void click(View v){
		
		switch (v.getId()) {
		case R.id.doctorlist_ll_select_name:
			// Swaps the label for the input field and forces focus so the delayed keyboard
			// attaches to it.
			tvSelectByName.setVisibility(View.GONE);
			etSelectByName.setVisibility(View.VISIBLE);
			etSelectByName.setFocusable(true);
			etSelectByName.setFocusableInTouchMode(true);
			etSelectByName.requestFocus();
			openKeyboard(new Handler(), 500);
			etSelectByName.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					// A change reported with start, before and count all 0 only logs. Any other
					// change first restores the full adapter, so clearing the text shows every
					// conversation again.
					if (start == 0 && before == 0 && count == 0) {
						Log.e("输入值", "输入值为空");
					} else {
						String keyword = s.toString();
						tempChatVOMap.clear();
						tempConversationList.clear();
						recordslist.setAdapter(chatListAdapter);
						if (!TextUtils.isEmpty(keyword)) {
							for (EMConversation c : conversationList) {
								Log.e("user", c.getUserName());
								
								// Plain substring match on the conversation user name, which is
								// the peer account number; for example, keyword "12" matches
								// "A123".
								if (c.getUserName().contains(keyword)) {
									if (!tempConversationList.contains(c)) {
										tempConversationList.add(c);
										tempChatVOMap.put(c.getUserName(), chatVOMap.get(c.getUserName()));
									}
								}
							}
							final SwipeAdapter adapter = new SwipeAdapter(context, handler,tempConversationList, tempChatVOMap);
							adapter.setOnRightItemClickListener(new SwipeAdapter.onRightItemClickListener() {
								@Override
								public void onRightItemClick(View v, int position) {
									// Deleting from the results removes the conversation from the
									// SDK, the full list and the result list by object, so the
									// full adapter stays consistent once the search is cleared.
									EMConversation tobeDeleteCons = tempConversationList.get(position);
									EMChatManager.getInstance().deleteConversation(tobeDeleteCons.getUserName(), tobeDeleteCons.isGroup());
									recordslist.deleteItem((View) v.getParent());
									conversationList.remove(tobeDeleteCons);
									tempConversationList.remove(tobeDeleteCons);
									adapter.notifyDataSetChanged();
									IndexActivity act = (IndexActivity) getActivity();
									act.updateUnread();
								}
							});
							recordslist.setAdapter(adapter);
						}
					}

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
			etSelectByName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Losing focus hides the input and shows the label again; the filtered adapter
					// stays until the text changes.
					if (!hasFocus) {
						tvSelectByName.setVisibility(View.VISIBLE);
						etSelectByName.setVisibility(View.GONE);
					}
				}
			});
			break;

		default:
			break;
		}
	}
	
	/** 
	   * 延时动态显示软键盘 
	   */  
	 private void openKeyboard(Handler mHandler, int delayMillis) {   
	 	// Runs the toggle on the given handler after delayMillis; click passes 500 ms, after the
	 	// field has requested focus.
	 	mHandler.postDelayed(new Runnable() {   
	 		public void run() {   
	 			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);   
	 			imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);   
	 		}   
	 	}, delayMillis);   
	  } 

	public void refresh(){
		// When IndexActivity reports a conflict, the list is left unchanged and isRefreshing is
		// not set. The context is cast to IndexActivity, so the fragment must be hosted by it.
		if (((IndexActivity) context).isConflict) {
			// 如果被你挤下线了
			return;
		}else {
			// Stays true until handler message 5, the hasNew path of updateChatVOThread or a fetch
			// exception clears it; onResume and message 2 skip refresh meanwhile.
			isRefreshing=true;
		
			conversationList.clear();
			conversationList.addAll(loadConversationsWithRecentChat());
			List<EMConversation> templist = new ArrayList<EMConversation>();
			
			if (conversationList.size() > 0) {
				for (EMConversation c : conversationList) {
					// The conversation under this literal account name is moved. Its messages are
					// copied, the SDK conversation is deleted, and each message sent from or to
					// that name is re-addressed to the second literal, imported again and passed
					// to EasemobUtil.addMessage. It also goes into templist, so it leaves the
					// displayed list and a server fetch starts.
					if (c.getUserName().equals("BriroVikTeam")) {
						Log.e("发现仁心团队", c.getAllMessages().toString());
						templist.add(c);
						// The copy is taken before deleteConversation so the messages survive the
						// deletion.
						List<EMMessage> msgList=new ArrayList<EMMessage>(c.getAllMessages());
						
						EasemobUtil util = new EasemobUtil();
						EMChatManager.getInstance().deleteConversation("BriroVikTeam");
						for (EMMessage m : msgList) {
							if (m.getFrom().equals("BriroVikTeam")) {
								m.setFrom("renxinteam");
								EMChatManager.getInstance().importMessage(m, false);
								util.addMessage(m);
							}else if (m.getTo().equals("BriroVikTeam")) {
								m.setTo("renxinteam");
								EMChatManager.getInstance().importMessage(m, false);
								util.addMessage(m);
							}
						}
						
						
					}else if (!chatVOMap.containsKey(c.getUserName())) {
						templist.add(c);
					}
				}
				// Any held-back conversation starts one background fetch. Those conversations are
				// removed now and come back on a later rebuild once their ChatVO arrives. With
				// nothing held back, refreshing ends here.
				if (templist.size() > 0) {
					
					updateChatVOThread uvt = new updateChatVOThread();
					uvt.start();
					conversationList.removeAll(templist);
				}else {
					isRefreshing=false;
				}
			}else {
				isRefreshing=false;
			}
			// chatListAdapter is null until initView has run, so a refresh before that only fills
			// the list.
			if (chatListAdapter != null) {
			
				synchronized (conversationList) {
					chatListAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	
	public void showError() {
		if (networkRL != null) {
			networkRL.setVisibility(View.VISIBLE);
		}
	}

	public void hideError() {
		if (networkRL != null) {
			networkRL.setVisibility(View.GONE);
		}
	}

	/**
	 * Same filtering as refresh, without the account rename and without touching isRefreshing. It
	 * then builds the main adapter over the shared conversationList and chatVOMap and wires
	 * delete, scroll and item-click listeners; any exception is only printed.
	 */
	private void initView() {
		try {
			conversationList.clear();
			
			conversationList.addAll(loadConversationsWithRecentChat());
			Log.e("conversationList", conversationList.size()+"");
			List<EMConversation> templist = new ArrayList<EMConversation>();
			
			if (conversationList.size() > 0) {
				for (EMConversation c : conversationList) {
					if (!chatVOMap.containsKey(c.getUserName())) {
						templist.add(c);
					}
				}
				if (templist.size() > 0) {
					updateChatVOThread uvt = new updateChatVOThread();
					uvt.start();
					conversationList.removeAll(templist);
				}
			}
			
			synchronized (conversationList) {
				
				
				chatListAdapter = new SwipeAdapter(context, handler,conversationList, chatVOMap);
				recordslist.setAdapter(chatListAdapter);
				
				chatListAdapter.setOnRightItemClickListener(
						new SwipeAdapter.onRightItemClickListener() {
							@Override
							public void onRightItemClick(View v, int position) {
								EMConversation tobeDeleteCons = conversationList
										.get(position);
								EMChatManager.getInstance().deleteConversation(
										tobeDeleteCons.getUserName(),
										tobeDeleteCons.isGroup());
								recordslist.deleteItem((View) v.getParent());
								// Removal is by position here, unlike the search path, because
								// this adapter is backed by conversationList itself.
								conversationList.remove(position);
								chatListAdapter.notifyDataSetChanged();
								IndexActivity act = (IndexActivity) getActivity();
								act.updateUnread();
							}
						});
				recordslist.setOnScrollListener(this);
				recordslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The adapter item is an EMConversation; its user name is passed on as the
						// peer account.
						EMConversation c = (EMConversation) parent
								.getItemAtPosition(position);
						goToChat(c.getUserName());
					}
				});
			
			}
			
			
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onPause() {
		// The null check and reset let onPause run when no receiver is registered and prevent a
		// second unregister.
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private LayoutInflater inflater;

	/**
	 * Reads every SDK conversation, keeps only those with at least one message and sorts them; for
	 * example, conversations with 0, 3 and 1 messages yield a list of two.
	 */
	private List<EMConversation> loadConversationsWithRecentChat() {
		Hashtable<String, EMConversation> conversations = EMChatManager.getInstance()
				.getAllConversations();
		List<EMConversation> list = new ArrayList<EMConversation>();
		for (EMConversation conversation : conversations.values()) {
			if (conversation.getAllMessages().size() != 0){
				list.add(conversation);
			}
		}
		sortConversationByLastChatTime(list);
		return list;
	}

	private void sortConversationByLastChatTime(List<EMConversation> conversationList) {
		// Sorts by last message time, descending: last messages at 100 and 200 give compare = 1,
		// so the 200 conversation comes first. A conversation without a last message sorts after
		// the other.
		Collections.sort(conversationList, new Comparator<EMConversation>() {
			@Override
			public int compare(final EMConversation con1, final EMConversation con2) {

				EMMessage con2LastMessage = con2.getLastMessage();
				EMMessage con1LastMessage = con1.getLastMessage();
				if (con2LastMessage == null) {
					return -1;
				}
				if (con1LastMessage == null) {
					return 1;
				}
				if (con2LastMessage.getMsgTime() == con1LastMessage.getMsgTime()) {
					return 0;
				} else if (con2LastMessage.getMsgTime() > con1LastMessage.getMsgTime()) {
					return 1;
				} else {
					return -1;
				}
			}
		});
	}
	

	/**
	 * Saves one ChatRecord unless a row with the same chatRecordId exists. It returns the new
	 * record, or null when the row exists or anything throws. This variant opens FinalDb with the
	 * context alone rather than the versioned setup used in onCreate.
	 */
	private ChatRecord saveChatToLocal(String fromAccountNo,
			String toAccountNo, String content, String contentType,
			String chatId, int comFlag, String read, String chatRecordId,
			String dateStr, String timeStr) {
		try {
			FinalDb finalDb = FinalDb.create(context);
			List<ChatRecord> records = finalDb.findAllByWhere(ChatRecord.class,
					"chatRecordId='" + chatRecordId + "'");
			if (records == null || records.size() == 0) {
				ChatRecord record = new ChatRecord();
				// 把record 保存到本地
				record.setFromAccountNo(fromAccountNo);
				record.setToAccountNo(toAccountNo);
				record.setContent(content);
				record.setContentType(contentType);
				record.setChatId(chatId);
				// For any type other than "text", the content is also stored as the file name.
				if (!contentType.equals("text")) {
					record.setFileName(content);// content为文件路径
				}
				Date current = null;

				// Date and time are joined with one space and parsed with SOMEDATEANDTIME_EN; an
				// empty or null date, or a parse failure, falls back to the current time.
				if (dateStr != null && !dateStr.equals("")) {
					dateStr += " " + timeStr;
					try {
						current = UtilDate.stringToDate( dateStr, UtilDate.SOMEDATEANDTIME_EN);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (current == null) {
					current = new Date();
				}

				record.setDate(UtilDate.formateDateToString(current,
						UtilDate.DATE_EN));
				record.setTime(UtilDate.formateDateToString(current,
						UtilDate.TIME_EN));
				// The same instant is stored three ways: date text, time text and its long value
				// as a string.
				record.setDateint(UtilDate.getDateLong(current) + "");
				record.setComFlag(comFlag);
				record.setRead(read);
				if (chatRecordId != null) {
					record.setChatRecordId(chatRecordId);
				}
				finalDb.saveBindId(record);
				return record;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Opens the chat screen through an implicit intent with this action, passing the peer account
	 * as "userId".
	 */
	private void goToChat(String accountNo) {
		Intent intent = new Intent();
		intent.putExtra("userId", accountNo);
		intent.setAction("com.brirovik.patient.activity.chat");
		startActivity(intent);
	}

	private NewMessageBroadcastReceiver receiver;
	
	/** 处理环信的消息广播 */
	private class NewMessageBroadcastReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// message id从intent传过来
			String from = intent.getStringExtra("from");
			String msgid = intent.getStringExtra("msgid");
			// The message is looked up by the id carried in the broadcast. Only single chats
			// addressed to the login account rebuild the list, with the same held-back filtering
			// as refresh.
			EMMessage message = EMChatManager.getInstance().getMessage(msgid);
			Log.e("chatListFragment收到消息", message.getBody().toString());
			if (message.getChatType() == EMMessage.ChatType.Chat) {
				if (message.getTo().equals(fromAccountNo)) {
					conversationList.clear();
					
					conversationList.addAll(loadConversationsWithRecentChat());
					List<EMConversation> templist = new ArrayList<EMConversation>();
					
					if (conversationList.size() > 0) {
						for (EMConversation c : conversationList) {
							if (!chatVOMap.containsKey(c.getUserName())) {
								templist.add(c);
							}
						}
						if (templist.size() > 0) {
							
							updateChatVOThread uvt = new updateChatVOThread();
							uvt.start();
							conversationList.removeAll(templist);
						}
					}
					// The rebuilt list reaches the screen through the existing adapter, which
					// initView must already have created.
					synchronized (conversationList) {
						
						chatListAdapter.notifyDataSetChanged();
					}
				
				}
			}
		}
	}
	
	/**
	 * Fetches this patient's ChatVO list off the main thread and reports back only through handler
	 * messages 2 and 5, plus the isRefreshing flag.
	 */
	private class updateChatVOThread extends Thread{
		@Override
		public void run() {
			EMChatManager.getInstance().getAllConversations();
			HttpPost httpPost = new HttpPost(
					"https://im.clinic-chat.example/gateway/getChatList.action");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("fromAccountNo", fromAccountNo));
			Log.e("fromAccountNo", fromAccountNo);

			UrlEncodedFormEntity formEntiry;
			try {
				formEntiry = new UrlEncodedFormEntity(params);
				httpPost.setEntity(formEntiry);
				httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();

				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				// Only the first line of the response body is read, so the JSON must arrive on one
				// line.
				String json = br.readLine();
				Log.e("chatlistFragment收到chatVO", json);

				Gson gson = new Gson();
				ChatList chatList = gson.fromJson(json, ChatList.class);
				boolean hasNew = false;
				// Only an "ACK" errorCode is accepted. ChatVOs for another patient or without a
				// doctor account are skipped, and existing map entries are never replaced; for
				// example, three returned entries of which one is new set hasNew.
				if (chatList != null) {
					if (chatList.getErrorCode() != null
							&& chatList.getErrorCode().equals(
									"ACK")) // 无错
					{
						ArrayList<ChatVO> chatVOList = chatList.getChats();
						if (chatVOList != null && chatVOList.size() > 0) {
							for (ChatVO c : chatVOList) {
								if (c.getPatientAccountNo() != null
										&& c.getPatientAccountNo().equals(
												fromAccountNo)) {
									if (c.getDoctorAccountNo() != null 
											&& !chatVOMap.containsKey(c.getDoctorAccountNo())) {
										chatVOMap.put(c.getDoctorAccountNo(), c);
										hasNew = true;
									}
								}
							}
						}
						// isRefreshing is cleared before message 2 so the handler's refresh
						// actually runs. The table then holds exactly the server's returned list
						// for this patient, replacing older rows.
						if (hasNew) {
							isRefreshing=false;
							handler.sendEmptyMessage(2);
							
							finalDb.deleteByWhere(ChatVO.class, "patientAccountNo='"
									+ fromAccountNo + "'");
							for (ChatVO c : chatVOList) {
								finalDb.save(c);
							}
						}
						
						
					}
				}
				// With nothing new, including a non-ACK reply or a null parse, message 5 ends the
				// refresh. An exception sends neither message and only clears the flag.
				if (!hasNew) {
					handler.sendEmptyMessage(5);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				isRefreshing=false;
				
			}

			super.run();
		
		}
	}
	
	
	/**
	 * Created with the fragment, so messages from updateChatVOThread are handled on the looper of
	 * the thread that constructed it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (newFriend != null) {
					newFriend.equals("Y");
				}
				break;
			case 2:
				// 得到所有环信会话对象key与已存在的chatVOMap中作对比，如果chatVOMap没有，就清空。
				Hashtable<String, EMConversation> conversations= EMChatManager.getInstance().getAllConversations();
				List<String> accounts=new ArrayList<String>();
				for (String accountNo : conversations.keySet()) {
					if (!chatVOMap.containsKey(accountNo)) {
						accounts.add(accountNo);
					}
				}
				if (accounts.size() > 0) {
					for (String account : accounts) {
						EMChatManager.getInstance().deleteConversation(account);
					}
				}
				if (!isRefreshing) {
					refresh();
				}
				handler.sendEmptyMessage(5);
				
				
				break;
			case 3:
				// Redraws the main list from its shared backing collections.
				chatListAdapter.notifyDataSetChanged();
				break;
			case 5:
				/**刷新底部未读数值*/
				IndexActivity act = (IndexActivity) getActivity();
				if (act != null) {
					act.updateUnread();
				}
				isRefreshing = false;
				break;
				
			default:
				break;
			}
		}
	};

	/**
	 * Orders ChatVOs by lastTime string, descending by String.compareTo, so "b" comes before "a";
	 * a null lastTime sorts after the other.
	 */
	private class ContentComparator implements Comparator<ChatVO> {

		@Override
		public int compare(ChatVO arg0, ChatVO arg1) {
			if (arg0.getLastTime() == null)
				return 1;
			if (arg1.getLastTime() == null)
				return -1;
			String date1 = arg1.getLastTime();
			String date0 = arg0.getLastTime();

			return date1.compareTo(date0);
		}
	}

	/**
	 * 将聊天记录存储到本地数据库
	 */
	private ChatRecord saveChatToLocal(String fromAccountNo,
			String fromUserNickName, String toAccountNo, String content,
			String contentType, String chatId, int comFlag, String read,
			String chatRecordId, String dateStr, String timeStr) {
		try {
			// Opens afinal.db with version 2 and FinalDbUpdateListener, as onCreate does, and also
			// stores fromUserNickName as the sender name. Otherwise it follows the other
			// saveChatToLocal: skip an existing chatRecordId and fall back to the current time.
			FinalDb finalDb = FinalDb.create(MyApplication.getInstance(),
					"afinal.db", true, 2,
					new FinalDbUpdateListener());
			List<ChatRecord> records = finalDb.findAllByWhere(ChatRecord.class,
					"chatRecordId='" + chatRecordId + "'");
			if (records == null || records.size() == 0) {
				ChatRecord record = new ChatRecord();
				// 把record 保存到本地
				record.setFromAccountNo(fromAccountNo);
				record.setToAccountNo(toAccountNo);
				record.setContent(content);
				record.setContentType(contentType);
				record.setChatId(chatId);
				record.setFromUserName(fromUserNickName);
				if (!contentType.equals("text")) {
					record.setFileName(content);// content为文件路径
				}
				Date current = null;

				if (dateStr != null && !dateStr.equals("")) {
					dateStr += " " + timeStr;
					try {
						current = UtilDate.stringToDate(dateStr,
								UtilDate.SOMEDATEANDTIME_EN);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (current == null) {
					current = new Date();
				}

				record.setDate(UtilDate.formateDateToString(current,
						UtilDate.DATE_EN));
				record.setTime(UtilDate.formateDateToString(current,
						UtilDate.TIME_EN));
				record.setDateint(UtilDate.getDateLong(current) + "");
				record.setComFlag(comFlag);
				record.setRead(read);
				if (chatRecordId != null) {
					record.setChatRecordId(chatRecordId);
				}
				finalDb.saveBindId(record);
				return record;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Opens the chat screen with the ChatVO and notification extras. The login account goes in
	 * "toAccountNoNotify", the doctor account in "fromAccountNoNotify", chatId as a string, and
	 * the title is doctor name, department name and a fixed suffix.
	 */
	private void goToChat(ChatVO chatvo) {
		Intent intent = new Intent();
		intent.putExtra("chat", chatvo);
		intent.putExtra("chatId", chatvo.getChatId() + "");
		Log.e("chatListFragment传递chatId", chatvo.getChatId() + "");
		intent.putExtra("toAccountNoNotify", fromAccountNo);
		Log.e("chatListFragment传递toAccountNoNotify", fromAccountNo);
		intent.putExtra("fromAccountNoNotify", chatvo.getDoctorAccountNo());
		Log.e("chatListFragment传递fromAccountNoNotify",
				chatvo.getDoctorAccountNo());
		String title = chatvo.getDoctorName() + chatvo.getDepartmentName()
				+ "诊所";
		intent.putExtra("title", title);
		Log.e("chatListFragment传递title", title);
		intent.setAction("com.brirovik.patient.activity.chat");
		startActivity(intent);
	}

	private class ChatterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private class DeleteChatThread extends Thread {
		private String chatId;

		public DeleteChatThread(String chatId) {
			this.chatId = chatId;
		}

		@Override
		public void run() {
			// Posts chatId and the login account as a UTF-8 form; the first response line is
			// logged and parsed into Result.
			HttpPost httpPost = new HttpPost(
					"https://im.clinic-chat.example/gateway/deleteChat.action");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("chatId", chatId));
			params.add(new BasicNameValuePair("fromAccountNo", fromAccountNo));
			Log.e("chatId", chatId);
			Log.e("fromAccountNo", fromAccountNo);
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));

				httpClient = new DefaultHttpClient();

				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();

				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String json = br.readLine();
				Log.e("收到删除chat返回值", json);

				Gson gson = new Gson();

				Result result = gson.fromJson(json, Result.class);
				if (result != null && result.getErrorCode() != null) {
					if ("ACK".equals(result.getErrorCode())) // 无错
					{

					}
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			super.run();
		}
	}

	private void getData(Context context, String fromAccountNo) {
	}

	private void getUnReadGroupChatRecord() {
	}

}
