/*
 * Shows one chat group's details for the logged-in patient and lets them switch the group's
 * message reminder, edit their group name card, or leave the group. Intent extras supply the group
 * id, the group name, the chat id and an optional description. The "data" SharedPreferences supply
 * the login name and cached per-account and per-group values. Each action posts to the gateway
 * through FinalHttp. Cached preferences, views and the activity result change only after the reply
 * parses to a Result whose error code is "ACK".
 */
package com.brirovik.patient.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.brirovik.model.Result;
import com.brirovik.patient.activity.R;
import com.brirovik.patient.application.MyApplication;
import com.brirovik.util.NetworkUtil;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

/**
 * 群组介绍
 */
public class GroupDetailInsideActivity extends BaseActivity
{

    /**
     * Fields with click = "click" are wired by the injection to the click method below; the others
     * are only looked up.
     */
    @ViewInject(click = "click",id=R.id.toback) private ImageView goBackIV;

    @ViewInject(id=R.id.group_detail_tv_groupname) private TextView groupTitleTV;
    @ViewInject(id=R.id.group_detail_tv_describe) private TextView groupDescribeTV;

    @ViewInject(id = R.id.group_number_tv) private TextView groupNumberTV;
    @ViewInject(id = R.id.group_detail_iv_pic) private ImageView groupIconIV;

    @ViewInject(id = R.id.imageview) private ImageView administratorIconIV;
    @ViewInject(click = "click", id = R.id.administrator_rl) private RelativeLayout administratorRL;
    @ViewInject(id = R.id.administrator_tv) private TextView administratorNameTV;

    @ViewInject(id = R.id.toggle_button_remind) private ToggleButton toggleBtn;

    @ViewInject(click = "click", id = R.id.group_namecard_tv) private TextView groupNamecardTV;
    @ViewInject(click = "click", id = R.id.group_number_ll) private RelativeLayout groupMembetLL;

    @ViewInject(click = "click", id = R.id.group_detail_btn_join) private Button joinGroupBTN;

    @ViewInject(click = "click", id = R.id.member_iv_1) private ImageView memberIV1;
    @ViewInject(click = "click", id = R.id.member_iv_2) private ImageView memberIV2;
    @ViewInject(click = "click", id = R.id.member_iv_3) private ImageView memberIV3;
    @ViewInject(click = "click", id = R.id.member_iv_4) private ImageView memberIV4;
    @ViewInject(click = "click", id = R.id.member_iv_5) private ImageView memberIV5;


    /**
     * Read in onCreate and written by the callbacks; each key is a fixed prefix plus the account
     * number or the group id.
     */
    private SharedPreferences sharedata;
    /**
     * group is the group account number used in preference keys and requests; groupList is this
     * account's cached group list joined by "|", rewritten when leaving.
     */
    String group,  groupNamecard,  groupList , groupDetail, groupName;
    String mAccountNo;
    private String chatId;
    Boolean isGroupReminding;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_group_introduction_inside);
        groupName = getIntent().getStringExtra("chatGroupName");
        group = getIntent().getStringExtra("group");
        chatId = getIntent().getStringExtra("chatId");

        groupTitleTV.setText(groupName);

        // The group id is tested against fixed substrings in this order and the first hit picks
        // the icon; if none matches, the layout's own image stays.
        if (group.indexOf("nanxing") >= 0)
        {
            groupIconIV.setImageResource(R.drawable.group_icon_man);
        } else if (group.indexOf("yuer") >= 0)
        {
            groupIconIV.setImageResource(R.drawable.group_icon_baby);
        } else if (group.indexOf("beiyun") >= 0)
        {
            groupIconIV.setImageResource(R.drawable.group_icon_pregnant);
        }else if (group.indexOf("fuke") >= 0)
        {
            groupIconIV.setImageResource(R.drawable.group_icon_girl);
        }

        sharedata = getSharedPreferences("data", MODE_PRIVATE);
        mAccountNo = sharedata.getString("loginname", "");
        // The name card is keyed by account only, so the same card is shown for every group this
        // account opens.
        groupNamecard = sharedata.getString("mygroupnamecard"+mAccountNo, "");
        groupList = sharedata.getString("grouplist"+mAccountNo, "");

        // When the caller passes no description, the one cached under "groupdetail" plus the group
        // id is used, or an empty string if none was cached.
        groupDetail = getIntent().getStringExtra("chatGroupDetail");
        if(groupDetail == null)
        {   Log.e("groupDetail", "==null");
            Log.e("group", group);
            groupDetail = sharedata.getString("groupdetail"+group, "");
            Log.e("groupDetail", groupDetail);
        }
        groupDescribeTV.setText(groupDetail);
        // Reminders count as on when nothing is stored for this group.
        isGroupReminding = sharedata.getBoolean("groupreminder" + group, true);
        toggleBtn.setChecked(isGroupReminding);
        groupNamecardTV.setText(groupNamecard);

        // The listener is attached after setChecked above, so restoring the saved state sends no
        // request; only later changes do.
        toggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

                try {
                    final String receive;
                    // The checked state goes to the server as Y or N in the receive parameter.
                    if (isChecked)
                        receive = "Y";
                    else
                        receive = "N";

                    AjaxParams params = new AjaxParams();
                    params.put("fromAccountNo", mAccountNo);
                    Log.e("fromAccountNo", mAccountNo);
                    params.put("groupAccountNo", group);
                    Log.e("groupAccountNo", group);
                    params.put("receive", receive);
                    Log.e("receive", receive);
                    FinalHttp fb = new FinalHttp();
                    fb.post("https://im.patientchat.example/gateway/receiveGroupMessage.action", params, new AjaxCallBack<String>() {

                        @Override
                        public void onSuccess(String t) {
                            Log.e("更改消息接收返回值", t);
                            Result result = parseResult(t);

                            // The stored reminder flag changes only on an ACK reply; otherwise the
                            // preference keeps its old value, which is what the toggle shows the
                            // next time the screen opens.
                            if (result != null && result.getErrorCode() != null
                                    && "ACK".equals(result.getErrorCode())) {

                                //更新群组消息接收本地信息
                                sharedata.edit().putBoolean("groupreminder"+group, isChecked).commit();

                            }

                            super.onSuccess(t);
                        }

                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Handles the clicks wired by the annotations; taps on the administrator row, the member row
     * and the member images fall to default and do nothing.
     */
    public void click(View v)
    {
        Intent intent;
        switch (v.getId())
        {
            case R.id.toback:
                // RESULT_CANCELED tells the caller nothing changed, unlike the 1 set after leaving
                // the group.
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.group_namecard_tv://修改群名片
                intent = new Intent();
                intent.putExtra("content", groupNamecard);
                intent.putExtra("title", "编辑群名片");
                intent.setClass(this, EditActivity.class);
                // Uses request code 1; the edited text comes back through onActivityResult when
                // the editor returns result code 1.
                startActivityForResult(intent, 1);
                break;
            // This button leaves the group.
            case R.id.group_detail_btn_join:
                exitGroup();
                break;
            default:
                break;
        }
    }
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only result code 1 is handled and the request code is not checked. A null or empty card
        // is ignored, so a card can never be cleared this way.
        if (resultCode == 1)
        {
            String tempGroupNamecard = data.getStringExtra("content");
            if (tempGroupNamecard!= null&& !tempGroupNamecard.equals(""))
            {
                //修改群名片
                UpdateGroupNamecard(tempGroupNamecard);
            }

        }

    }


    // 服务器的回复不是JSON时，结果为null
    private Result parseResult(String reply) {
        // Callers treat null the same as a non-ACK code, so a reply that is not JSON leaves local
        // state unchanged.
        try {
            return new Gson().fromJson(reply, Result.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shows a toast and stops when offline or when the group is flagged as blacklisted in
     * preferences. Otherwise it asks the gateway to delete the chat identified by chatId for this
     * account.
     */
    private void exitGroup() {

        if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
            Toast.makeText(this, "请检查网络", Toast.LENGTH_LONG).show();
        } else {
            Boolean isBlacklisted = sharedata.getBoolean("groupblacklist"+group, false);
            if (isBlacklisted) {
                Toast.makeText(this, "您已被加入黑名单，无法操作", Toast.LENGTH_LONG).show();

            } else {
                try {
                    AjaxParams params = new AjaxParams();
                    params.put("chatId", chatId);
                    params.put("fromAccountNo", mAccountNo);

                    FinalHttp fb = new FinalHttp();
                    fb.post("https://im.patientchat.example/gateway/deleteChat.action", params, new AjaxCallBack<String>() {

                        @Override
                        public void onSuccess(String t) {

                            Result result = parseResult(t);
                            if (result != null && result.getErrorCode() != null
                                    && "ACK".equals(result.getErrorCode())) {

                                Log.e("groupList", groupList);
                                // Removes the group id from the "|"-joined list and then collapses
                                // the leftover separators. For example, removing g2 from g1|g2|g3
                                // gives g1||g3, which the last replace turns into g1|g3.
                                groupList = groupList.replace(group,
                                        "");
                                Log.e("groupList", groupList);
                                groupList = groupList.replace("|||", "|");
                                Log.e("groupList", groupList);
                                groupList = groupList.replace("||", "|");
                                Log.e("groupList", groupList);
                                sharedata.edit().putString("grouplist"+mAccountNo, groupList).commit();

                                Intent intent = new Intent();
                                // Receivers of chatgroup.switch get the group id prefixed with a
                                // minus sign, marking it as removed.
                                intent.setAction("chatgroup.switch");
                                intent.putExtra("group", "-" + group);
                                sendBroadcast(intent);

                                // Result code 1 tells the opener the user left the group, and then
                                // this screen closes.
                                setResult(1);
                                finish();
                            }
                            super.onSuccess(t);
                        }

                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the new card as the patient's nickName; the request carries the account but no group
     * id. The field, the label and the cached preference change only after an ACK reply, so a
     * rejected edit leaves the old card on screen.
     */
    private void UpdateGroupNamecard( final String namecard)
    {
        try
        {
            AjaxParams params = new AjaxParams();
            params.put("fromAccountNo", mAccountNo);
            params.put("fromAccountType", "patient");
            params.put("nickName", namecard);
            FinalHttp fb = new FinalHttp();
            fb.post("https://im.patientchat.example/gateway/updateNickName.action", params, new AjaxCallBack<String>() {

                @Override
                public void onSuccess(String t) {

                    Result result = parseResult(t);
                    if (result != null && result.getErrorCode() != null
                            && "ACK".equals(result.getErrorCode()))
                    {
                        groupNamecard = namecard;
                        groupNamecardTV.setText(groupNamecard);
                        sharedata.edit().putString("mygroupnamecard"+mAccountNo, groupNamecard).commit();
                    }
                    super.onSuccess(t);
                }

            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
}
