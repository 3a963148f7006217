/*
 * Single chat screen between the logged-in patient and one doctor or service account, built on the
 * chat SDK's conversation for that peer. onCreate resolves the peer from the "userId" extra, binds
 * a MessageAdapter to its conversation, and gets the ChatVO header data from the intent, the local
 * database or the server (loadChat, then handler message 7, then initView and initIcon). Text and
 * voice sends add the message to the conversation first, redraw, then let the SDK callback set its
 * status. Three receivers refresh the list on new messages, read acks and delivery acks.
 * Background work touches views only through handler.
 */
package com.brirovik.patient.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMMessage.ChatType;
import com.easemob.chat.EMMessage.Status;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.chatuidemo.adapter.MessageAdapter;
import com.easemob.util.VoiceRecorder;
import com.google.gson.Gson;
import com.brirovik.model.ChatMsgEntity;
import com.brirovik.model.ChatRecord;
import com.brirovik.model.ChatVO;
import com.brirovik.model.Result;
import com.brirovik.patient.activity.R;
import com.brirovik.patient.application.MyApplication;
import com.brirovik.patient.listener.FinalDbUpdateListener;
import com.brirovik.util.BitmapUtil;
import com.brirovik.util.ImageCache;
import com.brirovik.util.NetworkUtil;
import com.brirovik.util.SoundMeter;
import com.brirovik.util.UtilDate;
import com.brirovik.view.PullToRefreshListView;
import com.brirovik.view.PullToRefreshListView.OnRefreshListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ChatActivity extends BaseActivity implements OnScrollListener {
    
    /**
     * Milliseconds between amplitude polls while recording.
     */
    private static final int POLL_INTERVAL = 300;

    public static final int REQUEST_CODE_TEXT = 5;

    private static final int REQUEST_CODE_MAP = 4;

    private static final int REQUEST_CODE_EMPTY_HISTORY = 2;

    /** 单聊 */
    public static final int CHATTYPE_SINGLE = 1;

    /** 群聊 */
    public static final int CHATTYPE_GROUP = 2;

    public static final String COPY_IMAGE = "EASEMOBIMG";

    /**
     * Request code for the message menu; its results are the RESULT_CODE_ values below, of which
     * onActivityResult handles copy and delete.
     */
    public static final int REQUEST_CODE_CONTEXT_MENU = 3;

    private ImageView chatting_mode_btn;
    private ImageView volume;
    private TextView mBtnRcd;
    private View rcChat_popup;
    private LinearLayout voice_rcd_hint_loading, voice_rcd_hint_rcding,
            voice_rcd_hint_tooshort;
    private ImageView img1, sc_img1;
    private SoundMeter mSensor;
    private View recordingContainer;
    private ImageView micImage;
    private TextView recordingHint;
    /**
     * Must be a PullToRefreshListView in the layout, since onCreate and the history code cast it.
     * Its transcript mode starts as ALWAYS_SCROLL, switches to NORMAL while older messages are
     * inserted, and message 6 switches it back.
     */
    @ViewInject(id=R.id.formclient_listview)
    private ListView mListView;
    private EditText mEditTextContent;
    private View buttonSetModeKeyboard;
    private View buttonSetModeVoice;
    private RelativeLayout edittext_layout;
    private View buttonPressToSpeak;
    private LinearLayout btnContainer;
    private View buttonSend;
    private Button sendBtn;
    private View more;
    private int position;
    private ClipboardManager clipboard;
    private ViewPager expressionViewpager;
    private InputMethodManager manager;
    private List<String> reslist;
    private Drawable[] micImages;
    private int chatType;
    private EMConversation conversation;
    private MessageAdapter adapter;
    private LinearLayout emojiIconContainer;
    private Button btnMore;
    private VoiceRecorder voiceRecorder;
    private ImageView iv_emoticons_normal;
    private ImageView iv_emoticons_checked;
    private ImageView locationImgview;
    /** 从页面传入的ChatVO */
    private ChatVO chatvo;
    private String chatId;
    private String fromAccountNo;
    private String doctorAccountNo;
    private String doctorName;
    private String patientName;
    private String voiceName;
    private String voiceLength;
    /**
     * True while voice mode is on: the hold-to-talk label replaces the text box and onTouchEvent
     * handles recording. Only chatting_mode_btn toggles it.
     */
    private boolean btn_vocie = false;
    /**
     * Wall-clock milliseconds taken at press and at release. Their difference, rounded up to whole
     * seconds, decides whether a recording is long enough to send.
     */
    private long startVoiceT, endVoiceT;
    public String playMsgId;
    private MyApplication app;
    Intent chatServer;
    /**
     * Created in onCreate and shared by every saveChatRecord thread, so all those posts go through
     * one client instance.
     */
    private HttpClient httpClient;
    private File cameraFile;
    private int iconSize;
    
    private ProgressBar pb;
    @ViewInject(id=R.id.doctorlist_iv_select_city)
    private ImageView returnIv;
    @ViewInject(id=R.id.tv_network_unavailable_tip)
    private TextView networkTipTV;
    @ViewInject(id=R.id.ll_network_unavailable_tip)
    private RelativeLayout networkRL;
    @ViewInject(id=R.id.chat_iv_doctor_pic,click="click")
    private ImageView doctorInfoIv;
    @ViewInject(id=R.id.chat_iv_camera)
    private ImageView cameraImageView;
    @ViewInject(click="click",id=R.id.toback)
    private ImageView goBackIv;
    @ViewInject(id=R.id.chat_tv_tousername)
    private TextView doctorNameTV;
    @ViewInject(id=R.id.chat_iv_voice)
    private ImageView voiceRecordIV;
    
    /** REQUEST_CODE_COPY_AND_PASTE 粘贴 */
    public static final int REQUEST_CODE_COPY_AND_PASTE = 11;

    /**
     * 1 means idle and 2 means recording. See onTouchEvent.
     */
    private int flag = 1;
    /**
     * Created on the UI thread, so the delayed hint changes and the amplitude poll it runs may
     * touch views. stop() removes its poll and sleep callbacks.
     */
    private Handler mHandler = new Handler();
    /**
     * Opened in onCreate on afinal.db at version 2 with FinalDbUpdateListener. It is queried for
     * ChatVO rows by doctor account and for unread ChatRecord rows by chatId, and it stores new
     * ChatRecord rows.
     */
    private FinalDb finalDb;
    
    public static final int REQUEST_CODE_LOCAL = 19;
    /** 拍照 */
    public static final int REQUEST_CODE_CAMERA = 18;

    /** 发送联系人名片 */
    public static final int REQUEST_CODE_SEND_USER_CARD = 17;

    /** 发送名片的requestCode */
    public static final int REQUEST_CODE_SELECT_USER_CARD = 16;

    /** 下载语音 */
    public static final int REQUEST_CODE_DOWNLOAD_VOICE = 15;

    /** 下载视频 */
    public static final int REQUEST_CODE_DOWNLOAD_VIDEO = 13;

    /** 图库选择视频 */
    public static final int REQUEST_CODE_PICK_VIDEO = 12;

    /** 录制视频 */
    public static final int REQUEST_CODE_VIDEO = 14;

    
    /** 位置 */
    public static final int REQUEST_CODE_LOCATION = 8;

    /** 图片 */
    public static final int REQUEST_CODE_PICTURE = 7;
    
    /** 录音 */
    public static final int REQUEST_CODE_VOICE = 6;
    
    /** 发送文件 */
    public static final int REQUEST_CODE_FILE = 10;

    /** 网盘 */
    public static final int REQUEST_CODE_NET_DISK = 9;

    public static final int REQUEST_CODE_CLICK_DESTORY_IMG = 20;
    public static final int REQUEST_CODE_GROUP_DETAIL = 21;
    public static final int REQUEST_CODE_SELECT_VIDEO = 23;
    public static final int REQUEST_CODE_SELECT_FILE = 24;
    
    /** 消息列表中选中的位置 */
    public static int resendPos;
    
    public static final int RESULT_CODE_COPY = 1;
    public static final int RESULT_CODE_DELETE = 2;
    public static final int RESULT_CODE_FORWARD = 3;
    public static final int RESULT_CODE_OPEN = 4;
    public static final int RESULT_CODE_DWONLOAD = 5;
    public static final int REQUEST_CODE_ADD_TO_BLACKLIST = 25;
    public static final int RESULT_CODE_TO_CLOUD = 6;
    public static final int RESULT_CODE_EXIT_GROUP = 7;
    
    private Context context;
    private NewMessageBroadcastReceiver receiver;
    
    /** 屏幕宽度 */
    private int width;
    
    /** 是否下载结束 */
    private Boolean isDownloadDone;

    private List<ChatMsgEntity> historyMsgs = new ArrayList<ChatMsgEntity>();
    private boolean isShosrt = false;

    /**
     * Cleared by handler messages 8 and 9, which also end the pull-to-refresh animation.
     */
    private Boolean isDownloading;
    private Boolean isDbDataDone;
    
    /** 聊天对象名 */
    private String toChatUsername;
    
    /**
     * Messages per history page. A shorter page ends paging.
     */
    private final int pagesize = 20;
    /**
     * Starts true and only ever turns false, in loadHistoryData; once false, a pull only closes
     * the refresh header.
     */
    private boolean haveMoreData = true;
    private boolean isLoading;
    private List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();
    /**
     * Reset to 1 whenever a new ChatVO is adopted, in loadChat's reply and in onNewIntent, and set
     * directly by getData.
     */
    private int pageNumber = 1;

    /** 录音音量图片切换 */
    private Handler micImageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            micImage.setImageDrawable(micImages[msg.what]);
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("ChatActivity", "onCreate");
        
        super.onCreate(savedInstanceState);
        
        context = this;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_chat);
        
        // 放宽线程策略
        if (android.os.Build.VERSION.SDK_INT > 9) {
            // Applied to the UI thread above API 9: permitAll turns off StrictMode detection of
            // disk and network work there, such as the database queries in onCreate.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        
        // 监测网络
        if (NetworkUtil.isNetworkAvail(context)) {
            // The network banner is decided once here; nothing else in this class updates it when
            // connectivity changes later.
            networkRL.setVisibility(View.GONE);
        } else {
            networkTipTV.setText("当前网络不可用，请检查您的网络配置");
            networkRL.setVisibility(View.VISIBLE);
        }
        
        // 初始化数据库
        finalDb = FinalDb.create(MyApplication.getInstance(), "afinal.db", true, 2, new FinalDbUpdateListener());
        // 初始化httpclient
        httpClient = new DefaultHttpClient();
        
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        
        // 设置ListView的下拉刷新监听
        mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        mListView.setOnScrollListener(this);
        ((PullToRefreshListView)mListView).setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadHistoryData();
            }
        });
        
        // 初始化窗口大小
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // widthPixels is the width in the current orientation, so the avatar size depends on the
        // orientation at creation.
        width = dm.widthPixels;
        // Avatar size is a quarter of the screen width below 800 px, otherwise a fixed 200. For
        // example, 720 px gives 180.
        if(width < 800) {
            iconSize = width / 4;
        } else {
            iconSize = 200;
        }
        
        // 初始化现场
        isDownloadDone = false;
        isDownloading = false;
        isDbDataDone = false;
        
        // 设置默认参数
        voiceLength = "2";
        
        // 获取聊天对象ID
        toChatUsername = getIntent().getStringExtra("userId");
        // A null userId leaves doctorAccountNo unset here; it may still come from a ChatVO in
        // initView.
        if (toChatUsername != null) {
            doctorAccountNo = toChatUsername;
            // 如果是客服账号，隐藏头像
            if (toChatUsername.equals("BriroVikTeam") || toChatUsername.equals("serviceteam") || toChatUsername.equals("renxinteam")) {
                // Hiding the avatar also removes the only control on this screen that opens the
                // doctor detail screen.
                doctorInfoIv.setVisibility(View.GONE);
            }
        } 
        // 此Activity只针对单聊
        chatType = CHATTYPE_SINGLE;
        // 设置我方账号
        fromAccountNo = getSharedPreferences("data", MODE_PRIVATE).getString(
                                    "loginname", "");
        // 获取当前Conversation对象
        conversation = EMChatManager.getInstance().getConversation(toChatUsername);
        // 把此Conversation标为已读
        conversation.resetUnreadMsgCount();
        // 初始化Adapter
        adapter = new MessageAdapter(this, conversation, fromAccountNo, chatType);
        // The adapter reads messages straight from conversation, so the send methods only add to
        // the conversation and call refresh.
        mListView.setAdapter(adapter);
        // Starts the list on the newest message.
        mListView.setSelection(mListView.getCount() - 1);
        
        // 语音部分
        voiceRecorder = new VoiceRecorder(micImageHandler);
        
        // Used for setCurrentChatTo: initView stores the open doctor there and every exit path
        // resets it to an empty string.
        app = (MyApplication) getApplication();
        
        
        // 获取Intent中传递过来的参数
        chatvo = (ChatVO) getIntent().getSerializableExtra("chat");
        // The intent's ChatVO takes precedence. Without it, the database is searched only when the
        // intent brought a chatId other than empty or the text "null".
        if (chatvo == null) {
            chatId = getIntent().getStringExtra("chatId");
            // 使用chatId从数据库中读取
            if (chatId != null && !chatId.equals("") && !chatId.equals("null")) {
                Log.e("ChatActivity得到chatId", chatId);
                // This lookup matches on doctorAccountNo alone and keeps the first row, while
                // onNewIntent also matches the patient account.
                List<ChatVO> chatVOList = finalDb
                        .findAllByWhere(ChatVO.class, "doctorAccountNo='" + escapeSql(doctorAccountNo) + "'");
                if (chatVOList != null && chatVOList.size() > 0) {
                    chatvo = chatVOList.get(0);
                    Log.e("chatVOList!=null", "chatVOList长度"+chatVOList.size());
                } else {
                    Log.e("chatVOList==null", "使用chatId用数据库读取失败");
                }
            } else {
                // A missing or unusable chatId becomes an empty string rather than null.
                chatId = "";
            }
        }
        
        // 从服务器拉取当前聊天对象ChatVO
        if (chatvo == null && doctorAccountNo != null) {
            // 从服务器读取
            loadChat(chatId, doctorAccountNo, fromAccountNo);
        }
        
        // Runs before any server reply, so the header reflects only the intent or database ChatVO;
        // a loadChat result rebuilds it later through message 7.
        initView();
        
        // EditText
        mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);
        // ProgressBar
        pb = (ProgressBar) findViewById(R.id.formclient_pb);
        // 发送按钮
        sendBtn = (Button) findViewById(R.id.btn_send);
        // 语音按钮
        mBtnRcd = (TextView) findViewById(R.id.btn_rcd);
        // 聊天方式按钮图标
        chatting_mode_btn = (ImageView)findViewById(R.id.ivPopUp);
        // 声音变化图标
        volume = (ImageView)findViewById(R.id.volume);
        // 语音发送提示窗
        rcChat_popup = this.findViewById(R.id.rcChat_popup);
        // -----采用同图标-----
        img1 = (ImageView) this.findViewById(R.id.img1);
        sc_img1 = (ImageView) this.findViewById(R.id.sc_img1);
        // ------------------
        // 删除提示
        del_re = (LinearLayout)this.findViewById(R.id.del_re);
        // 录音中提示
        voice_rcd_hint_rcding = (LinearLayout)this.findViewById(R.id.voice_rcd_hint_rcding);
        // 录音准备中提示
        voice_rcd_hint_loading = (LinearLayout)this.findViewById(R.id.voice_rcd_hint_loading);
        // 录制过短提示
        voice_rcd_hint_tooshort = (LinearLayout)this.findViewById(R.id.voice_rcd_hint_tooshort);
        //录音
        mSensor = new SoundMeter();

        // 监听声音按钮
        chatting_mode_btn.setOnClickListener(new OnClickListener(){
            // Toggles between text and voice input. Text mode shows the edit box and forces the
            // keyboard; voice mode shows the hold-to-talk label and hides the keyboard. INVISIBLE,
            // not GONE, keeps each hidden view's space so the input row does not reflow.
            public void onClick(View v) {
                // 如果当前是语音状态
                if (btn_vocie) {
                    mBtnRcd.setVisibility(View.INVISIBLE);
                    mEditTextContent.setVisibility(View.VISIBLE);
                    btn_vocie = false;
                    chatting_mode_btn.setImageResource(R.drawable.chatting_setmode_voice_btn_normal);
                    /**弹出键盘*/
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
                } else {
                    /**显示录音按钮*/
                    mBtnRcd.setVisibility(View.VISIBLE);
                    /**隐藏输入框*/
                    mEditTextContent.setVisibility(View.INVISIBLE);
                    /**切换按钮*/
                    chatting_mode_btn.setImageResource(R.drawable.chatting_setmode_msg_btn_normal);
                    btn_vocie = true;
                    /**隐藏键盘*/
                    InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                }
            }
        });
        
        // 按住说话(录音功能)
        mBtnRcd.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the event unconsumed by this listener; unless the label
                // itself consumes it, the press reaches the activity's onTouchEvent, where
                // recording is handled.
                return false;
            }   
        });
        
        // EditText编辑框监听
        mEditTextContent.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text present shows the send button and hides the mode toggle. Empty text
                // reverses this.
                if (TextUtils.isEmpty(s)) {
                    // 没有要发送的文本，不能发送，不能点击
                    sendBtn.setVisibility(View.INVISIBLE);
                    chatting_mode_btn.setVisibility(View.VISIBLE);
                } else {
                    // 有要发送的文本
                    sendBtn.setVisibility(View.VISIBLE);
                    chatting_mode_btn.setVisibility(View.INVISIBLE);
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        
        // 打开相机
        cameraImageView = (ImageView) findViewById(R.id.chat_iv_camera);
        cameraImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 must stay in step with case 1 in onActivityResult, which passes
                // the returned intent to handlePic.
                startActivityForResult(new Intent(ChatActivity.this, SelectPicPopupWindow.class),
                        1);
            }
        });
        
        // 发送按钮监听
        sendBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //发送文本消息
                if (!NetworkUtil.isNetworkAvail(context)) {
                    // Without network the text stays in the box, because the box is cleared only
                    // in the other branch.
                    Toast.makeText(context, "请检查网络", Toast.LENGTH_LONG).show();
                } else {
                    try {
                        String content = mEditTextContent.getText().toString();
                        // Any non-empty text is sent, including text made only of spaces.
                        if (content.length() > 0) {
                            // 封装消息成entity
                            ChatMsgEntity msg = new ChatMsgEntity(
                                                fromAccountNo,
                                                UtilDate.getDate(), 
                                                UtilDate.getTime(),
                                                content, 
                                                ChatRecord.MESSAGE_SEND, 
                                                "text",
                                                fromAccountNo, 
                                                doctorAccountNo, 
                                                "",
                                                chatvo);
                            // 发送
                            sendText(content, msg);
                        }
                        // The box is cleared even when nothing was sent.
                        mEditTextContent.setText("");
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
            
        });
        
        // ------注册广播接收器START------
        // 接受推送消息的广播接收者
        receiver = new NewMessageBroadcastReceiver();
        // All three receivers use priority 5 and are unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
        // 设置广播的优先级别
        intentFilter.setPriority(5);
        // This receiver gets new-message broadcasts for every peer and filters by sender itself.
        registerReceiver(receiver, intentFilter);

        // 注册一个ack回执消息的BroadcastReceiver
        IntentFilter ackMessageIntentFilter = new IntentFilter(EMChatManager.getInstance()
                .getAckMessageBroadcastAction());
        ackMessageIntentFilter.setPriority(5);
        registerReceiver(ackMessageReceiver, ackMessageIntentFilter);
        
        // 注册回执消息的接收监听
        IntentFilter deliveryAckMessageIntentFilter = new IntentFilter(EMChatManager.getInstance()
                .getDeliveryAckMessageBroadcastAction());
        deliveryAckMessageIntentFilter.setPriority(5);
        registerReceiver(deliveryAckMessageReceiver, deliveryAckMessageIntentFilter);
        // ------注册广播接收器END------
        
        // ---设置标志位，避免推送消息进入通知栏---
        EMChatManager.getInstance().activityResumed();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the current chat target set in initView.
        app.setCurrentChatTo("");
        Log.e("ChatActivity", "onDestroy");
        // 取消注册广播接收器
        try {
            // Each unregister is wrapped because unregistering a receiver that is not registered
            // throws IllegalArgumentException.
            unregisterReceiver(receiver);
            receiver = null;
        } catch (Exception e) {
        }
        // The ack and delivery receivers share one try block, so if the first unregister throws,
        // the second is skipped.
        try {
            unregisterReceiver(ackMessageReceiver);
            ackMessageReceiver = null;
            
            unregisterReceiver(deliveryAckMessageReceiver);
            deliveryAckMessageReceiver = null;
        } catch (Exception e) {
        }
    }
    
    private void init() {
    }
    
    /**
     * 发送文本消息
     * @param content
     * @param msg
     */
    private void sendText(String content, ChatMsgEntity msg) {
        // Empty content sends nothing. The message is added to the conversation before sending, so
        // it appears at once and is updated in place when the callback reports the result.
        if (content.length() > 0) {
            // 封装发送的消息
            final EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
            // The id is kept so the callback can find this message in the conversation and set its
            // status.
            String msgId = message.getMsgId();
            // chatType is set to CHATTYPE_SINGLE in onCreate, so this branch applies only if that
            // assignment changes.
            if (chatType == CHATTYPE_GROUP)
                message.setChatType(ChatType.GroupChat);
            TextMessageBody txtBody = new TextMessageBody(content);
            // 设置消息body
            message.addBody(txtBody);
            // 设置要发给谁,用户username或者群聊groupid
            message.setReceipt(toChatUsername);
            // 把消息加入到此会话对象中
            conversation.addMessage(message);
            // 通知adapter有消息变动
            adapter.refresh();
            // The new message shows at once in its initial state; the callback later redraws it as
            // sent or failed.
            mListView.setSelection(mListView.getCount() - 1);
            EMChatManager.getInstance().sendMessage(message, new EMCallBack(){

                @Override
                public void onSuccess() {
                    // 修改消息已发送状态
                    conversation.getMessage(msgId).status = Status.SUCCESS;
                    // The callback may arrive off the UI thread, so the redraw is posted to it
                    // with runOnUiThread; the status field itself is set on the callback thread.
                    runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            adapter.refresh();
                            mListView.setSelection(mListView.getCount() - 1);
                        }
                    });
                }

                @Override
                public void onError(int code, String error) {
                    // 修改消息失败状态
                    conversation.getMessage(msgId).status = Status.FAIL;
                    runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            adapter.refresh();
                            mListView.setSelection(mListView.getCount() - 1);
                        }
                    });
                }

                @Override
                public void onProgress(int progress, String status) {
                }
            });
        }
    }
    
    /**
     * 发送语音消息
     * @param filePath
     * @param fileName
     * @param length
     * @param msg
     */
    private void sendVoice(String filePath, String fileName, String length, ChatMsgEntity msg) {
        // A missing file returns without any message. A non-numeric length makes parseInt throw,
        // and the catch below drops the send.
        if (!(new File(filePath).exists())) {
            return;
        }
        try {
            final EMMessage message = EMMessage.createSendMessage(EMMessage.Type.VOICE);
            String msgId = message.getMsgId();
            if (chatType == CHATTYPE_GROUP)
                message.setChatType(ChatType.GroupChat);
            message.setReceipt(toChatUsername);
            // The length is whole seconds as a string, for example "4" after a 3200 ms press.
            int len = Integer.parseInt(length);
            VoiceMessageBody body = new VoiceMessageBody(new File(filePath), len);
            message.addBody(body);
            conversation.addMessage(message);
            adapter.refresh();
            mListView.setSelection(mListView.getCount() - 1);
            // Unlike text sends, the voice callbacks redraw without scrolling to the bottom.
            EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

                @Override
                public void onSuccess() {
                    conversation.getMessage(msgId).status = Status.SUCCESS;
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            adapter.refresh();
                        }
                    });
                }

                @Override
                public void onProgress(int arg0, String arg1) {
                }

                @Override
                public void onError(int arg0, String arg1) {
                    conversation.getMessage(msgId).status = Status.FAIL;
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            adapter.refresh();
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 发送图片
     * @param msg
     * @param filePath
     */
    private void sendPicture(ChatMsgEntity msg, String filePath) {
        // Builds an IMAGE message for the current peer from the file at filePath, adds it to the
        // conversation and redraws with the newest row selected.
        String to = toChatUsername;
        final EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
        String msgId = message.getMsgId();
        if (chatType == CHATTYPE_GROUP)
            message.setChatType(ChatType.GroupChat);
        message.setReceipt(to);
        ImageMessageBody body = new ImageMessageBody(new File(filePath));
        
        message.addBody(body);
        conversation.addMessage(message);
        
        adapter.refresh();
        mListView.setSelection(mListView.getCount() - 1);
    }
    
    /**
     * 下拉刷新聊天记录
     */
    private void loadHistoryData() {
        // Loads up to pagesize (20) messages older than the first shown item. A short page ends
        // paging. For example, 12 results set haveMoreData to false and select position 12, which
        // keeps the previous top message in view.
        // An empty chat has no first message to page back from.
        if (!isLoading && haveMoreData && adapter.getCount() > 0) {
            List<EMMessage> messages = conversation.loadMoreMsgFromDB(adapter.getItem(0).getMsgId(), pagesize);
            int selection = 0;
            if (messages != null && messages.size() > 0) {
                if (messages.size() != pagesize)
                    haveMoreData = false;
                selection = messages.size();
            } else {
                haveMoreData = false;
            }

            isLoading = false;
            ((PullToRefreshListView)mListView).onRefreshComplete();
            adapter.notifyDataSetChanged();
            // NORMAL mode is needed here; under ALWAYS_SCROLL the setSelection below would be
            // overridden by a jump to the bottom.
            mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            mListView.setSelection(selection);
        } else {
            ((PullToRefreshListView)mListView).onRefreshComplete();
        }
    }
    
    /**
     * Message codes: 1 redraw list, 2 show progress at 0/100, 3 set progress from arg1, 4 hide
     * progress, 6 restore bottom-pinned scrolling, 7 rebuild header and icons, 8 history loaded, 9
     * history failed, 10 finish, 60 connecting toast. The handler is created with the activity, so
     * these run on the UI thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case 1:
                // Message 1 only redraws existing rows; the avatar threads and uploadFile send it
                // so newly cached images show.
                adapter.notifyDataSetChanged();
                break;
            case 2:
                // Resets the bar only when it is hidden, so a repeated message 2 does not clear
                // progress already shown.
                if (pb.getVisibility() == View.GONE) {
                    pb.setMax(100);
                    pb.setProgress(0);
                    pb.setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                // arg1 is a percentage against the maximum of 100 set by message 2.
                int percent = msg.arg1;
                pb.setProgress(percent);
                break;
            case 4:
                pb.setVisibility(View.GONE);
                break;
            case 6:
                // Message 6 puts the list back into bottom-pinned mode; getData is its only
                // sender, and only when a page has messages.
                mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                break;
            case 7:
                // Message 7 rebuilds the header and avatars from the current chatvo; loadChat and
                // every uploadFile outcome send it.
                initView();
                break;
            case 8:
                ((PullToRefreshListView)mListView).onRefreshComplete();
                isDownloading = false;
                // Nothing changes unless historyMsgs holds entries; the list is then left in
                // NORMAL mode. For example, 20 entries with items already loaded select position
                // 20.
                if (historyMsgs.size() > 0) {
                    List<ChatMsgEntity> addHistoryList = new ArrayList<ChatMsgEntity>();
                    for (ChatMsgEntity obj : historyMsgs) {
                        addHistoryList.add(obj);
                    }
                    if (addHistoryList.size() > 0) {
                        List<ChatMsgEntity> copyList = new ArrayList<ChatMsgEntity>();
                        copyList.addAll(mDataArrays);
                    }
                    mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                    if (mDataArrays.size() == 0) {
                        mListView.setSelection(9);
                    } else {
                        // 处理历史消息
                        if (historyMsgs.size() == 0) {
                            mListView.setSelection(1);
                        } else {
                            // 第一个可以看见的item -- 第一页最后一条消息的位置
                            mListView.setSelection(historyMsgs.size());
                        }
                    }
                }
                break;
            case 9:
                ((PullToRefreshListView)mListView).onRefreshComplete();
                isDownloading = false;
                // A failed history load only ends the refresh and shows a toast.
                Toast.makeText(context, "历史聊天记录加载失败", Toast.LENGTH_LONG).show();
                break;
            case 10:
                // Message 10 is sent 500 ms after the back paths, which have already called
                // finish.
                finish();
                break;
            case 60:
                Toast.makeText(context, "正在连接服务器", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
            }
        }
    };
    
    private void initView() {
        try {
            // A null chatvo leaves the header unchanged. A null chat id makes toString throw, and
            // the catch then skips the remaining setup.
            if (chatvo!=null) {
                Log.e("chatvo", "!=null");
                // chatId comes from the ChatVO whenever one is present, replacing any value from
                // the intent.
                chatId = chatvo.getChatId().toString();
                doctorName = chatvo.getDoctorName();
                doctorAccountNo = chatvo.getDoctorAccountNo();
                // Marks this doctor as the open chat in the application; onDestroy and the exit
                // paths reset it to an empty string.
                app.setCurrentChatTo(doctorAccountNo);
                doctorName = chatvo.getDoctorName();
                StringBuilder builder = new StringBuilder();
                // The title is the doctor name followed directly by the department name, with no
                // separator.
                builder.append(doctorName);
                builder.append(chatvo.getDepartmentName());
                String doctorInfo = builder.toString();
                doctorNameTV.setText(doctorInfo);
                // Avatars load after the title is set, and initIcon catches its own exceptions, so
                // an avatar failure cannot leave the title unset.
                initIcon(chatvo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Each avatar is skipped when its account is null or the ImageCache already holds a bitmap. A
     * file on disk is loaded in memory; otherwise it is downloaded once per URL.
     */
    private void initIcon(final ChatVO chatvo) {
        try {
            // 如果头像文件不存在，下载，保存
            String iconFileDir = Environment.getExternalStorageDirectory() + "/brirovik/account/icon/";
            if (chatvo.getDoctorAccountNo() != null
                            && ImageCache.getInstance().getBitmap(chatvo.getDoctorAccountNo()) == null) {
                // 判断图片文件是否存在
                if (chatvo.getDoctorPic() != null && !chatvo.getDoctorPic().equals("")) {
                    // The extension is taken from the last ".". For example, "a/b.png" gives
                    // ".png". A name without "." makes substring throw, and the outer catch then
                    // ends the method, skipping the patient avatar as well.
                    String format = chatvo.getDoctorPic().substring(chatvo.getDoctorPic().lastIndexOf("."));
                    // For example, doctor account d1 with picture pics/a.jpg gives a file named
                    // d1.jpg in the icon directory.
                    final String iconFilePath = iconFileDir + File.separator + chatvo.getDoctorAccountNo() + format;
                    final File iconFile = new File(iconFilePath);
                    if (iconFile.exists()) {
                        // A file on disk is decoded on the calling thread, which is the UI thread
                        // for onCreate, onNewIntent and message 7.
                        ImageCache.getInstance().save(chatvo.getDoctorAccountNo(), 
                                BitmapUtil.getBitmap(iconFilePath));
                        handler.sendEmptyMessage(1);
                    } else {
                        String doctorPic = chatvo.getDoctorPic();
                        String url;
                        // A bare file name gets the account media prefix. Anything containing "/"
                        // is treated as a path on the image host.
                        if (doctorPic.indexOf("/") < 0) {
                            // For example, a.jpg is appended to the account media path, while
                            // /x/a.jpg is appended to the image host as is.
                            url = "https://image.chatclinic.example/media/account/" + doctorPic;
                        } else {
                            url = "https://image.chatclinic.example" + doctorPic;
                        }
                        // The downloading mark keeps a second call from starting a parallel
                        // download of the same URL.
                        if (!ImageCache.getInstance().isDownloading(url)) {
                            // 标记正在下载
                            ImageCache.getInstance().addDownloadingUrl(url);
                            // 开始下载
                            new Thread() {
                                public void run() {
                                    try {
                                        // url is captured as an effectively final local, so each
                                        // thread downloads the address chosen when it was started.
                                        URL iconUrl = new URL(url);
                                        InputStream is = iconUrl.openStream();
                                        final Bitmap bm = BitmapFactory.decodeStream(is);
                                        // The bitmap goes into the memory cache before the disk
                                        // write, so the list can show it without waiting for the
                                        // file.
                                        is.close();
                                        // 保存到内存中
                                        ImageCache.getInstance().save(
                                                        chatvo.getDoctorAccountNo(), bm);
                                        // 更新ui
                                        handler.sendEmptyMessage(1);
                                        // 当前线程下载结束后保存图片进本地文件
                                        // 降低本线程优先级以节约CPU时间片,等待UI更新
                                        setPriority(Thread.MIN_PRIORITY);
                                        // yield only hints the scheduler; the disk write that
                                        // follows is not otherwise delayed.
                                        Thread.yield();
                                        // 保存头像文件
                                        try {
                                            // The file holds PNG data whatever extension its name
                                            // has, and the next call finds it again by that same
                                            // name.
                                            iconFile.createNewFile();
                                            FileOutputStream fos = new FileOutputStream(iconFile);
                                            bm.compress(CompressFormat.PNG, 100, fos);
                                            fos.flush();
                                            fos.close();
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                    } catch (IOException e) {
                                        // Only IOException records a download failure for the URL.
                                        // Other errors end the thread without recording one.
                                        ImageCache.getInstance().recordDownloadFailure(url);
                                        e.printStackTrace();
                                    }
                                    super.run();
                                }
                            }.start();
                        }
                    }
                }
            }
            
            // Same flow as the doctor avatar, keyed by the patient account.
            if (chatvo.getPatientAccountNo() != null
                            && ImageCache.getInstance().getBitmap(chatvo.getPatientAccountNo()) == null) {
                // 判断图片文件是否存在
                if (chatvo.getPatientPic() != null && !chatvo.getPatientPic().equals("")) {
                    // The patient avatar uses the same extension rule, so a patient picture
                    // without a dot also ends the method through the outer catch.
                    String format = chatvo.getPatientPic().substring(chatvo.getPatientPic().lastIndexOf("."));
                    final String iconFilePath = iconFileDir + File.separator + chatvo.getPatientAccountNo() + format;
                    final File iconFile = new File(iconFilePath);
                    if (iconFile.exists()) {
                        ImageCache.getInstance().save(chatvo.getPatientAccountNo(), BitmapUtil.getBitmap(iconFilePath));
                        handler.sendEmptyMessage(1);
                    } else {
                        String patientPic = chatvo.getPatientPic();
                        String url;
                        if (patientPic.indexOf("/") < 0) {
                            url = "https://image.chatclinic.example/media/account/" + patientPic;
                        } else {
                            url = "https://image.chatclinic.example" + patientPic;
                        }
                        if (!ImageCache.getInstance().isDownloading(url)) {
                            // 标记正在下载
                            ImageCache.getInstance().addDownloadingUrl(url);
                            // 开始下载
                            new Thread() {
                                public void run() {
                                    try {
                                        URL iconUrl = new URL(url);
                                        InputStream is = iconUrl.openStream();
                                        final Bitmap bm = BitmapFactory.decodeStream(is);
                                        is.close();
                                        // 保存到内存中
                                        ImageCache.getInstance().save(
                                                        chatvo.getPatientAccountNo(), bm);
                                        // 更新ui
                                        handler.sendEmptyMessage(1);
                                        // 当前线程下载结束后保存图片进本地文件
                                        // 降低本线程优先级以节约CPU时间片,等待UI更新
                                        setPriority(Thread.MIN_PRIORITY);
                                        Thread.yield();
                                        // 保存头像文件
                                        try {
                                            iconFile.createNewFile();
                                            FileOutputStream fos = new FileOutputStream(iconFile);
                                            bm.compress(CompressFormat.PNG, 100, fos);
                                            fos.flush();
                                            fos.close();
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                    } catch (IOException e) {
                                        ImageCache.getInstance().recordDownloadFailure(
                                                        url);
                                        e.printStackTrace();
                                    }
                                    super.run();
                                }
                            }.start();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // 从服务器查询当前聊天对象ChatVO
    private void loadChat(String chatId, String doctorAccountNo, String patientAccountNo) {
        // Without network nothing is requested. The request uses a 5000 ms timeout and 2 retries.
        if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
            try {
                String url = "https://im.chatclinic.example/gateway/getChatVO.action";
                AjaxParams params = new AjaxParams();
                if (chatId == null)
                    chatId = "";
                // chatId is sent as an empty string whatever the argument holds.
                params.put("chatId", "");
                Log.e("chatId", chatId);

                if (doctorAccountNo == null)
                    doctorAccountNo = "";
                // The server's fromAccountNo is the patient and its toAccountNo the doctor; the
                // two logs below name them the other way round.
                params.put("fromAccountNo", patientAccountNo);
                Log.e("fromAccountNo", doctorAccountNo);

                if (patientAccountNo == null)
                    patientAccountNo = "";
                params.put("toAccountNo", doctorAccountNo);
                Log.e("toAccountNo", patientAccountNo);
                FinalHttp finalHttp = new FinalHttp();
                finalHttp.configTimeout(5000);
                finalHttp.configRequestExecutionRetryCount(2);
                finalHttp.post(url, params, new AjaxCallBack<String>() {
                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        // Failures are only passed to the base class: chatvo stays as it was and
                        // the header is not rebuilt.
                        super.onFailure(t, errorNo, strMsg);
                    }

                    @Override
                    public void onSuccess(String t) {
                        Log.e("收到LoadChat返回值", t);
                        Gson gson = new Gson();
                        // Replaces chatvo with the parsed reply. A non-null result resets paging
                        // and rebuilds the header on the UI thread through message 7.
                        chatvo = gson.fromJson(t, ChatVO.class);
                        if (chatvo != null) {
                            // A new ChatVO restarts paging at page 1 and marks local data as not
                            // yet loaded.
                            pageNumber = 1;
                            isDbDataDone = false;
                            handler.sendEmptyMessage(7);
                        }
                        super.onSuccess(t);
                    }

                    @Override
                    public void onLoading(long count, long current) {
                        super.onLoading(count, current);
                    }

                });
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The login name is reread from preferences only while no messages are loaded.
        if (mDataArrays.size() <= 0) {
            fromAccountNo = getSharedPreferences("data", MODE_PRIVATE).getString("loginname", "");
        }
    }
    
    /**
     * 保存聊天记录.
     * @param comFlag 收到 or 发送      ChatRecord.MESSAGE_SEND OR  ChatRecord.MESSAGE_RECEIVED
     * @param read   已读 未读          ChatRecord.UNREAD OR   ChatRecord.READ
     */
    private ChatRecord saveChatToLocal(String fromAccountNo,String toAccountNo,String content,String contentType,String chatId, int comFlag, String read,String chatRecordId){
        // Returns the stored record, or null when building or saving it threw.
        ChatRecord record = null;
        try {
            record = new ChatRecord();
            record.setFromAccountNo(fromAccountNo);
            record.setToAccountNo(toAccountNo);
            record.setContent(content);
            record.setContentType(contentType);
            record.setChatId(chatId);
            // Non-text records also store their content as the file name.
            if (!contentType.equals("text")) {
                // For images and voice the content is the file name, for example a voice_ name
                // from onTouchEvent.
                record.setFileName(content);
            }
            // Date, time and numeric date come from the same instant, so they always agree.
            Date current = new Date();
            record.setDate(UtilDate.formateDateToString(current, UtilDate.DATE_EN));
            record.setTime(UtilDate.formateDateToString(current, UtilDate.TIME_EN));
            record.setDateint(UtilDate.getDateLong(current)+"");
            record.setComFlag(comFlag);
            record.setRead(read);

            // Without a server id the record is saved with none set.
            if (chatRecordId!=null) {
                record.setChatRecordId(chatRecordId);
            }
            // Any exception from the insert is caught below and turns the result into null.
            finalDb.saveBindId(record);
        } catch (Exception e) {
            record = null;
            e.printStackTrace();
        }
        return record;
    }
    
    /**
     * 向服务器副本发送聊天记录.
     * @param msg      消息
     * @param filePath 文件路径
     * @param msgId    消息id
     */
    private boolean saveChatRecord(final ChatMsgEntity msg,String filePath,final String msgId){
        // Without network nothing is posted and the method still returns false.
        boolean isv = false;
        if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
            // The post runs on its own thread, so the returned flag is always false and says
            // nothing about the post's outcome.
            new Thread(){
                public void run() {
                    HttpPost httpPost = new HttpPost("https://im.chatclinic.example/gateway/addChatRecord.action");
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    // The account fields are read when the thread runs, not when this method is
                    // called, so a later onNewIntent or onResume can change what is posted.
                    params.add(new BasicNameValuePair("fromAccountNo", fromAccountNo));
                    params.add(new BasicNameValuePair("toAccountNo", doctorAccountNo));
                    params.add(new BasicNameValuePair("contentType", msg.getMsgType()));
                    params.add(new BasicNameValuePair("messageId", msgId));
                    
                    Log.e("chatId", chatId);
                    Log.e("fromAccountNo", fromAccountNo);
                    try {
                        httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8")); 
                        // Runs on the shared httpClient from onCreate; any exception during the
                        // request or parsing is only printed.
                        HttpResponse response = httpClient.execute(httpPost);
                        HttpEntity entity = response.getEntity();
                        InputStream is = entity.getContent();
                        BufferedReader br = new BufferedReader(new InputStreamReader(is));
                        // Only the first line of the reply is parsed as JSON.
                        String line = br.readLine();
                        Log.e("收到提交聊天记录返回值", line);
                        Gson gson = new Gson();
                        Result result = gson.fromJson(line, Result.class);
                        if (result != null && result.getErrorCode() != null) {
                            "ACK".equals(result.getErrorCode());
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    super.run();
                };
            }.start();
        }
        return isv;
    }
    
    /**
     * 上传图片或语音.
     * @param chatRecordId  聊天记录在本服务器上数据库中的Id
     * @param contentType   类型 Image OR  Vedio
     * @param filePath      文件路径
     */
    public void uploadFile(String chatRecordId, String content, String contentType,
            final String filePath, final String mess) {
        // All metadata travels in the query string; the multipart body carries only the file part
        // named file.
        String requestUrl = "https://im.chatclinic.example/gateway/uploadPic.action" + "?chatRecordId=" + chatRecordId + "&contentType=" + contentType
                        + "&fromAccountNo=" + fromAccountNo + "&content=" + content;
        try {
            // The list is redrawn before the upload starts.
            handler.sendEmptyMessage(1);
            File file = new File(filePath);
            com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
            // The upload uses 3 retries and a 15000 ms timeout. Success, rejection and failure all
            // post message 7 to rebuild the view.
            client.setMaxRetriesAndTimeout(3, 15000);
            com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
            // A missing file makes put throw FileNotFoundException, handled below by rebuilding
            // the view.
            params.put("file", file);
            client.post(requestUrl, params,
                            new com.loopj.android.http.AsyncHttpResponseHandler() {

                                @Override
                                public void onSuccess(int statusCode,
                                                org.apache.http.Header[] headers, byte[] responseBody) {
                                    Gson gson = new Gson();
                                    Result result = gson.fromJson(new String(
                                                    responseBody), Result.class);
                                    if (result != null
                                                    && result.getErrorCode() != null
                                                    && "ACK".equals(result
                                                                    .getErrorCode())) {
                                        // 服务器接收文件成功后更新ui
                                        handler.sendEmptyMessage(7);
                                    } else {
                                        handler.sendEmptyMessage(7);
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode,
                                                org.apache.http.Header[] headers, byte[] responseBody,
                                                Throwable error) {
                                    // A failed upload shows a short toast before the rebuild.
                                    Toast.makeText(ChatActivity.this, "失败",
                                                    Toast.LENGTH_LONG).show();
                                    handler.sendEmptyMessage(7);
                                }
                            });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(7);
        }
    }
    
    
    @Override
    protected void onNewIntent(Intent intent) {
        Log.e("ChatActivity", "onNewIntent");
        // An intent delivered to this running instance may carry a ChatVO directly or only a
        // userId.
        ChatVO tempchatvo = (ChatVO) intent.getSerializableExtra("chat");
        if (tempchatvo == null) {
            Log.e("chatvo==null", "使用chatId用数据库读取失败");
            // Without a ChatVO the peer comes from userId; a null userId leaves the current chat
            // as it was.
            toChatUsername = intent.getStringExtra("userId");
            if (toChatUsername != null) {
                doctorAccountNo = toChatUsername;
                // 获取当前Conversation对象
                conversation = EMChatManager.getInstance().getConversation(toChatUsername);
                // 把此Conversation标为已读
                conversation.resetUnreadMsgCount();
                // 初始化Adapter
                adapter = new MessageAdapter(this, conversation, fromAccountNo, chatType);
                // The conversation and adapter are replaced so the list shows the new peer's
                // messages.
                mListView.setAdapter(adapter);
                // Here the database match needs both the doctor and the logged-in patient. When
                // nothing is found, the server is asked only if no chatvo is held or its doctor
                // differs from the new one.
                List<ChatVO> chatVOList = finalDb
                        .findAllByWhere(ChatVO.class, "doctorAccountNo='" + escapeSql(doctorAccountNo) +
                                "' and patientAccountNo='" + escapeSql(fromAccountNo) + "'");
                if (chatVOList != null && chatVOList.size() > 0) {
                    tempchatvo = chatVOList.get(0);
                }
                Log.e("chatActivity", "数据库读取ChatVO失败");
                
                // 从服务器拉取当前聊天对象ChatVO
                if (tempchatvo == null && doctorAccountNo != null && (chatvo == null || !doctorAccountNo.equals(chatvo.getDoctorAccountNo()))) {
                    // 从服务器读取
                    loadChat("", doctorAccountNo, fromAccountNo);
                }
            }
        }
        
        if (tempchatvo != null) {
            // The chat is switched only when the doctor changes and the patient equals the
            // logged-in account. Otherwise the current chat stays.
            if (tempchatvo.getDoctorAccountNo() != null && (chatvo == null || !tempchatvo.getDoctorAccountNo().equals(chatvo.getDoctorAccountNo()))
                            && tempchatvo.getPatientAccountNo() != null && tempchatvo.getPatientAccountNo().equals(fromAccountNo)) {
                chatvo = tempchatvo;
                // initView runs before paging is reset, taking chatId, title and avatars from the
                // new ChatVO.
                initView();
                pageNumber = 1;
                isDbDataDone = false;
            }
        }
        
        super.onNewIntent(intent);
    }
    
    /**
     *  接收消息广播接收者
     */
    private class NewMessageBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // abortBroadcast only works on ordered broadcasts. Here it keeps this priority-5
            // broadcast from reaching lower-priority receivers while this activity is registered.
            abortBroadcast();
            // 消息id
            String msgId = intent.getStringExtra("msgid");
            // The full message is fetched from the chat manager by the id carried in the
            // broadcast.
            EMMessage message = EMChatManager.getInstance().getMessage(msgId);
            Log.e("收到消息", message.getBody().toString());
            String username = intent.getStringExtra("from");
            // 如果这条消息来自的是群聊，groupid就是这条消息的to字段
            if (message.getChatType() == ChatType.GroupChat) {
                // For group messages the group id takes the sender's place, so the comparison
                // below uses the group.
                username = message.getTo();
            }
            // 如果是当前会话的消息，刷新聊天页面
            if (username.equals(toChatUsername)) {
                // Messages from other peers are not shown here, yet the abort above already kept
                // their broadcast from lower-priority receivers. For the current peer the
                // conversation is fetched again and the list moves to the newest message.
                conversation = EMChatManager.getInstance().getConversation(toChatUsername);
                adapter.refresh();
                mListView.setSelection(mListView.getCount() - 1);
            }
        }
    }
    
    
    /**
     * 自己封装旧版本保存消息对象
     */
    private EMMessage createReceivedTextMsg(String from){
        // Builds a received IMAGE-type message with an empty body, addressed to patientName and
        // stamped with the current time.
        EMMessage msg = EMMessage.createReceiveMessage(EMMessage.Type.IMAGE);
        ImageMessageBody body = new ImageMessageBody();
        msg.addBody(body);
        msg.setFrom(from);
        msg.setTo(patientName);
        msg.setMsgTime(System.currentTimeMillis());
        return msg;
    }
    
    /**
     *  ack回执消息BroadcastReceiver
     */
    private BroadcastReceiver ackMessageReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            abortBroadcast();

            String msgid = intent.getStringExtra("msgid");
            String from = intent.getStringExtra("from");

            // The ack is matched in the sender's conversation. A missing conversation or message
            // is ignored, but the adapter is still notified.
            EMConversation conversation = EMChatManager.getInstance().getConversation(from);
            if (conversation != null) {
                // 把message设为已读
                EMMessage msg = conversation.getMessage(msgid);
                if (msg != null) {
                    msg.isAcked = true;
                }
            }
            adapter.notifyDataSetChanged();
        }
    };
    
    /**
     * 消息回执BroadcastReceiver
     */
    private BroadcastReceiver deliveryAckMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            abortBroadcast();

            String msgid = intent.getStringExtra("msgid");
            String from = intent.getStringExtra("from");

            // Same lookup as the ack receiver, but this marks delivery instead of read.
            EMConversation conversation = EMChatManager.getInstance().getConversation(from);
            if (conversation != null) {
                // 把message设为已送达
                EMMessage msg = conversation.getMessage(msgid);
                if (msg != null) {
                    msg.isDelivered = true;
                }
            }
            adapter.notifyDataSetChanged();
        }
    };
    
    /**
     * 处理选图、消息菜单和重发的返回结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are told apart by request code first, then by result code for the message menu.
        switch (requestCode) {
        // Request code 1 comes from the camera picker opened by cameraImageView. A cancelled
        // result with null data is ignored.
        case 1:
            if (data != null) {
                handlePic(data);
            }
            break;
        case REQUEST_CODE_CONTEXT_MENU:
            switch (resultCode) {
            case RESULT_CODE_COPY: // 复制消息
                
                // position defaults to -1 when the extra is absent.
                EMMessage copyMsg = adapter.getItem(data
                        .getIntExtra("position", -1));
                // The copy action assumes the chosen message has a text body.
                clipboard.setText(((TextMessageBody) copyMsg.getBody()).getMessage());
                
                break;
            case RESULT_CODE_DELETE: // 删除消息
                EMMessage deleteMsg = adapter.getItem(data.getIntExtra("position", -1));
                // Removal goes by message id, then refresh rebuilds the rows from the
                // conversation.
                conversation.removeMessage(deleteMsg.getMsgId());
                adapter.refresh();
                // Selects the row above the deleted one. For example, deleting position 5 selects
                // 4.
                mListView.setSelection(data.getIntExtra("position", adapter.getCount()) - 1);
                break;

            default:
                break;
            }
            break;
        case REQUEST_CODE_RESEND:
            // A resend result ignores resultCode and data; the position comes from the static
            // resendPos.
            resendMessage();
            break;
        default:
            break;
        }
    }
    
    /**
     * 处理图片
     * @param data
     */
    private void handlePic(Intent data) {
        try {
            Bitmap image = null;
            // Image sources in priority order: a file path extra, then the data Uri, then the
            // "data" parcelable.
            String takePicPath = data.getStringExtra("brirovikTackPictureFilePath");
            // An empty path string counts as absent, so the Uri is tried next.
            if (takePicPath != null && !takePicPath.equals("")) {
                Log.e("获取发送图片路径", "获取发送图片路径");
                image = BitmapUtil.getScaledBitmap(takePicPath);
            } else {
                Uri mImageCaptureUri = data.getData();
                if (mImageCaptureUri != null) {
                    try {
                        Log.e("从Uri获取发送图片", "从Uri获取发送图片");
                        // Decodes the full image through the content resolver; a failure leaves
                        // image null and nothing is sent.
                        image = android.provider.MediaStore.Images.Media.getBitmap(
                                        getContentResolver(), mImageCaptureUri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Log.e("从Parcel获取发送图片", "从Parcel获取发送图片");
                        image = extras.getParcelable("data");
                    }
                }
            }
            if (image != null) {
                // Each picture is named by the current second through createFileName, with the jpg
                // extension.
                String imageName = createFileName("jpg");
                // 封装消息
                ChatMsgEntity msg = new ChatMsgEntity(
                        fromAccountNo, 
                        UtilDate.getDate(), 
                        UtilDate.getTime(), 
                        imageName, 
                        0, 
                        "img",
                        fromAccountNo, 
                        doctorAccountNo, 
                        "", 
                        chatvo);
                String filePath = "";
                // Pictures are saved directly in brirovik on external storage, the same folder
                // that holds voice recordings.
                String picDir = Environment.getExternalStorageDirectory() + "/brirovik/";
                try {
                    Log.e("===群聊发送图片===", "保存图片到本地");
                    // If saving fails, filePath stays "" and is still passed to sendPicture.
                    filePath = savePhotoToSDCard(picDir, imageName, image);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sendPicture(msg, filePath);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 保存Bitmap到SD卡文件
     * @param photoName 文件名
     * @param photoBitmap 文件
     * @return 文件保存路径
     */
    public String savePhotoToSDCard(String path, String photoName, Bitmap photoBitmap) {
        // Returns "" when external storage is not mounted. On a write failure the partial file is
        // deleted, but its path is still returned.
        String filePath = "";
        // The directory is created on demand; an existing file of the same name is overwritten.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // 创建文件
            File photoFile = new File(path, photoName);
            filePath = photoFile.getAbsolutePath();

            FileOutputStream fileOutputStream = null;
            try {
                photoFile.createNewFile();
                fileOutputStream = new FileOutputStream(photoFile);
                if (photoBitmap != null) {
                    // JPEG at quality 90; the stream is flushed only when compression reports
                    // success, and closed in every case in finally.
                    if (photoBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream)) {
                        fileOutputStream.flush();
                    }
                }
            } catch (FileNotFoundException e) {
                photoFile.delete();
                e.printStackTrace();
            } catch (IOException e) {
                photoFile.delete();
                e.printStackTrace();
            } finally {
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return filePath;
    }
    
    public String createFileName(String fileType) {
        Date date = new Date(System.currentTimeMillis());
        // Yields img_yyyyMMdd_HHmmss plus the extension. Two calls within the same second return
        // the same name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("'img'_yyyyMMdd_HHmmss");
        String fileName = dateFormat.format(date) + "." + fileType;
        return fileName;
    }

    /**
     * 重发消息
     */
    private void resendMessage() {
        // resendPos is static, so it is shared by all instances of this activity. It indexes the
        // conversation, not the adapter.
        EMMessage msg = conversation.getMessage(resendPos);
        // Puts the message back to CREATE and redraws it.
        msg.status = EMMessage.Status.CREATE;
        adapter.refresh();
        // The list is moved to resendPos, the same index used in the conversation.
        mListView.setSelection(resendPos);
        
    }
    
    /**
     * Request code whose result calls resendMessage.
     */
    public static final int REQUEST_CODE_RESEND = 26;
    
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }
    
    private LinearLayout del_re;
    
    //按住说话start
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // 判断手机是否有SD卡
        boolean sdCardExist = Environment.getExternalStorageDirectory().exists();
        // The storage check runs on every touch event, before the voice-mode test, and returns
        // false when storage is missing.
        if (!sdCardExist) {
            Toast.makeText(this, "No SDCard", Toast.LENGTH_LONG).show();
            return false;
        }
        
        // Outside voice mode every event goes straight to the default handling at the end.
        if(btn_vocie){
            // 删除区域
            int[] del_location = new int[2];
            // 录制区域
            int[] location = new int[2];
            
            // Both rectangles are measured on every event, so layout changes between events are
            // picked up.
            mBtnRcd.getLocationInWindow(location); // 获取在当前窗口内的绝对坐标
            int btn_rc_Y = location[1];
            int btn_rc_X = location[0];
            
            del_re.getLocationInWindow(del_location); // 获取在当前窗口内的绝对坐标
            int del_Y = del_location[1];
            int del_x = del_location[0];
            // flag acts as a two-state gate: 1 means idle and 2 means recording. A DOWN only
            // starts recording from 1, and an UP only finishes from 2, so a stray UP or a second
            // DOWN is ignored.
            if (event.getAction() == MotionEvent.ACTION_DOWN && flag == 1) {
                if (!Environment.getExternalStorageDirectory().exists()) {
                    Toast.makeText(this, "No SDCard", Toast.LENGTH_LONG).show();
                    return false;
                }
                // Both sides are window coordinates. A press counts only if it lands below and to
                // the right of the record button's top-left corner.
                if (event.getY() > btn_rc_Y && event.getX() > btn_rc_X) {//判断手势按下的位置是否是语音录制按钮的范围内
                    // The popup opens in its loading state; after 300 ms the delayed task swaps in
                    // the recording hint.
                    mBtnRcd.setBackgroundResource(R.drawable.voice_rcd_btn_pressed);
                    rcChat_popup.setVisibility(View.VISIBLE);
                    
                    voice_rcd_hint_loading.setVisibility(View.VISIBLE);
                    voice_rcd_hint_rcding.setVisibility(View.GONE);
                    voice_rcd_hint_tooshort.setVisibility(View.GONE);
                    mHandler.postDelayed(new Runnable() { 
                        public void run() {
                            // isShosrt is set when a press ends as too short. This check stops the
                            // 300 ms delayed task from switching to the recording hint after the
                            // short-recording hint is already showing.
                            if (!isShosrt) {
                                voice_rcd_hint_loading.setVisibility(View.GONE);
                                voice_rcd_hint_rcding.setVisibility(View.VISIBLE);
                            }
                        }
                    }, 300);
                    img1.setVisibility(View.VISIBLE);
                    del_re.setVisibility(View.GONE);
                    // The start time is taken before the meter starts, so the measured length
                    // includes the meter's start-up time.
                    startVoiceT = new Date().getTime();
                    Log.e("录音开始时间","=startVoiceT=="+startVoiceT);
                    Date date = new Date(System.currentTimeMillis());
                    // Voice files are named by the second they start. The same name is used below
                    // for deletion and sending under external storage /brirovik/.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("'voice'_yyyyMMdd_HHmmss");
                    voiceName = dateFormat.format(date);
                    
                    // start passes the name to the sound meter and schedules the first amplitude
                    // poll.
                    start(voiceName);
                    flag = 2;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP && flag == 2) {// 松开手势时执行录制完成
                mBtnRcd.setBackgroundResource(R.drawable.voice_rcd_btn_nor);
                // Releasing inside the bounds of del_re cancels the recording: it stops the
                // sensor, resets flag to 1 and deletes the file.
                if (event.getY() >= del_Y
                        && event.getY() <= del_Y + del_re.getHeight()
                        && event.getX() >= del_x
                        && event.getX() <= del_x + del_re.getWidth()) {
                    rcChat_popup.setVisibility(View.GONE);
                    img1.setVisibility(View.VISIBLE);
                    del_re.setVisibility(View.GONE);
                    // stop ends polling before the meter; the cancelled file is then removed from
                    // brirovik on external storage.
                    stop();
                    flag = 1;
                    File file = new File(Environment.getExternalStorageDirectory() + "/brirovik/"+voiceName);
                    if (file.exists()) {
                        file.delete();
                    }
                } else {
                    voice_rcd_hint_rcding.setVisibility(View.GONE);
                    stop();
                    // The release time is taken after the meter has stopped.
                    endVoiceT = new Date().getTime();
                    flag = 1;
                    // Rounds the press duration up to whole seconds. For example, 2000 ms gives
                    // (2000+999)/1000 = 2 and 2001 ms gives 3, so only presses longer than 2000 ms
                    // pass the check below.
                    int time = (int) ((endVoiceT - startVoiceT + 999) / 1000);
                    Log.i("录音时间", "===" + time + "===秒==endVoiceT==" + endVoiceT + "=startVoiceT==" + startVoiceT);
                    // Recordings under 3 rounded seconds are deleted and never sent. The "too
                    // short" hint stays up for 500 ms, and returning false skips the sending
                    // branch.
                    if (time < 3) {
                        isShosrt = true;
                        File file = new File(Environment.getExternalStorageDirectory() + "/brirovik/"+voiceName);
                        if (file.exists()) {
                            file.delete();
                        }
                        voice_rcd_hint_loading.setVisibility(View.GONE);
                        voice_rcd_hint_rcding.setVisibility(View.GONE);
                        voice_rcd_hint_tooshort.setVisibility(View.VISIBLE);
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                voice_rcd_hint_tooshort.setVisibility(View.GONE);
                                rcChat_popup.setVisibility(View.GONE);
                                isShosrt = false;
                            }
                        }, 500);
                        return false;
                    }
                    // For example, a 2500 ms press gives (2500+999)/1000 = 3, stored as "3" and
                    // parsed back to 3 in sendVoice.
                    voiceLength = time + "";
                    // ----发送语音
                    saveChatToLocal(doctorAccountNo, fromAccountNo, voiceName,
                            "vedio", chatId, ChatRecord.MESSAGE_SEND, ChatRecord.UNREAD, null);
                    // This entity carries the literal text chatRecordId and is passed to sendVoice
                    // with the file path.
                    ChatMsgEntity msg = new ChatMsgEntity(
                            fromAccountNo, UtilDate.getDate(), UtilDate.getTime(), voiceName,
                            0, "vedio",
                            fromAccountNo, doctorAccountNo, "chatRecordId", chatvo);
                    // The popup closes before sending; a missing file makes sendVoice return
                    // without a message.
                    rcChat_popup.setVisibility(View.GONE);
                    String recordFilePath = Environment.getExternalStorageDirectory()
                                    + "/brirovik/" + voiceName;
                    sendVoice(recordFilePath,voiceName,voiceLength,msg);
                }
            }
            // While recording mode is on, any event above the record button's top edge switches to
            // the cancel hint. If the point is also over del_re, the hint is highlighted and
            // animated.
            if (event.getY() < btn_rc_Y) {// 手势按下的位置不在语音录制按钮的范围内
                // Both animations are loaded on every such event; the second startAnimation
                // replaces the first on sc_img1.
                Animation mLitteAnimation = AnimationUtils.loadAnimation(this,
                        R.anim.cancel_rc);
                Animation mBigAnimation = AnimationUtils.loadAnimation(this,
                        R.anim.cancel_rc2);
                img1.setVisibility(View.GONE);
                del_re.setVisibility(View.VISIBLE);
                del_re.setBackgroundResource(R.drawable.voice_rcd_cancel_bg);
                if (event.getY() >= del_Y
                        && event.getY() <= del_Y + del_re.getHeight()
                        && event.getX() >= del_x
                        && event.getX() <= del_x + del_re.getWidth()) {
                    del_re.setBackgroundResource(R.drawable.voice_rcd_cancel_bg_focused);
                    sc_img1.startAnimation(mLitteAnimation);
                    sc_img1.startAnimation(mBigAnimation);
                }
            } else {
                // Back over the button, the microphone image returns and the cancel area is hidden
                // with its background cleared.
                img1.setVisibility(View.VISIBLE);
                del_re.setVisibility(View.GONE);
                del_re.setBackgroundResource(0);
            }
        }
        // The default handling decides the return value for every event that did not return early.
        return super.onTouchEvent(event);
    }

    //录音相关的几个private方法
    //按住说话end
    private void start(String name) {
        mSensor.start(name);
        // The first poll runs POLL_INTERVAL ms after start; mPollTask then reposts itself.
        mHandler.postDelayed(mPollTask, POLL_INTERVAL);
    }

    private void stop() {
        // Pending callbacks are removed before the sensor stops, so no poll reads the amplitude
        // after stop.
        mHandler.removeCallbacks(mSleepTask);
        mHandler.removeCallbacks(mPollTask);
        // The volume image is reset to the lowest level.
        mSensor.stop();
        volume.setImageResource(R.drawable.amp1);
    }

    private Runnable mSleepTask = new Runnable() {
        public void run() {
            stop();
        }
    };
    private Runnable mPollTask = new Runnable() {
        public void run() {
            // Reads the meter on the UI thread, since mHandler was created there.
            double amp = mSensor.getAmplitude();
            updateDisplay(amp);
            // The poll reposts itself every POLL_INTERVAL ms. It only ends when stop() removes it.
            mHandler.postDelayed(mPollTask, POLL_INTERVAL);

        }
    };
    
    private void updateDisplay(double signalEMA) {

        // The amplitude is truncated to an int and mapped in steps of two. For example, 5.9
        // becomes 5 and shows amp3. Values of 12 or more, and negatives, fall to amp7.
        switch ((int) signalEMA) {
        case 0:
        case 1:
            volume.setImageResource(R.drawable.amp1);
            break;
        case 2:
        case 3:
            volume.setImageResource(R.drawable.amp2);

            break;
        case 4:
        case 5:
            volume.setImageResource(R.drawable.amp3);
            break;
        case 6:
        case 7:
            volume.setImageResource(R.drawable.amp4);
            break;
        case 8:
        case 9:
            volume.setImageResource(R.drawable.amp5);
            break;
        case 10:
        case 11:
            volume.setImageResource(R.drawable.amp6);
            break;
        default:
            volume.setImageResource(R.drawable.amp7);
            break;
        }
    }
    
    /**
     * 聊天初始化
     * @param context
     * @param fromAccountNo
     * @param toAccountNo
     * @param pageNumber
     */
    private void getData(final Context context, final String fromAccountNo,
            final String toAccountNo, Integer pageNumber) {
        this.pageNumber = pageNumber;
        // Loads a page on a background thread and posts message 6 after 150 ms when any message
        // came back. loadPageMsgs always returns an empty list, so message 6 is not posted from
        // here.
        new Thread() {
            public void run() {
                List<ChatMsgEntity> msgs = loadPageMsgs();
                for (ChatMsgEntity entity : msgs) {
                }
                if (msgs.size() > 0) {
                    handler.sendEmptyMessageDelayed(6, 150);
                }
                super.run();
            };
        }.start();
        // Read status is updated only with network, so the local part inside that method also runs
        // only on this path.
        if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
            // 更新未读聊天记录标记
            updateChatRecordsReadStatus();
        }
    }
    
    /**
     * 加载一页消息，当前返回空列表
     */
    private List<ChatMsgEntity> loadPageMsgs() {
        List<ChatMsgEntity> msgs = new ArrayList<ChatMsgEntity>();
        return msgs;
    }

    @Override
    public void onScroll(AbsListView view, int first, int visibleItemCount,
            int end) {
        
        
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onPause() {
        Log.e("ChatActivity", "onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.e("ChatActivity", "onStop");
        super.onStop();
    }
    
    // 点击回退
    public void click(View v) {
        switch (v.getId()) {
        // 回退建
        case R.id.toback:
            // Same exit path as the back key.
            app.setCurrentChatTo("");
            // Opens IndexActivity and finishes this screen.
            Intent intent2 = new Intent();
            intent2.setClass(this, IndexActivity.class);
            startActivity(intent2);
            handler.sendEmptyMessageDelayed(10, 500);
            finish();
            break;
        case R.id.chat_iv_doctor_pic:
            // The detail screen is opened by action name with the doctor account as its only
            // extra; nothing happens while the doctor is unknown.
            if (doctorAccountNo!=null) {
                Intent intent = new Intent();
                intent.setAction("com.brirovik.patient.activity.doctordetail");
                intent.putExtra("doctorAccountNo", doctorAccountNo);
                Log.e("chatActivity传递doctorAccountNo", doctorAccountNo);
                startActivity(intent);
            }
            break;

        default:
        break;
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Stays false unless the key reaches the default handling.
        boolean isKeyDown = false;  
        // Back opens IndexActivity and finishes. Message 10 also calls finish after 500 ms.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            app.setCurrentChatTo("");
            //结束Activity&从栈中移除该Activity
            Intent intent2 = new Intent();
            intent2.setClass(this, IndexActivity.class);
            startActivity(intent2);
            handler.sendEmptyMessageDelayed(10, 500);
            finish();
        } else {
            // Home, menu and power each clear the chat target and finish, and return false.
            if (keyCode == KeyEvent.KEYCODE_HOME) {
                app.setCurrentChatTo("");
                finish();
            } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                app.setCurrentChatTo("");
                finish();
            } else if (keyCode == KeyEvent.KEYCODE_POWER) {
                app.setCurrentChatTo("");
                finish();
            } else {
                isKeyDown = super.onKeyDown(keyCode, event);
            }
        }
        return isKeyDown;
    }
    
    

    /**
     * Rewrites the file rotated when EXIF reports 90, 180 or 270 degrees. Only the decoded
     * original is recycled here.
     */
    private void handlePicDegree(String tempFilePath) {
        // The whole file is decoded at full size, even when no rotation is needed.
        Bitmap cameraBitmap = BitmapFactory.decodeFile(tempFilePath);
        File file = new File(tempFilePath);
        int degree = readPictureDegree(file.getAbsolutePath());
        // Zero means no rotation, and the file is left as it is.
        if (degree > 0) {
            rotaingImageView(degree, cameraBitmap, tempFilePath);
        }
        cameraBitmap.recycle();
    }

    /**
     * Returns a new rotated bitmap and overwrites filePath with it as JPEG quality 90.
     */
    public static Bitmap rotaingImageView(int angle, Bitmap bitmap,String filePath) {
        // 旋转图片 动作
        Matrix matrix = new Matrix();
        // 创建操作图片用的matrix对象
        matrix.postRotate(angle);
        // 创建旋转后的位图对象
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                         bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The rotated bitmap overwrites the source file before being returned.
        savaPhotoToLocal(resizedBitmap,filePath);
        return resizedBitmap;
    }

    /** 
     * 读取图像属性：旋转的角度 
     * @param path 图像绝对路径 
     * @return degree旋转的角度 
     */  
    public  static int readPictureDegree(String path){
        int degree  = 0;  
        try {   
            ExifInterface exifInterface = new ExifInterface(path);   
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,   
                            ExifInterface.ORIENTATION_NORMAL);   
            // Only plain rotations map to degrees. Flipped and other orientations give 0, as does
            // an IOException.
            switch (orientation) {   
            case ExifInterface.ORIENTATION_ROTATE_90:   
                degree = 90;   
                break;   
            case ExifInterface.ORIENTATION_ROTATE_180:   
                degree = 180;   
                break;   
            case ExifInterface.ORIENTATION_ROTATE_270:   
                degree = 270;
                break;  
            default:
                break;
            }             
        } catch (IOException e) {   
        	e.printStackTrace();   
        }   
        return degree;   
    } 

    /**
     * 保存图片到本地
     * @param bitmap
     */
    public static void savaPhotoToLocal(Bitmap bitmap,String filePath) {
        FileOutputStream fileOut;
        try {
            fileOut = new FileOutputStream(filePath);
            // Writes JPEG at quality 90, replacing the file's previous content.
            bitmap.compress(CompressFormat.JPEG, 90, fileOut);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新用户聊天记录为已读.
     */
    private void updateChatRecordsReadStatus() {
        try {
            // 先更改本地数据为已读
            List<ChatRecord> unReadRecords = finalDb.findAllByWhere(
                            ChatRecord.class, " read='" + ChatRecord.UNREAD + "' and "
                                            + "chatId" + "='" + escapeSql(chatId) + "'");
            // Local rows are marked read one update at a time, before the server call.
            if (unReadRecords != null && unReadRecords.size() > 0) {
                for (ChatRecord r : unReadRecords) {
                    r.setRead(ChatRecord.READ);
                    finalDb.update(r);
                }
            }
            // 向服务器副本批量更新记录为已读
            if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
                String url = "https://im.chatclinic.example/gateway/batchUpdateChatRecordReadStatus.action";
                AjaxParams params = new AjaxParams();
                // The logged-in account is sent as toAccountNo with the current chatId; the local
                // update above filters by chatId and unread status only.
                params.put("toAccountNo", fromAccountNo);
                params.put("chatId", chatId);
                Log.e("提交批量更新未读为已读", fromAccountNo + "+" + chatId);
                FinalHttp finalHttp = new FinalHttp();
                // Timeout 15000 ms and up to 10 retries; the reply is only logged.
                finalHttp.configTimeout(15000);
                finalHttp.configRequestExecutionRetryCount(10);
                finalHttp.post(url, params, new AjaxCallBack<String>() {
                    
                    @Override
                    public void onSuccess(String t) {
                        Log.e("批量更新用户聊天记录为已读返回值", t);
                        super.onSuccess(t);
                    }
                    
                });
            }
            
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * 转义SQL条件值中的单引号，null原样返回
     */
    private static String escapeSql(String value) {
        // Doubles single quotes for use inside '...' literals. For example, a'b becomes a''b.
        return value == null ? null : value.replace("'", "''");
    }
    
}
