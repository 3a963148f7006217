/*
 * Shows the chat rooms of the user's chosen city, caches them in a local database and refreshes
 * them in the background. When the view is created, the city is read from shared preferences (or a
 * city picker is opened) and the rows cached for that city are listed. On resume, a thread either
 * rebuilds the room list from the XMPP connection and then asks an HTTP endpoint for member counts
 * and joined flags, or only runs the HTTP step. Worker threads hand results to the handler, which
 * swaps the shown list and rewrites the cached rows. The isUpdatingChatGroup flag keeps a new
 * refresh chain from starting while one is running.
 */
package com.brirovik.patient.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brirovik.model.ChatGroup;
import com.brirovik.patient.activity.ChatActivity;
import com.brirovik.patient.activity.GroupDetailActivity;
import com.brirovik.patient.activity.OpenCityActivity;
import com.brirovik.patient.activity.R;
import com.brirovik.patient.adapter.ChatGroupAdapter;
import com.brirovik.patient.application.MyApplication;
import com.brirovik.util.ChatConnection;
import com.brirovik.util.NetworkUtil;
import com.brirovik.util.UtilDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the scroll listener to track when the list reaches its end, and the database update
 * listener so FinalDb calls onUpgrade on this fragment.
 */
public class GroupChatListFragment extends Fragment implements
        AbsListView.OnScrollListener, FinalDb.DbUpdateListener {

    /**
     * Index of the last visible row, written by onScroll and compared with the adapter's last
     * index in onScrollStateChanged.
     */
    private int visibleLastIndex = 0; // 下拉情况
    private int pageNumber = 1;
    private int totalPage = 1;

    private Context context;
    private String getCity;
    private SharedPreferences sharedata;

    /**
     * Pipe-separated account numbers of joined groups; a room counts as joined when its account
     * number occurs anywhere in this string.
     */
    private String mGroupListString;
    private String mAccountNo;

    @ViewInject(id = R.id.groupchat_list)
    private ListView recordslist;
    @ViewInject(id = R.id.grouplist_tv_city, click = "click")
    private TextView cityTV;
    @ViewInject(id = R.id.grouplist_iv_select_city, click = "click")
    private ImageView selectCityIV;

    private ChatGroupAdapter groupListAdapter;

    private String cityId = "";
    private String cityName;
    private String cityPinYin;

    private List<ChatGroup> chatGroupList;
    /**
     * List built by the worker threads and HTTP callbacks; it only reaches the screen when handler
     * message 1 copies it into chatGroupList.
     */
    private List<ChatGroup> tempChatGroupList;
    private List<HostedRoom> roomList;
    private FinalDb finalDb;
    /**
     * Set before any refresh thread starts and cleared by handler messages or a failed HTTP call,
     * so onResume and onActivityResult do not start a second chain.
     */
    private boolean isUpdatingChatGroup;
    private String today;
    /**
     * True when the stored update date for this city differs from today, so room descriptions are
     * re-saved to preferences at most once per day per city.
     */
    private boolean updateGroupDetail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        getCity = "";
        chatGroupList = new ArrayList<>();
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        mAccountNo=sharedata.getString("loginname", "");
        // Appends a separator to the stored list, so a stored "|a|b" is held as "|a|b|".
        mGroupListString=sharedata.getString("grouplist"+mAccountNo, "")+"|";
        cityId = sharedata.getString("cityId", "");
        isUpdatingChatGroup=false;
        // Opens the database at schema version 2 with this fragment as listener, so onUpgrade
        // below handles older stored schemas.
        finalDb= FinalDb.create(MyApplication.getInstance(), "afinal.db",true,2,this);
        // The update date is keyed by city, so switching cities can trigger a fresh description
        // download even on the same day.
        String updateDate=sharedata.getString("groupdetailupdatedate"+cityId,"");
        Date currentDate=new Date();
        today= UtilDate.formateDateToString(currentDate,UtilDate.DATE_EN);
        if(today.equals(updateDate)){
            updateGroupDetail=false;
            Log.e("updateGroupDetail","false");
        }else {
            updateGroupDetail=true;
            Log.e("updateGroupDetail","true");
        }
        Log.e("groupfragement", "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.fragment_grouplist, container, false);
        FinalActivity.initInjectedView(this, viewRoot);
        selectCityIV = (ImageView) viewRoot.findViewById(R.id.doctorlist_iv_select_city);
        // Reloads the city from preferences before the query, so the cached rows match the current
        // cityId; with no city saved it opens the picker instead.
        getDefaultCity();
        try{
        	// Reads cached rows for this city; on any failure an empty list is used so the adapter
        	// always gets a non-null list.
        	chatGroupList=finalDb.findAllByWhere(ChatGroup.class, "cityId='"+cityId+"'");
        }catch (Exception e) {
			e.printStackTrace();
			chatGroupList=new ArrayList<ChatGroup>();
		}
        Log.e("groupListFragment","从数据库读到"+chatGroupList.size()+"条记录");
        initView();
        Log.e("groupfragement", "onCreateView");

        return viewRoot;
    }

    @Override
    public void onResume() {
        // Before the first rebuild tempChatGroupList is null, so the first resume takes the full
        // XMPP rebuild path; later resumes with data shown only refresh member counts over HTTP.
        if(chatGroupList==null||chatGroupList.size()==0||tempChatGroupList==null||tempChatGroupList.size()==0){
            if(NetworkUtil.isNetworkAvail(MyApplication.getInstance())){
                if(!isUpdatingChatGroup){
                    // The flag is set on the main thread before the thread starts, so a quick
                    // second resume sees it and starts nothing.
                    isUpdatingChatGroup=true;
                    new getRoomInfoThread().start();
                }
            }
        }else{
            if(NetworkUtil.isNetworkAvail(MyApplication.getInstance())){
                if(!isUpdatingChatGroup){
                    isUpdatingChatGroup=true;
                    new UpdateGroupMemberNumberThread().start();
                }
            }
        }
        Log.e("groupfragement", "onResume");
        super.onResume();
    }

    /**
     * Refreshes the city id, name and pinyin from preferences. With no id or name it opens
     * OpenCityActivity with request code 2, and the choice comes back through onActivityResult;
     * otherwise it shows the city name.
     */
    private String getDefaultCity() {
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        cityId = sharedata.getString("cityId", "");
        cityName = sharedata.getString("cityName", "");
        cityPinYin=sharedata.getString("cityNamePinYin","");
        if (cityId == null || "".equals(cityId) || cityName==null||cityName.equals("")) {
            Intent intent = new Intent();
            intent.putExtra("others",false);
            intent.setClass(context, OpenCityActivity.class);
            startActivityForResult(intent, 2);
        } else {
            cityTV.setText(cityName);
        }
        return cityId;
    }

    /**
     * Runs on a worker thread and fills roomList with the hosted rooms of the current city. For an
     * empty or "0" city id the list becomes empty. If fetching throws, roomList keeps whatever
     * value it had before.
     */
    private void getRooms() {
        if(cityId!=null&&!cityId.equals("0")&&!cityId.equals("")){
            try {
                roomList = ChatConnection.getInstance().getHostRooms();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (roomList != null && roomList.size() > 0) {
                // A null pinyin becomes empty so the prefix comparison below cannot throw; two
                // fixed city names override the stored pinyin.
                if(cityPinYin==null){
                    cityPinYin="";
                }
                if(cityName.equals("武汉市")){
                    cityPinYin="wuhan";
                }else if (cityName.equals("南京市")){
                    cityPinYin="nanjing";
                }
                // keep only rooms whose jid prefix matches the current city
                List<HostedRoom> tempList = new ArrayList<>(roomList);
                for (HostedRoom room : tempList) {
                    Log.i("得到room", room.getJid() + room.getName());
                    String jid = room.getJid();
                    // Rooms without an underscore are always kept. For "abc_12@host" the prefix
                    // "abc" is compared with cityPinYin, and the room is dropped unless they
                    // match.
                    if (jid.contains("_")){
                        if (!jid.substring(0, jid.indexOf("_")).equals(cityPinYin)) {
                            roomList.remove(room);
                        }
                    }
                    Log.e("cityId", cityId);
                }
                Log.e("room个数", roomList.size() + "");
            }
        }else{
            roomList=new ArrayList<HostedRoom>();
        }

    }


    /**
     * Builds a new adapter over the current chatGroupList and rebinds scroll and click listeners;
     * called at view creation and again each time the handler swaps in a refreshed list.
     */
    private void initView() {
        groupListAdapter = new ChatGroupAdapter(getActivity()
                .getApplicationContext(), chatGroupList);
        recordslist.setAdapter(groupListAdapter);
        recordslist.setOnScrollListener(this);
        recordslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long rowId) {
                ChatGroup chatGroup = (ChatGroup) adapterView.getItemAtPosition(position);
                Intent intent = new Intent();
                intent.putExtra("chatGroupJID",chatGroup.getGroupJID());
                intent.putExtra("chatGroupName",chatGroup.getGroupName());
                intent.putExtra("chatGroupDetail",chatGroup.getGroupDetail());
                Log.e("groupListFragment",chatGroup.getGroupDetail());
                // Joined groups open the chat screen directly, others open the detail screen; both
                // receive the JID, name and description extras.
                if(chatGroup.getJoined()){
                    intent.setClass(context, ChatActivity.class);
                }else{
                    intent.setClass(context,GroupDetailActivity.class);
                }
                startActivity(intent);
            }
        });
    }

    /**
     * Both the city label and the city icon open the city picker with request code 2, the same
     * path getDefaultCity takes when no city is saved.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.grouplist_iv_select_city:
            case R.id.grouplist_tv_city:
                Intent intent = new Intent();
                intent.putExtra("others",false);
                intent.setClass(context, OpenCityActivity.class);
                startActivityForResult(intent, 2);
                break;
            default:
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // When scrolling stops and the last visible row is the adapter's last item, pageNumber is
        // advanced and printed.
        int itemsLastIndex = groupListAdapter.getCount() - 1;
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && visibleLastIndex == itemsLastIndex) {
            pageNumber++;
            System.err.println(pageNumber);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // For example, 4 visible rows starting at row 5 give a last visible index of 8.
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;

    }

    @Override
    public void onPause() {
        Log.e("groupfragement", "onPause");
        super.onPause();
    }



    /**
     * Dispatches on resultCode, not requestCode. Result 0 just reloads the city; result 1 with
     * "getCity" equal to "success" reloads the city and starts a full room rebuild unless one is
     * running.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (resultCode) {
            case 0:
                getDefaultCity();
                break;
            case 1:
                getCity = intent.getStringExtra("getCity");
                if (getCity.equals("success")) {
                    getDefaultCity();
                    if(!isUpdatingChatGroup){
                        isUpdatingChatGroup=true;
                        new getRoomInfoThread().start();
                    }

                }
                break;

        }

    }


    /**
     * Posts the account number to the group endpoint and applies the returned member counts and
     * joined flags to chatGroupList, the shown list, in place; then asks the handler to swap in
     * tempChatGroupList.
     */
    private void getRoomsFromHttp(){

        try {
            AjaxParams params =new AjaxParams();
            params.put("fromAccountNo",mAccountNo);
            Log.e("GET_GROUP_CHAT_URL/fromAccountNo",mAccountNo);
            FinalHttp finalHttp=new FinalHttp();
            finalHttp.post("https://im.chat-service.example/gateway/getGroupChats.action", params, new AjaxCallBack<String>() {
                @Override
                public void onSuccess(String t) {
                    Log.e("收到已加入群组清单",t);
                    String updatedGroupList="";
                    try {
                        JSONObject jsonObject = new JSONObject(t);
                        if(jsonObject!=null){
                            // Only a response whose errorCode is "ACK" is applied; any other code
                            // leaves the groups unchanged, but message 1 is still sent.
                            if(jsonObject.getString("errorCode")!=null){
                                if("ACK".equals(jsonObject.getString("errorCode"))){
                                    JSONArray jsonArray=jsonObject.getJSONArray("groupMemberNum");
                                    for(int i = 0; i < jsonArray.length(); i++){
                                        JSONObject object=jsonArray.getJSONObject(i);
                                        String group=object.getString("groupAccountNo");
                                        // Each returned entry is matched by account number; joined
                                        // groups are appended as "|" plus the number, giving for
                                        // example "|g1|g2".
                                        for(ChatGroup c:chatGroupList){
                                            if(c.getGroupAccountNo().equals(group)){
                                                c.setMemberNumber(object.getString("memberNum"));
                                                if(object.getString("joined").equals("Y")){
                                                    c.setJoined(true);
                                                    updatedGroupList+="|"+group;
                                                }else{
                                                    c.setJoined(false);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The stored joined list is replaced only when the response marks at least one
                    // group joined, so a response with none joined keeps the previous list.
                    if(!updatedGroupList.equals("")){
                        mGroupListString=updatedGroupList;
                        sharedata.edit().putString("grouplist"+mAccountNo,mGroupListString).commit();
                    }
                    handler.sendEmptyMessage(1);
                    super.onSuccess(t);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Created with the no-argument constructor, so it runs messages on the looper of the thread
     * that builds the fragment; worker threads post here to touch views and the database.
     */
    private Handler handler=new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    Log.e("handler","收到Message1");
                    // Message 1: copies the fresh list into the shown list, rebinds the adapter,
                    // deletes this city's cached rows and saves each new row; a failing save is
                    // logged and the rest still save.
                    if(tempChatGroupList!=null&&tempChatGroupList.size()>0){
                        chatGroupList=new ArrayList<ChatGroup>(tempChatGroupList);
                        initView();
                        finalDb.deleteByWhere(ChatGroup.class, "cityId='"+cityId+"'");
                        for(ChatGroup chatGroup:tempChatGroupList){
                            try {
                                finalDb.save(chatGroup);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The refresh flag is cleared only in this branch, after the cache has
                        // been rewritten.
                        isUpdatingChatGroup=false;
                    }
                    break;
                // Message 2 comes from the room thread: with rooms found it starts the
                // member-count step, otherwise it ends the refresh by clearing the flag.
                case 2:
                    Log.e("handler","收到Message2");
                    if(tempChatGroupList!=null&&tempChatGroupList.size()>0){
                        new UpdateGroupMemberNumberThread().start();
                    }else{
                        isUpdatingChatGroup=false;
                    }
                    break;
            }
        }
    };

    /**
     * Called by FinalDb on schema version change. A LIMIT 0 query reads the column names of
     * t_chat_record without rows; if fromUserName is missing, both user name columns are added.
     * SQL errors are logged and the upgrade carries on.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Cursor cursor=null;
        try {
            // add the user name columns when the old table lacks them
            cursor = db.rawQuery("SELECT * FROM t_chat_record LIMIT 0", null);
            if (cursor!= null &&cursor.getColumnIndex("fromUserName") == -1) {
                db.execSQL("alter table t_chat_record add fromUserName varchar(50)");
                db.execSQL("alter table t_chat_record add toUserName varchar(50)");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // joined groups sort before groups not joined
    private class ContentComparator implements Comparator<ChatGroup> {
        @Override
        public int compare(ChatGroup chatGroup1, ChatGroup chatGroup2) {
            int result;
            if((chatGroup1.getJoined()==null)||(chatGroup2.getJoined()==null)){
                result=0;
            }else{
                if(chatGroup1.getJoined()){
                    if(chatGroup2.getJoined()){
                        result=0;
                    }else{
                        result=-1;
                    }
                }else{
                    if(chatGroup2.getJoined()){
                        result=1;
                    }else{
                        result=0;
                    }
                }
            }
            return result;
        }

    }

    /**
     * Builds tempChatGroupList from roomList: each room with an "@" in its JID is queried for its
     * room info, and rooms whose info cannot be read are skipped. It always finishes by sending
     * message 2, even when no room was found.
     */
    private class getRoomInfoThread extends Thread{
        @Override
        public void run() {
            Log.e("开启线程","读取群聊信息");
            getRooms();
            tempChatGroupList=new ArrayList<ChatGroup>();
            if(roomList!=null&&roomList.size()>0){
                for(HostedRoom room:roomList){
                    if(room.getJid().indexOf("@")>=0){
                        ChatGroup tempChatGroup=new ChatGroup();
                        tempChatGroup.setGroupJID(room.getJid());
                        tempChatGroup.setGroupName(room.getName());
                        RoomInfo roomInfo=null;
						try {
							roomInfo = MultiUserChat.getRoomInfo(ChatConnection.getInstance()
							        .getConnection(),
							        room.getJid());
						} catch (XMPPException e) {
							e.printStackTrace();
						}
                        if(roomInfo!=null){
                            tempChatGroup.setGroupDetail(roomInfo.getDescription());
                            tempChatGroup.setMemberNumber("");
                            // The account number is the JID before "@", so "abc_12@host" gives
                            // "abc_12".
                            String group=room.getJid().substring(0,room.getJid().indexOf("@"));
                            tempChatGroup.setGroupAccountNo(group);
                            // Joined is a substring test against the stored list, for example
                            // "abc_12" in "|abc_12|xyz|" is true.
                            tempChatGroup.setJoined(mGroupListString.indexOf(tempChatGroup.getGroupAccountNo())>=0);
                            tempChatGroup.setCityId(cityId);
                            tempChatGroupList.add(tempChatGroup);
                            // Descriptions are cached per group under "groupdetail" plus the
                            // account number, but only on the first rebuild of the day.
                            if(updateGroupDetail){
                                sharedata.edit().putString("groupdetail"+group,roomInfo.getDescription()).commit();
                                Log.e("保存groupDetail"+group,roomInfo.getDescription());
                            }
                        }
                    }
                }
                Log.e("得到chatGroup个数",tempChatGroupList.size()+"");
                // The date is stamped only when rooms were found, so an empty fetch leaves the
                // next rebuild free to save descriptions again.
                updateGroupDetail=false;
                sharedata.edit().putString("groupdetailupdatedate"+cityId,today).commit();
            }
            handler.sendEmptyMessage(2);
            super.run();
        }
    }

    /**
     * Posts the account number for member counts, joined flags, reminder and blacklist settings of
     * every group. The HTTP call is configured for a 6000 ms timeout with 2 retries.
     */
    private class UpdateGroupMemberNumberThread extends Thread{
        @Override
        public void run() {
            try {
                AjaxParams params =new AjaxParams();
                params.put("fromAccountNo",mAccountNo);
                Log.e("fromAccountNo",mAccountNo);
                FinalHttp finalHttp=new FinalHttp();
                finalHttp.configTimeout(6000);
                finalHttp.configRequestExecutionRetryCount(2);
                finalHttp.post("https://im.chat-service.example/gateway/getAllGroupMemberNum.action", params, new AjaxCallBack<String>() {
                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        // A failed call clears the flag, so the next resume can try again.
                        isUpdatingChatGroup=false;
                        super.onFailure(t, errorNo, strMsg);
                    }

                    @Override
                    public void onSuccess(String t) {
                        Log.e("收到已加入群组清单",t);
                        String updatedGroupList="";
                        try {
                            JSONObject jsonObject = new JSONObject(t);
                            if(jsonObject!=null){
                                if(jsonObject.getString("errorCode")!=null){
                                    if("ACK".equals(jsonObject.getString("errorCode"))){
                                        JSONArray jsonArray=jsonObject.getJSONArray("groupMemberNum");
                                        for(int i = 0; i < jsonArray.length(); i++){
                                            JSONObject object=jsonArray.getJSONObject(i);
                                            String group=object.getString("groupAccountNo");
                                            // Saves a per-group reminder switch that is true when
                                            // "receive" is "Y", and a blacklist switch that is
                                            // true only when "status" is "2".
                                            if(object.getString("receive")!=null)
                                                sharedata.edit().putBoolean("groupreminder"+group, object.getString("receive").equals("Y")).commit();
                                            if(object.getString("status")!=null&&object.getString("status").equals("2")){
                                                sharedata.edit().putBoolean("groupblacklist"+group,true).commit();
                                            }else{
                                                sharedata.edit().putBoolean("groupblacklist"+group,false).commit();
                                            }
                                            // Updates tempChatGroupList, the list the handler will
                                            // show, not the list currently on screen.
                                            for(ChatGroup c:tempChatGroupList){
                                                if(c.getGroupAccountNo().equals(group)){
                                                    c.setMemberNumber(object.getString("memberNum"));
                                                    if(object.getString("joined").equals("Y")){
                                                        c.setJoined(true);
                                                        updatedGroupList+="|"+group;
                                                    }else{
                                                        c.setJoined(false);
                                                    }
                                                }
                                            }
                                        }
                                        for(int i=0;i<tempChatGroupList.size();i++){
                                            Log.e("排序前chatGroup"+i,tempChatGroupList.get(i).getGroupName());
                                        }
                                        // Puts joined groups before the others, keeping the
                                        // fetched order within each part.
                                        Collections.sort(tempChatGroupList,new ContentComparator());
                                        for(int i=0;i<tempChatGroupList.size();i++){
                                            Log.e("排序后chatGroup"+i,tempChatGroupList.get(i).getGroupName());
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Same rule as above: the stored joined list is replaced only when some
                        // group is joined.
                        if(!updatedGroupList.equals("")){
                            mGroupListString=updatedGroupList;
                            sharedata.edit().putString("grouplist"+mAccountNo,mGroupListString).commit();
                        }
                        // Message 1 is sent even when parsing fails, so the handler still shows
                        // and caches the rooms found by the rebuild.
                        handler.sendEmptyMessage(1);
                        super.onSuccess(t);
                    }

                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

}
