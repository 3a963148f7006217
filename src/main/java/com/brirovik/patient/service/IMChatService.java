/*
 * Runs as a background Android service that keeps an XMPP login alive and moves one-to-one and
 * group chat messages between the XMPP connection, a local FinalDb database, an HTTP gateway and
 * the app's screens, which it reaches through broadcasts. onCreate schedules AutoLoginTask to log
 * in after 3000 ms and CheckConnectedTask to broadcast a connecting state every 3000 ms while a
 * login is under way. initChatListnerer, called from elsewhere, attaches the one-to-one chat
 * listener and then reBuildMUC joins every hosted room named in the saved group list. Incoming
 * bodies are pipe-separated fields that are parsed, deduplicated by chatRecordId in
 * saveChatToLocal, rebroadcast and sometimes shown as notifications. Three receivers handle
 * network loss, group switching and outgoing group messages, and they share mucList, mActiveMUC,
 * roomList and the account fields read from the "data" preferences, while Handler codes 1, 10, 20
 * and 30 bring background results back to the thread that owns the handler.
 */
package com.brirovik.patient.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.StrictMode;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.Gson;
import com.brirovik.model.ChatList;
import com.brirovik.model.ChatRecord;
import com.brirovik.model.ChatVO;
import com.brirovik.patient.activity.ChatActivity;
import com.brirovik.patient.activity.R;
import com.brirovik.patient.application.MyApplication;
import com.brirovik.util.ChatConnection;
import com.brirovik.util.NetworkUtil;
import com.brirovik.util.UtilDate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;

/**
 * Also acts as FinalDb.DbUpdateListener, so opening "afinal.db" at version 2 in saveChatToLocal
 * routes any schema upgrade through onUpgrade at the end of this class.
 */
public class IMChatService extends Service implements FinalDb.DbUpdateListener {
    private NotificationManager notificationManager;
    ChatManagerListener cmListenter;
    private IntentFilter filter2, filter3;
    private SharedPreferences sharedata;
    /**
     * mAccountNo is re-read from the "loginname" preference before most uses; mGroupList is the
     * "|"-separated list of group names stored under "grouplist" plus the account; groupNamecard
     * is the nickname used when joining rooms.
     */
    private String mAccountNo, mGroupList, groupNamecard;
    /**
     * Cache of rooms hosted on the server, filled by getRoomList and reused by the receivers so
     * they do not fetch the list again for every switch or send.
     */
    private List<HostedRoom> roomList;
    /**
     * Rooms currently joined; entries can be null when a join failed, which is why every loop over
     * it skips null entries and entries without a room.
     */
    private List<MultiUserChat> mucList;
    /**
     * Room that outgoing group messages are sent to; set by the switch and send receivers and
     * cleared by an "exit" switch.
     */
    private MultiUserChat mActiveMUC;
    ChatManager chatManager;
    /**
     * 1 once addChatListener has registered a listener; any other value makes initChatListnerer
     * install it again, and both a network loss and a failing getChatManager put it back to 0.
     */
    private Integer listenerInitFlag;

    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    private Timer autoLoginTimer;
    private Timer checkConnectedTimer;
    private Context context;
    /**
     * Delay in milliseconds before each login attempt and the period of the connection check.
     */
    private int logintime = 3000;

    /**
     * Points at the running service from onCreate until onDestroy, so static callers reach the
     * live instance and its flag.
     */
    private static IMChatService singleton;
    BroadcastReceiver messageReceiver = null;
    BroadcastReceiver groupMessageReceiver = null;
    BroadcastReceiver groupSwitchReceiver = null;

    /**
     * The network receiver uses this to reach setListenerInitFlag; while onCreate has run, it
     * returns that instance.
     */
    public static IMChatService getInstance() {
        if (singleton == null) {
            singleton = new IMChatService();
        }
        return singleton;
    }

    @Override
    public void onCreate() {
        // context and singleton are assigned first because initBroadcastReceiver, called later in
        // this method, registers its receivers through context.
        context = this;
        singleton = this;
        super.onCreate();
        // Starting at 0 makes the first initChatListnerer call install the chat listener.
        listenerInitFlag = 0;
        autoLoginTimer = new Timer();
        // The first login attempt runs on the timer thread 3000 ms after creation; later attempts
        // are scheduled by AutoLoginTask itself or by handler code 20.
        autoLoginTimer.schedule(new AutoLoginTask(), logintime);
        // The receivers call getRoomList, join rooms and send over XMPP inside onReceive, which
        // runs on the main thread, so the thread policy is relaxed to permit network work there.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        mActiveMUC = null;
        mucList = new ArrayList<MultiUserChat>();
        notificationManager = (NotificationManager) MyApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        sharedata = MyApplication.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
        mAccountNo = sharedata.getString("loginname", "");
        // The group list is keyed by account, so each login name reads its own list.
        mGroupList = sharedata.getString("grouplist" + mAccountNo, "");
        groupNamecard = sharedata.getString("mygroupnamecard" + mAccountNo, "");
        // With no saved namecard a random visitor name is built; Math.random() in [0,1) gives 1000
        // + [0,8999), so the cast yields a suffix from 1000 to 9998.
        if (groupNamecard.equals("")) {
            groupNamecard = "游客" + (int) (1000 + Math.random() * 8999);
        }
        initBroadcastReceiver();
        checkConnectedTimer = new Timer();
        // Unlike the login timer, this task starts at once and repeats every 3000 ms for the life
        // of the timer.
        checkConnectedTimer.schedule(new CheckConnectedTask(), 0, logintime);
        Log.e("IMChatService", "onCreate");
    }

    /**
     * Does nothing while the flag is 1; otherwise a new thread fetches the ChatManager, installs
     * the listener and then always rebuilds the group rooms, even when no manager was found.
     */
    public void initChatListnerer() {
        Log.e("initChatListener", "被调用");
        Log.e("==listenerInitFlag==", listenerInitFlag == null ? "" : "" + listenerInitFlag);
        if (listenerInitFlag == null || listenerInitFlag != 1) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Up to four attempts; getChatManager sleeps 1 s only after an exception, so a
                    // connection that is simply null makes all four attempts return at once.
                    chatManager = getChatManager();
                    if (chatManager == null) {
                        chatManager = getChatManager();
                    }
                    if (chatManager == null) {
                        chatManager = getChatManager();
                    }
                    if (chatManager == null) {
                        chatManager = getChatManager();
                    }
                    if (chatManager != null) {
                        addChatListener();
                    } else {
                        Log.e("==IMChatServce==", "chagManager  is null ");
                    }
                    reBuildMUC("Y");
                }
            }).start();
        }
    }

    /**
     * Returns the connection's ChatManager, or null when ChatConnection has no connection; on an
     * exception it waits 1 s to space out the retries in initChatListnerer and resets the flag so
     * the listener will be installed later.
     */
    private ChatManager getChatManager() {
        try {
            if (ChatConnection.getInstance().getConnection() != null) {
                return ChatConnection.getInstance().getConnection().getChatManager();
            }
        } catch (Exception e) {
            Log.e("==IMChatServce==", "chat connection  is null ");
            e.printStackTrace();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            listenerInitFlag = 0;
            return null;
        }
        return null;
    }

    /**
     * Removes every registered ChatManagerListener before adding a new one, so repeated installs
     * leave exactly one listener and each message is stored and announced once.
     */
    private void addChatListener() {
        if (chatManager == null) {
            Log.e("", "===chatManager is null===");
        } else {
            if (chatManager.getChatListeners().size() > 0) {
                for (ChatManagerListener cml : chatManager.getChatListeners()) {
                    chatManager.removeChatListener(cml);
                }
            }
            Log.e("==IMChatServce==", "AddChatListener");
            // The flag is set before the listener is added, so initChatListnerer calls that arrive
            // from here on skip the install.
            listenerInitFlag = 1;
            try {
                ChatManagerListener chatManagerListener = new ChatManagerListener() {
                    @Override
                    public void chatCreated(final Chat chat, boolean able) {
                        // Each chat created on the connection gets its own message listener, which
                        // does all parsing, saving and notifying.
                        chat.addMessageListener(new MessageListener() {
                            @Override
                            public void processMessage(Chat chat, org.jivesoftware.smack.packet.Message message) {
                                // Error stanzas are only logged; their body is never parsed.
                                if (message != null && message.getType().equals(org.jivesoftware.smack.packet.Message.Type.error)) {
                                    Log.e("message error", message.getError().getCode() + "");
                                } else {
                                    // A missing body or the literal text "null" is dropped without
                                    // any broadcast.
                                    if (message == null || message.getBody() == null || message.getBody().equals("null")) {
                                        return;
                                    }
                                    // The body is
                                    // level|contentType|chatId|chatRecordId|fromAccount|fromName|toAccount|sendTime|content;
                                    // with fewer than nine fields the message is dropped, and any
                                    // text after an eighth pipe is not part of content, so
                                    // "L|t|c|7|a|Ann|b|s|x|y" keeps only "x".
                                    final String[] info = message.getBody().split("\\|");
                                    if (info == null || info.length < 9) {
                                        return;
                                    }
                                        /*保存聊天记录到本地*///only level message execute this code
                                    final String messageLevel = info[0];
                                    final String contentType = info[1];
                                    final String chatId = info[2];
                                    final String chatRecordId = info[3];
                                    final String fromAccountNo = info[4];
                                    final String fromUserName = info[5];
                                    final String toAccountNo = info[6];
                                    final String sendTime = info[7];
                                    final String content = info[8];
                                    // Preferences are read again here so the check below uses the
                                    // account that is logged in now, not the one read in onCreate.
                                    sharedata = MyApplication.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
                                    mAccountNo = sharedata.getString("loginname", "");
                                    // Only messages addressed to the logged-in account are
                                    // handled; anything else is silently ignored.
                                    if (toAccountNo != null && mAccountNo != null && toAccountNo.equals(mAccountNo)) {
                                        if (messageLevel != null && messageLevel.equals("LEVEL_MESSAGE")) {
                                            String msgType = "text";
                                            String displayContent = content;
                                            // Voice content maps to "vedio" and image content to
                                            // "img", each with a placeholder shown in the
                                            // notification; every other type is stored as "text"
                                            // with its own content shown.
                                            if (contentType.equals("BRIROVIK_MESSAGE_TYPE_VEDIO")) {
                                                msgType = "vedio";
                                                displayContent = "[语音]";
                                            } else if (contentType.equals("BRIROVIK_MESSAGE_TYPE_IMG")) {
                                                msgType = "img";
                                                displayContent = "[图片]";
                                            } else {
                                                msgType = "text";
                                            }
                                            // A null result means the chatRecordId is already
                                            // stored or the save failed, so acknowledging,
                                            // broadcasting and notifying are all skipped; a
                                            // redelivered message therefore never notifies twice.
                                            final ChatRecord cr = saveChatToLocal(fromAccountNo, toAccountNo, content, msgType, chatId, ChatRecord.MESSAGE_COM, ChatRecord.UNREAD, chatRecordId, sendTime, "");
                                            if (cr != null) {
                                                // Tells the gateway this record has reached the
                                                // device before the screens are told about it.
                                                updateChatRecordSendStatus(cr);
                                                try {
                                                    // Screens listening for "chat.newmessage" receive
                                                    // the saved record as a serializable extra under
                                                    // "immessage.key".
                                                    Intent i = new Intent("chat.newmessage");
                                                    i.putExtra("immessage.key", cr);
                                                    MyApplication.getInstance().sendBroadcast(i);
                                                } catch (Exception e) {
                                                    Log.e("===IMChatService===", "接收消息后，广播异常===" + e.getMessage());
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    String contentTitle = fromUserName;
                                                    if (contentTitle == null || contentTitle.equals("")) {
                                                        contentTitle = "新消息";
                                                    }
                                                    // A notification is shown when the app is not in
                                                    // front, when the screen is off, or when the open
                                                    // chat is not with the sender; for example, with the
                                                    // chat to "a" open and the screen on, a message from
                                                    // "a" gives no notification and one from "b" does.
                                                    boolean reminder = false;
                                                    if (isApplicationBroughtToBackground()) {//后台
                                                        reminder = true;
                                                    } else {//前台
                                                        PowerManager pm = (PowerManager) MyApplication.getInstance().getSystemService(Context.POWER_SERVICE);
                                                        if (!pm.isScreenOn()) {//屏幕锁定在广播
                                                            reminder = true;
                                                        } else {
                                                            String pageId = MyApplication.getInstance().getCurrentChatTo();
                                                            if (!pageId.equals(fromAccountNo)) {//在对话记录表列
                                                                reminder = true;
                                                            }
                                                        }
                                                    }
                                                    if (reminder) {
                                                        // The notification carries both accounts so
                                                        // ChatActivity can open this conversation.
                                                        showNotification(R.drawable.ic_launcher, contentTitle,
                                                                displayContent, ChatActivity.class, cr.getFromAccountNo(), cr.getToAccountNo());
                                                    }
                                                } catch (Exception e) {
                                                    Log.e("===消息接收提醒===", "异常：" + e.getMessage());
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                };
                // Registered only after the old listeners are removed; the following broadcast
                // tells screens the one-to-one listener is ready.
                chatManager.addChatListener(chatManagerListener);
                Intent iSend = new Intent("xmpp.chat.listener.success");
                iSend.putExtra("xmpp.login.result", "success");
                MyApplication.getInstance().sendBroadcast(iSend);
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Posts the record id with SEND_STATUS_YES to the gateway asynchronously, with a 15 s timeout
     * and up to 10 retries by FinalHttp; the callbacks only call super, so the result does not
     * change anything locally.
     */
    private void updateChatRecordSendStatus(final ChatRecord cr) {
        try {
            AjaxParams params = new AjaxParams();
            params.put("chatRecordId", cr.getChatRecordId());
            params.put("sendStatus", ChatRecord.SEND_STATUS_YES);
            FinalHttp finalHttp = new FinalHttp();
            finalHttp.configTimeout(15000);
            finalHttp.configRequestExecutionRetryCount(10);
            finalHttp.post("https://im.gateway.example/gateway/updateChatRecordSendStatus.action", params, new AjaxCallBack<String>() {
                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    super.onFailure(t, errorNo, strMsg);
                }

                @Override
                public void onSuccess(String t) {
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

    /**
     * The pending intent uses request code 0 with FLAG_UPDATE_CURRENT, so the extras of the newest
     * notification replace earlier ones, and notify id 0 is shared with group notifications, so
     * each new one replaces the one shown before.
     */
    private void showNotification(int iconId, String contentTitle, String contentText, Class activity, String from, String to) {
        Intent notifyIntent = new Intent(MyApplication.getInstance(), activity);
        notifyIntent.putExtra("fromAccountNoNotify", from);
        notifyIntent.putExtra("toAccountNoNotify", to);
        PendingIntent appIntent = PendingIntent
                .getActivity(MyApplication.getInstance(), 0, notifyIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        Notification myNoti = new Notification();
        myNoti.flags = Notification.FLAG_AUTO_CANCEL;
        myNoti.icon = iconId;
        myNoti.tickerText = contentTitle;
        // Sound and vibration come from the system defaults and are added to any defaults already
        // set.
        myNoti.defaults |= Notification.DEFAULT_SOUND;
        myNoti.defaults |= Notification.DEFAULT_VIBRATE;
        myNoti.ledOnMS = 5000; // Set the LED to be on for 5 seconds
        // recoverBuilder turns the fields set above into a Builder so title, text and tap intent
        // can be added before the final Notification is built.
        myNoti = Notification.Builder.recoverBuilder(MyApplication.getInstance(), myNoti).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(appIntent).build();
        // The manager is fetched again here in case this runs on an instance whose onCreate never
        // set it.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) MyApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        notificationManager.notify(0, myNoti);
    }

    /**
     * Same construction as showNotification, but the extras identify a group by JID, name and
     * description so ChatActivity opens the group chat.
     */
    private void showGroupChatNotification(int iconId, String contentTitle, String contentText, 
    		Class activity, String groupJID, String groupName, String groupDetail) {
        Intent intent = new Intent(MyApplication.getInstance(), activity);
        intent.putExtra("chatGroupJID", groupJID);
        intent.putExtra("chatGroupName", groupName);
        intent.putExtra("chatGroupDetail", groupDetail);
        PendingIntent appIntent = PendingIntent
                .getActivity(MyApplication.getInstance(), 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        Notification myNoti = new Notification();
        myNoti.flags = Notification.FLAG_AUTO_CANCEL;
        myNoti.icon = iconId;
        myNoti.tickerText = contentTitle;
        myNoti.defaults |= Notification.DEFAULT_SOUND;
        myNoti.defaults |= Notification.DEFAULT_VIBRATE;
        myNoti.ledOnMS = 5000; // Set the LED to be on for 5 seconds
        myNoti = Notification.Builder.recoverBuilder(MyApplication.getInstance(), myNoti).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(appIntent).build();
        if (notificationManager == null) {
            notificationManager = (NotificationManager) MyApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        notificationManager.notify(0, myNoti);
    }

    /**
     * 保存聊天记录到本地，返回ChatRecord；记录已存在或保存失败时返回null
     */
    private ChatRecord saveChatToLocal(String fromAccountNo, String toAccountNo,
                                       String content, String contentType, String chatId, int comFlag, String read,
                                       String chatRecordId, String sendTime, String groupNamecard) {
        try {
            // Opens "afinal.db" at version 2 with this service as update listener, so an older
            // database is upgraded through onUpgrade before the query below runs.
            FinalDb finalDb = FinalDb.create(MyApplication.getInstance(), "afinal.db", true, 2, this);
            //去重复
            String safeRecordId = chatRecordId == null ? null : chatRecordId.replace("'", "''");
            // Single quotes were doubled before the id is embedded, so an id like 4'2 becomes
            // '4''2' and stays one literal; a null id becomes the text null inside the quotes.
            List<ChatRecord> records = finalDb.findAllByWhere(ChatRecord.class, "chatRecordId='" + safeRecordId + "'");
            // Any stored row with the same chatRecordId means a duplicate, reported to callers as
            // null.
            if (records != null && records.size() > 0) {
                return null;
            } else {
                ChatRecord cr = new ChatRecord();
                cr.setFromAccountNo(fromAccountNo);
                cr.setToAccountNo(toAccountNo);
                cr.setContent(content);
                cr.setContentType(contentType);
                cr.setChatId(chatId);
                // fromUserName comes from the last parameter: the one-to-one path passes "" and
                // the group path passes the sender's namecard.
                cr.setFromUserName(groupNamecard);
                // For voice and image records the content is also stored as the file name.
                if (!contentType.equals("text")) {
                    cr.setFileName(content);
                }
                Date d = null;
                // An empty, missing or unparseable send time falls back to the current time, so
                // every stored record has a date.
                if (sendTime != null && !sendTime.equals("")) {
                    try {
                        d = UtilDate.stringToDate(sendTime, UtilDate.SOMEDATEANDTIME_EN);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (d == null) {
                    d = new Date();
                }
                // One instant is stored three ways: a date string, a time string and the number
                // from UtilDate.getDateLong as a string.
                cr.setDate(UtilDate.formateDateToString(d, UtilDate.DATE_EN));
                cr.setTime(UtilDate.formateDateToString(d, UtilDate.TIME_EN));
                cr.setDateint(UtilDate.getDateLong(d) + "");
                cr.setComFlag(comFlag);
                cr.setRead(read);
                if (chatRecordId != null) {
                    cr.setChatRecordId(chatRecordId);
                }
                // Saves the row and binds the generated id to cr, so the record handed to callers
                // and broadcasts carries its database id.
                finalDb.saveBindId(cr);
                return cr;
            }
        } catch (Exception e) {
            Log.e("===保存聊天记录===", "异常：" + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 程序在内存中是否处于后台
     *
     * @return 返回是否处于后台
     */
    public static boolean isApplicationBroughtToBackground() {
        // Looks only at the topmost running task: true when its top activity belongs to another
        // package, false when it is this app's or when the list is empty.
        ActivityManager am = (ActivityManager) MyApplication.getInstance().getSystemService(
                Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(MyApplication.getInstance().getPackageName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the static reference stops static callers from reaching this destroyed service.
        singleton = null;
        // Each receiver is unregistered only if initBroadcastReceiver created it, which happens in
        // onCreate.
        if (messageReceiver != null) {
            Log.e("==IMChatService==", "注销广播接收器");
            unregisterReceiver(messageReceiver);
        }
        if (groupSwitchReceiver != null) {
            unregisterReceiver(groupSwitchReceiver);
        }
        if (groupMessageReceiver != null) {
            unregisterReceiver(groupMessageReceiver);
        }
    }

    /**
     * Creates and registers three receivers on context; onDestroy unregisters each one.
     */
    private void initBroadcastReceiver() {
        Log.e("==IMChatService==", "初始化广播接收");
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Only a lost connectivity has an effect; the other cases just log the current
                // state.
                if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    WifiManager wifiManager = (WifiManager) MyApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
                    Log.e("", "Setting wifistate: " + wifiManager.getWifiState());
                } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    ConnectivityManager mConnectivityManager = (ConnectivityManager) MyApplication.getInstance()
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
                    // With no active network or a disconnected one, the flag is reset so the next
                    // initChatListnerer call installs a listener again, and the XMPP connection is
                    // closed.
                    if (mNetworkInfo != null && mNetworkInfo.isConnected()) {
                        Log.e("", "Setting ActiveNetworkInfo: " + mNetworkInfo.isConnected());
                    } else {
                        Log.e("", "Setting ActiveNetworkInfo: is null or" + " connected is false");
                        IMChatService.getInstance().setListenerInitFlag(0);
                        ChatConnection.getInstance().closeConnection();
                    }
                }
            }
        };
        final IntentFilter filter1 = new IntentFilter();
        filter1.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter1.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(messageReceiver, filter1);
        // Handles "chatgroup.switch" with a "group" extra: "exit" clears the active room, a
        // leading "-" leaves matching joined rooms, and any other value selects a joined room or
        // joins one from roomList.
        groupSwitchReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                String action = intent.getAction();
                sharedata = MyApplication.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
                Log.e("收到广播", action);
                if (action.equals("chatgroup.switch")) {
                    try {
                        String group = intent.getStringExtra("group");
                        if (group == null) {
                            return;
                        }
                        if (group.equals("exit")) {
                            mActiveMUC = null;
                        } else if (group.startsWith("-") && mucList != null && mucList.size() > 0) {
                            Log.e("IMChatService收到退群消息", group);
                            group = group.substring(1);
                            // The loop runs over a copy because mucList is changed inside it;
                            // removing from the list being iterated would throw
                            // ConcurrentModificationException.
                            List<MultiUserChat> temp = new ArrayList<MultiUserChat>(mucList);
                            for (MultiUserChat muc : temp) {
                                if (muc == null || muc.getRoom() == null) {
                                    mucList.remove(muc);
                                } else {
                                    // Matching is by substring, so "-12" leaves rooms whose JID
                                    // contains "12", such as both "12@rooms" and "112@rooms".
                                    if (muc.getRoom().indexOf(group) >= 0) {
                                        try {
                                            muc.leave();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            mucList.remove(muc);
                                        }
                                        // When leave threw, the room was already removed in the
                                        // catch; removing an absent element just returns false, so
                                        // the list ends the same either way.
                                        mucList.remove(muc);
                                    }
                                }
                            }
                        } else {
                            boolean isJoined = false;
                            if (mucList != null && mucList.size() > 0) {
                                for (MultiUserChat muc : mucList) {
                                    if (muc == null || muc.getRoom() == null) {
                                        continue;
                                    } else {
                                        // The first joined room whose JID contains the name
                                        // becomes active and the search stops.
                                        if (muc.getRoom().indexOf(group) >= 0) {
                                            mActiveMUC = muc;
                                            isJoined = true;
                                            break;
                                        }
                                    }
                                }
                            } else {
                                Log.e("==IMChatservice groupSwitchReceiver===", "mucList is null");
                            }
                            if (!isJoined) {
                                // At most two fetches; each getRoomList call that finds nothing
                                // sleeps 1 s, and this runs on the main thread.
                                if (roomList == null || roomList.size() == 0) {
                                    roomList = getRoomList();
                                }
                                if (roomList == null || roomList.size() == 0) {
                                    roomList = getRoomList();
                                }
                                if (roomList != null && roomList.size() > 0) {
                                    for (HostedRoom room : roomList) {
                                        if (room == null || room.getJid() == null) {
                                            continue;
                                        } else {
                                            if (room.getJid().indexOf(
                                                    group) >= 0) {
                                                Log.e("确认", "加入群组");
                                                // Every hosted room whose JID contains the name is
                                                // joined and the last one becomes active; a failed
                                                // join adds null, which the loops over mucList skip.
                                                MultiUserChat muc = getMultiUserChat(room, groupNamecard);
                                                mucList.add(muc);
                                                mActiveMUC = muc;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        filter2 = new IntentFilter("chatgroup.switch");
        context.registerReceiver(groupSwitchReceiver, filter2);
        // Handles "chatgroup.sendmessage": the text to send is in "message" and the target room
        // name is the toAccountNo of the record in "immessage.key".
        groupMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                String action = intent.getAction();
                Log.e("收到广播", action);
                if (action.equals("chatgroup.sendmessage")) {
                    try {
                        String message = intent.getStringExtra("message");
                        ChatRecord cr = (ChatRecord) intent.getSerializableExtra("immessage.key");
                        String mMucJID = cr.getToAccountNo();
                        Log.e("发消息的群组名", mMucJID);
                        // An empty room name sends nothing.
                        if (mMucJID.equals("")) {}
                        else {
                            if (mucList != null && mucList.size() > 0) {
                                for (MultiUserChat muc : mucList) {
                                    if (muc == null || muc.getRoom() == null) {
                                        continue;
                                    } else {
                                        // Selects the first joined room whose JID contains the
                                        // target name.
                                        if (muc.getRoom().indexOf(mMucJID) >= 0) {
                                            mActiveMUC = muc;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (mActiveMUC != null) {
                                Log.e("mActiveMUC", "!=null");
                                try {
                                    // If sending fails, the matching hosted rooms are joined
                                    // again, appended to mucList and sent the same text once each.
                                    mActiveMUC.sendMessage(message);
                                    Log.e(mActiveMUC.getRoom(), message);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.e("mActiveMUC发送出错", "重建MUC");
                                    if (roomList == null || roomList.size() <= 0) {
                                        roomList = getRoomList();
                                    }
                                    if (roomList != null && roomList.size() > 0) {
                                        for (HostedRoom room : roomList) {
                                            Log.e("循环", room.getJid());
                                            if (room.getJid().indexOf(mMucJID) >= 0) {
                                                Log.e("确认", "加入群组");
                                                MultiUserChat muc = getMultiUserChat(room, groupNamecard);
                                                mucList.add(muc);
                                                mActiveMUC = muc;
                                                try {
                                                    mActiveMUC.sendMessage(message);
                                                } catch (XMPPException e1) {
                                                    e1.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // With no active room at all, every hosted room whose JID contains
                                // the target is joined and sent the message, so a name matching
                                // two rooms sends it to both.
                                if (roomList == null || roomList.size() <= 0) {
                                    roomList = getRoomList();
                                }
                                if (roomList != null && roomList.size() > 0) {
                                    for (HostedRoom room : roomList) {
                                        Log.e("循环", room.getJid());
                                        if (room.getJid().indexOf(mMucJID) >= 0) {
                                            Log.e("确认", "加入群组");
                                            MultiUserChat muc = getMultiUserChat(room, groupNamecard);
                                            mucList.add(muc);
                                            Log.e("mucList", "成员个数");
                                            mActiveMUC = muc;
                                            try {
                                                mActiveMUC.sendMessage(message);
                                            } catch (XMPPException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        filter3 = new IntentFilter("chatgroup.sendmessage");
        context.registerReceiver(groupMessageReceiver, filter3);
    }

    /**
     * Joins the room under the given namecard with an empty password, fetches its description
     * (empty when that fails), attaches a listener for group messages and returns the room, or
     * null when joining fails or anything throws.
     */
    private MultiUserChat getMultiUserChat(HostedRoom hostRoom, String groupNamecard) {
        MultiUserChat mMuc = null;
        try {
            MultiUserChat mucLocal = joinMultiUserChat(groupNamecard, "", hostRoom.getJid(), ChatConnection.getInstance().getConnection());
            RoomInfo roomInfo = null;
            try {
                roomInfo = MultiUserChat.getRoomInfo(ChatConnection.getInstance().getConnection(), hostRoom.getJid());
            } catch (XMPPException e) {
                e.printStackTrace();
            }
            final String groupName = hostRoom.getName();
            final String groupJID = hostRoom.getJid();
            final String groupDetail = roomInfo != null ? roomInfo.getDescription() : "";
            if (mucLocal != null) {
                mMuc = mucLocal;
                // Runs for every message in this room and captures groupName, groupJID and
                // groupDetail, so its notifications always name this room.
                PacketListener myListener = new PacketListener() {
                    @Override
                    public void processPacket(Packet packet) {
                        try {
                            sharedata = MyApplication.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
                            Log.e("接收到群消息在GroupChat", packet.toXML());
                            org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) packet;
                            Log.e("接收到群消息From=", message.getFrom());
                            Log.e("接收到群消息Body=", message.getBody());
                            // Same body format and error and empty handling as the one-to-one
                            // listener.
                            if (message != null && message.getType().equals(org.jivesoftware.smack.packet.Message.Type.error)) {
                                Log.i("message error", message.getError().getCode() + "");
                            } else {
                                if (message == null || message.getBody() == null || message.getBody().equals("null")) {
                                    return;
                                }
                                final String[] info = message.getBody().split("\\|");
                                if (info == null || info.length <= 1) {
                                    return;
                                }
                                final String messageLevel = info[0];
                                final String contentType = info[1];
                                final String chatId = info[2];
                                final String chatRecordId = info[3];
                                final String fromAccountNo = info[4];
                                final String fromUserName = info[5];
                                final String toAccountNo = info[6];
                                final String sendTime = info[7];
                                final String content = info[8];
                                // Only LEVEL_MESSAGE bodies are stored and announced; other levels
                                // are dropped after parsing.
                                if (messageLevel != null && messageLevel.equals("LEVEL_MESSAGE")) {
                                    Log.e("解析消息", "1");
                                    String msgType = "text";
                                    String displayContent = content;
                                    if (contentType.equals("BRIROVIK_MESSAGE_TYPE_VEDIO")) {
                                        msgType = "vedio";
                                        displayContent = "[语音]";
                                    } else if (contentType.equals("BRIROVIK_MESSAGE_TYPE_IMG")) {
                                        msgType = "img";
                                        displayContent = "[图片]";
                                    } else {
                                        msgType = "text";
                                    }
                                                /*保存聊天记录到本地*/
                                    final ChatRecord cr = saveChatToLocal(fromAccountNo, toAccountNo, content, msgType,
                                            chatId, ChatRecord.MESSAGE_COM, ChatRecord.UNREAD, chatRecordId, sendTime, fromUserName);
                                    // A null record means a duplicate chatRecordId or a failed
                                    // save, so nothing is stored, broadcast or notified again.
                                    if (cr != null) {//messageLevel= LEVEL_MESSAGE，现在广播群组消息
                                        Log.e("解析消息", "2");
                                        // The record id is saved as an int under
                                        // "lastchatrecordid" plus account plus room; a non-numeric
                                        // id makes parseInt throw, the catch below ends
                                        // processing, and neither the broadcast nor the
                                        // notification happens.
                                        sharedata.edit().putInt("lastchatrecordid" + mAccountNo + toAccountNo, Integer.parseInt(chatRecordId)).commit();
                                        Log.e("解析消息", "3");
                                                    /*广播消息*/
                                        Intent i = new Intent("chatgroup.newmessage");
                                        // Screens listening for "chatgroup.newmessage" get the
                                        // record and the sender's namecard.
                                        i.putExtra("immessage.key", cr);
                                        i.putExtra("namecard", fromUserName);
                                        MyApplication.getInstance().sendBroadcast(i);
                                        boolean isTuisong = false;
                                        // Same rule as one-to-one, except the open chat is
                                        // compared with the room name in toAccountNo instead of
                                        // the sender.
                                        if (isApplicationBroughtToBackground()) {//后台
                                            isTuisong = true;
                                        } else {
                                            PowerManager pm = (PowerManager) MyApplication.getInstance().getSystemService(Context.POWER_SERVICE);
                                            if (!pm.isScreenOn()) {
                                                isTuisong = true;
                                            } else {
                                                String pageId = MyApplication.getInstance().getCurrentChatTo();
                                                if (!pageId.equals(toAccountNo)) {
                                                    isTuisong = true;
                                                }
                                            }
                                        }
                                        Log.e("准备发通知", cr.getFromAccountNo() + "/" + cr.getToAccountNo());
                                        final String from = message.getFrom();
                                        // The group key is the sender JID's part before "@"; for
                                        // "12@rooms/Ann" it is "12".
                                        final String group = from.substring(0, from.indexOf("@"));
                                        sharedata = MyApplication.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
                                        // A per-group "groupreminder" preference, defaulting to
                                        // true, can mute notifications; both it and the reminder
                                        // rule must hold for one to show.
                                        Boolean notify = sharedata.getBoolean("groupreminder" + group, true);
                                        Log.e("通知在" + group, notify + "");
                                        if (notify && isTuisong) {
                                            showGroupChatNotification(R.drawable.ic_launcher, groupName, displayContent,
                                                    ChatActivity.class, groupJID, groupName, groupDetail);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                // The listener is added after a successful join; with history set to 0 in
                // joinMultiUserChat, earlier room messages are not replayed into it.
                mucLocal.addMessageListener(myListener);
            }
            return mMuc;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 加入聊天室，名片冲突时换一个名片重试一次
     */
    private MultiUserChat joinMultiUserChat(String user, String password, String roomsName, XMPPConnection con) {
        MultiUserChat muc = null;
        DiscussionHistory history = null;
        try {
            muc = new MultiUserChat(con, roomsName);
            history = new DiscussionHistory();
            // Zero stanzas asks the server for no room history, so rejoining does not bring old
            // messages back through the listener.
            history.setMaxStanzas(0);
            // Waits up to Smack's configured packet reply timeout for the join to complete.
            muc.join(user, password, history, SmackConfiguration.getPacketReplyTimeout());
            System.out.println("会议室加入成功........");
        } catch (XMPPException e) {
            e.printStackTrace();
            System.out.println("会议室加入失败，更改群名片重新加入");
            if (muc != null) {
                try {
                    // Retries once with a random suffix from 0 to 99, e.g. "Ann" becomes "Ann37";
                    // failing again returns null.
                    muc.join(user + (int) (Math.random() * 100), password, history, SmackConfiguration.getPacketReplyTimeout());
                    System.out.println("会议室加入成功........");
                } catch (XMPPException e1) {
                    e1.printStackTrace();
                    System.out.println("会议室加入失败");
                    muc = null;
                }
            }
        }
        return muc;
    }

    /**
     * Read and written by the network receiver through getInstance to force the listener to be
     * installed again.
     */
    public Integer getListenerInitFlag() {
        return listenerInitFlag;
    }

    public void setListenerInitFlag(Integer listenerInitFlag) {
        this.listenerInitFlag = listenerInitFlag;
    }

    /**
     * Asks ChatConnection for hosted rooms when a connection exists and caches them in roomList; a
     * non-empty list returns at once, otherwise it sleeps 1 s and returns whatever roomList holds,
     * which may be null, empty or an earlier list.
     */
    private List<HostedRoom> getRoomList() {
        try {
            if (ChatConnection.getInstance().getConnection() != null) {
                roomList = ChatConnection.getInstance().getHostRooms();
            }
            if (roomList != null && roomList.size() > 0) {
                return roomList;
            } else {
                Log.e("==IMChatServce==", "没有正确获取聊天室列表");
            }
        } catch (Exception e) {
            Log.e("==IMChatServce==", "getRoomList  is null ");
            e.printStackTrace();
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {}
        return roomList;
    }


    /**
     * 获取已加入的群组列表并保存，然后重建会议室
     */
    private void getJoinedRoom() {
        // Posts the account to the gateway; on an "ACK" reply it stores the joined groups as the
        // new group list and posts handler code 1 so the rooms are rebuilt on a background thread.
        try {
            sharedata = MyApplication.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
            mAccountNo = sharedata.getString("loginname", "");
            mGroupList = sharedata.getString("grouplist" + mAccountNo, "");
            AjaxParams params = new AjaxParams();
            params.put("fromAccountNo", mAccountNo);
            FinalHttp finalHttp = new FinalHttp();
            finalHttp.configTimeout(15000);
            finalHttp.configRequestExecutionRetryCount(10);
            finalHttp.post("https://im.gateway.example/gateway/getGroupChats.action", params,
                    new AjaxCallBack<String>() {
                        @Override
                        public void onFailure(Throwable t, int errorNo, String strMsg) {
                            super.onFailure(t, errorNo, strMsg);
                        }

                        @Override
                        public void onSuccess(String t) {
                            Gson gson = new Gson();
                            ChatList chatList = gson.fromJson(t, ChatList.class);
                            if (chatList != null && chatList.getErrorCode() != null
                                    && chatList.getErrorCode().equals("ACK")) {
                                Log.e("chatVO", t);
                                ArrayList<ChatVO> _list = chatList.getChats();
                                if (_list != null) {
                                    String joinedGroup = "";
                                    for (int i = 0; i < _list.size(); i++) {
                                        ChatVO d = _list.get(i);
                                        // Each group's toAccountNo is prefixed with "|", so groups
                                        // 12 and 34 give "|12|34", the form reBuildMUC searches.
                                        joinedGroup = joinedGroup + "|" + d.getToAccountNo();
                                    }
                                    SharedPreferences sharedata = MyApplication.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
                                    sharedata.edit().putString("grouplist" + mAccountNo, joinedGroup).commit();
                                    // Sent through the handler because reBuildMUC blocks and
                                    // handler code 1 starts it on a new thread.
                                    handler.sendEmptyMessage(1);
                                }
                            }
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

    /**
     * Reloads account, group list and namecard, fetches hosted rooms with up to four tries of
     * about 1 s each, leaves every joined room, then joins only the rooms named in the group list.
     */
    private void reBuildMUC(String load) {
        try {
            sharedata = MyApplication.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
            mAccountNo = sharedata.getString("loginname", "");
            mGroupList = sharedata.getString("grouplist" + mAccountNo, "");
            Log.e("重建会议室", "开始");
            roomList = getRoomList();
            if (roomList == null || roomList.size() <= 0) {
                Log.e("重建会议室", "获得会议室列表1");
                roomList = getRoomList();
            }
            if (roomList == null || roomList.size() <= 0) {
                Log.e("重建会议室", "获得会议室列表2");
                roomList = getRoomList();
            }
            if (roomList == null || roomList.size() <= 0) {
                Log.e("重建会议室", "获得会议室列表3");
                roomList = getRoomList();
            }
            if (roomList != null && roomList.size() > 0) {
                Log.e("重建会议室", "获得会议室列表");
                try {
                    groupNamecard = sharedata.getString("mygroupnamecard" + mAccountNo, "");
                    if (groupNamecard.equals("")) {
                        groupNamecard = "游客" + (int) (1000 + Math.random() * 8999);
                    }
                    Log.e("===IMChatservice===", (mGroupList != null ? mGroupList : "////") + "=====" + (groupNamecard != null ? groupNamecard : "|||||"));
                    if (mucList != null && mucList.size() > 0) {
                        for (MultiUserChat m : mucList) {
                            if (m != null) {
                                try {
                                    m.leave();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // A fresh list replaces the old one, so rooms that were just left are no
                    // longer reachable through mucList.
                    mucList = new ArrayList<MultiUserChat>();
                    for (HostedRoom room : roomList) {
                        // The group name is the JID's part before "@".
                        String groupname = room.getJid().substring(0, room.getJid().indexOf("@"));
                        // Appending "|" lets "|name|" match only whole entries: "|12|34" becomes
                        // "|12|34|", which contains "|34|" but not "|3|".
                        if (mGroupList != null && ((mGroupList + "|").indexOf("|" + groupname + "|") >= 0)) {
                            Log.e("重建会议室", "您已加入该群" + room.getName());
                            MultiUserChat muc = getMultiUserChat(room, groupNamecard);
                            // A failed join is skipped, so mucList holds only rooms that joined.
                            if (muc == null)
                                continue;
                            mucList.add(muc);
                            Log.e("重建会议室", muc.getRoom());
                            // A success broadcast is sent for each joined room, not once for the
                            // whole rebuild.
                            Intent iSend = new Intent("xmpp.group.chat.listener.success");
                            iSend.putExtra("xmpp.login.result", "success");
                            MyApplication.getInstance().sendBroadcast(iSend);
                        } else {
                            Log.e("重建会议室", "您未加入该群" + room.getName());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sent after a successful automatic login so screens waiting for XMPP can go on.
     */
    private void notifyXmppLoginSuccess() {//发送xmpp登陆成功的广播
        Log.e("ChatConnection", "发送登陆成功广播");
        Intent intent = new Intent("xmpp.login.success");
        intent.putExtra("xmpp.login.result", "success");
        MyApplication.getInstance().sendBroadcast(intent);
    }

    /**
     * The handler is bound to the looper of the thread that created the service; the login thread
     * and the gateway callback use it to hand results back.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Code 1 rebuilds rooms on a new thread because reBuildMUC sleeps and does network
                // work.
                case 1:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            reBuildMUC("N");
                        }
                    }).start();
                    break;
                case 10:
                    Log.e("IMChatService", "handler收到登录成功广播" + msg.what);
                    break;
                // Code 20 is sent after a failed login and schedules the next attempt 3000 ms
                // later on the same timer.
                case 20:
                    autoLoginTimer.schedule(new AutoLoginTask(), logintime);
                    break;
                // Code 30 follows a login that threw; it only logs and schedules no further
                // attempt.
                case 30:
                    Log.e("====自动登录====", "登陆异常");
                    break;
            }
        }
    };

    /**
     * 自动登陆，间隔time时间尝试登陆xmpp
     */
    class AutoLoginTask extends TimerTask {
        @Override
        public void run() {
            try {
                // Without a network the task reschedules itself every 3000 ms until a network
                // appears.
                if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
                    Log.e("ChatConnectionListener", "网络连接异常");
                    autoLoginTimer.schedule(new AutoLoginTask(), logintime);
                } else {
                    boolean shouldTryLogin = false;
                    // A login is needed when there is no connection, it is closed or it is not
                    // authenticated; if none holds, the task ends and schedules nothing.
                    if (ChatConnection.getInstance() == null || ChatConnection.getInstance().getConnection() == null) {//连接出错
                        shouldTryLogin = true;
                    }
                    if (!shouldTryLogin && !ChatConnection.getInstance().getConnection().isConnected()) {//检测连接是否关闭
                        shouldTryLogin = true;
                    }
                    if (!shouldTryLogin && !ChatConnection.getInstance().getConnection().isAuthenticated()) {//检测是否已经登陆
                        shouldTryLogin = true;
                    }
                    if (shouldTryLogin) {//未登录未连接状态下才需要开启线程去登陆
                        // Credentials come from the same "data" preferences that the rest of the
                        // service reads.
                        SharedPreferences sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
                        String loginName = sharedata.getString("loginname", "");
                        String loginPassword = sharedata.getString("loginpassword", "");
                        Log.e("IMChatService", "====开始尝试自动登录====");
                        // With no saved login name nothing is attempted and no further attempt is
                        // scheduled.
                        if (loginName != null && !"".equals(loginName)) {
                            final String USERID = loginName;
                            final String PWD = loginPassword;
                            // The login runs on its own thread so the timer thread is free for
                            // CheckConnectedTask.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // "N" while the attempt runs makes CheckConnectedTask
                                        // broadcast "xmpp.connecting" every 3000 ms; only success
                                        // switches it to "Y", so a failed attempt leaves it at
                                        // "N".
                                        ChatConnection.getInstance().setLoginSuccess("N");
                                        ChatConnection con = ChatConnection.getInstance();
                                        boolean success = con.login(USERID, PWD);
                                        if (success) {
                                            ChatConnection.getInstance().setLoginSuccess("Y");
                                            handler.sendEmptyMessage(10);
                                            notifyXmppLoginSuccess();
                                        } else {
                                            handler.sendEmptyMessage(20);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        handler.sendEmptyMessage(30);
                                    }

                                }
                            }).start();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs every 3000 ms; the network check only logs, and a missing login state counts as "" and
     * sends nothing.
     */
    class CheckConnectedTask extends TimerTask {
        @Override
        public void run() {
            try {
                if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
                    Log.e("CheckConnectedTask", "网络连接异常");
                }
                String loginSuccess = ChatConnection.getInstance().getLoginSuccess();
                if (loginSuccess == null) {
                    loginSuccess = "";
                }
                if (loginSuccess.equals("N")) {
                    Log.e("ChatConnection", "发送登陆中广播");
                    Intent intent = new Intent("xmpp.connecting");
                    intent.putExtra("xmpp.login.result", "success");
                    MyApplication.getInstance().sendBroadcast(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * FinalDb calls this when the database version rises; a LIMIT 0 query reads no rows but still
	 * exposes column names, and both user-name columns are added only when fromUserName is absent,
	 * so running it on an upgraded table adds nothing, and SQL errors are only logged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			Cursor c = db.rawQuery("SELECT * FROM t_chat_record LIMIT 0",	null);
			if (c != null && c.getColumnIndex("fromUserName") == -1) {
				db.execSQL("alter table t_chat_record add fromUserName varchar(50)");
				db.execSQL("alter table t_chat_record add toUserName varchar(50)");
			}
		} catch (SQLException se) {
			se.printStackTrace();
		}
	}
}
