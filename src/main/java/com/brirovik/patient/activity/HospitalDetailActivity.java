/*
 * Shows a hospital passed in the intent, reusing a doctor-detail layout, and offers a button that
 * opens a chat with a doctor. Opening a chat posts the patient and doctor accounts to the gateway.
 * On an ACK reply the returned chat id is stored, and a message to the handler starts the chat
 * screen and closes this one. The chat path runs only when the doctor field is set, because click
 * checks it before any request.
 */
package com.brirovik.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brirovik.model.Doctor;
import com.brirovik.model.Hospital;
import com.brirovik.model.Result;
import com.brirovik.patient.activity.R;
import com.brirovik.patient.application.MyApplication;
import com.brirovik.util.NetworkUtil;
import com.brirovik.view.DialogLoading;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class HospitalDetailActivity extends BaseActivity {

    @ViewInject(click = "click", id = R.id.toback)
    private ImageView goBackIV;

    @ViewInject(id = R.id.doctor_detail_iv_pic)
    private ImageView doctorIconIV;
    @ViewInject(id = R.id.doctor_detail_tv_fullname)
    private TextView doctorFullNameTV;
    @ViewInject(id = R.id.doctor_detail_tv_dep)
    private TextView doctorDepTV;
    @ViewInject(id = R.id.doctor_detail_tv_professional)
    private TextView doctorProTV;
    @ViewInject(id = R.id.doctor_detail_tv_summary)
    private TextView doctorSummaryTV;
    @ViewInject(id = R.id.doctor_detail_tv_desc)
    private TextView doctorDescTV;
    @ViewInject(id = R.id.doctor_detail_tv_worktime)
    private TextView doctorWorkTimeTV;

    @ViewInject(click = "click", id = R.id.doctor_detail_btn_chat)
    private Button chatBtn;
    @ViewInject(id = R.id.btn_ll)
    private LinearLayout btnLL;

    private Doctor doctor;
    private Hospital hospital;
    /**
     * chatId and newFriend are filled from the ACK reply before the handler reads chatId.
     */
    private String chatId;
    private String fromAccountNo;
    private String newFriend;
    private Context context;
    private DialogLoading dialog_load;
    private SharedPreferences sharedata;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_studio_detail);
        context = this;
        dialog_load = new DialogLoading(this);

        sharedata = getSharedPreferences("data", MODE_PRIVATE);
        // The hospital arrives as a Serializable extra; if the extra is missing it stays null and
        // initView fills nothing.
        hospital = (Hospital) getIntent().getSerializableExtra("hospital");

        initView();
    }

    private void initView() {

        // Hospital fields go into the doctor-named views: type into the professional view and
        // level into the department view.
        if (hospital != null) {

            doctorFullNameTV.setText(hospital.getName());


            doctorProTV.setText(hospital.getHospitalType());

            doctorDepTV.setText(hospital.getHospitalLevel());


            doctorDescTV.setText(hospital.getDescription());

            doctorSummaryTV.setText(hospital.getSummary());


            doctorWorkTimeTV.setText(hospital.getWorkTime());
        }
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.doctor_detail_btn_chat:
                // A request is sent only when a doctor is set and isAnswer returns true; otherwise
                // the tap does nothing.
                if (doctor != null && doctor.isAnswer()) {
                    GoToChat(this);

                }
                break;
        }
    }

    private void GoToChat(final Context context) {
        // The login name is read again on every attempt, and an empty string is sent when none is
        // stored.
        fromAccountNo = sharedata.getString("loginname", "");
        if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
            Toast.makeText(context, "网络无法连接", Toast.LENGTH_SHORT).show();
        } else {
            try {
                AjaxParams params = new AjaxParams();
                params.put("fromAccountNo", fromAccountNo);
                params.put("toAccountNo", doctor.getAccountNo());
                params.put("fromAccountType", "patient");
                params.put("toAccountType", "doctor");
                params.put("fromUserName", "");
                params.put("toUserName", doctor.getName());
                // A null doctor id is sent as an empty string instead of being left out.
                params.put("doctorId", doctor.getDoctorId() != null ? doctor.getDoctorId().toString() : "");
                params.put("departmentName", doctor.getDepartmentName());

                FinalHttp fb = new FinalHttp();
                fb.post("https://im.patientchat.example/gateway/addChat.action", params, new AjaxCallBack<String>() {

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {

                        Toast.makeText(context, "网络无法连接", Toast.LENGTH_SHORT).show();
                        super.onFailure(t, errorNo, strMsg);
                    }

                    @Override
                    public void onSuccess(String t) {


                        Gson gson = new Gson();
                        Result result = gson.fromJson(t, Result.class);
                        // An ACK hands off to the handler with what = 1. Any other parsed reply
                        // shows the server's message, and a null result shows nothing.
                        if (result != null && result.getErrorCode() != null
                                && "ACK".equals(result.getErrorCode())) {

                            chatId = result.getChatId();
                            newFriend = result.getNewFriend();
                            handler.sendEmptyMessage(1);
                        } else if (result != null) {
                            Toast.makeText(context, result.getMessage(), Toast.LENGTH_SHORT).show();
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
    }

    /**
     * Built with the no-argument constructor while the activity is created, so it handles messages
     * on the thread that created the activity.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 1:
                    // Starts the chat screen by action rather than by class. It passes the doctor,
                    // the chat id, and the doctor's account under both doctorAccountNo and userId.
                    // finish then removes this screen so Back does not return to it.
                    Intent intent = new Intent();
                    intent.setAction("com.brirovik.patient.activity.chat");
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("doctor", doctor);
                    intent.putExtras(bundle);
                    intent.putExtra("chatId", chatId);
                    intent.putExtra("doctorAccountNo", doctor.getAccountNo());
                    intent.putExtra("userId", doctor.getAccountNo());

                    startActivity(intent);

                    finish();
                    break;

            }
        }

    };

    @Override
    protected void onDestroy() {
        // dismiss is wrapped so that a failure only prints a message and super.onDestroy still
        // runs.
        try {
            dialog_load.dismiss();
        } catch (Exception e) {
            System.out.println("myDialog取消，失败！");
        }

        super.onDestroy();
    }

}
