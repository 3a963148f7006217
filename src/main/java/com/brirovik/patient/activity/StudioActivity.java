/*
 * Shows either a department studio or a hospital, together with its doctors. onCreate reads
 * departmentId or hospitalId from the intent and starts a worker thread. The thread posts a form
 * to the gateway, parses the one-line JSON reply with Gson, stores the header object in studio or
 * hospital, and sends the doctor list to the handler with code 1 or 2. On the main thread the
 * handler refills doctorList, fills the name, summary and description views, and refreshes the
 * adapter. The adapter inserts a header row at position 0, so doctor positions are shifted by one.
 */
package com.brirovik.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.brirovik.model.Doctor;
import com.brirovik.model.Hospital;
import com.brirovik.model.HospitalDoctors;
import com.brirovik.model.Studio;
import com.brirovik.model.StudioDoctors;
import com.brirovik.patient.adapter.DoctorListAdapter;
import com.brirovik.view.MyTextView;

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

//科室工作室
public class StudioActivity extends BaseActivity {
    @ViewInject(click = "click", id = R.id.consult)
    private Button consultBtn;
    private MyDoctorAdapter mAdapter;

    /**
     * Backing list shared with the adapter. The handler refills it in place, never replacing it,
     * so the adapter keeps the same reference and sees new rows after notifyDataSetChanged.
     */
    private ArrayList<Doctor> doctorList;
    @ViewInject(id = R.id.doctor_detail_tv_summary)
    private MyTextView describeTV;
    @ViewInject(id = R.id.doctor_detail_tv_professional)
    private MyTextView summaryTV;
    @ViewInject(id = R.id.doctor_detail_tv_fullname)
    private MyTextView nameTV;
    @ViewInject(id = R.id.listview)
    private ListView mListView;
    @ViewInject(click = "click", id = R.id.info_rl)
    private RelativeLayout infoRL;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView goBackIV;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // a loader's rows replace the list here, on the main thread (a picture's message has none)
            if (msg.obj != null) {
                doctorList.clear();
                doctorList.addAll((List<Doctor>) msg.obj);
            }
            // Code 1 fills the header from studio and prefixes the description with a label; code
            // 2 fills it from hospital without the prefix. A null field leaves its view's earlier
            // text unchanged.
            switch (msg.what) {
                case 1:
                    if (studio != null) {
                        if (studio.getName() != null) {
                            nameTV.setText(studio.getName());
                        }
                        if (studio.getSummary() != null) {
                            summaryTV.setText(studio.getSummary());
                        }
                        if (studio.getDescription() != null) {
                            describeTV.setText("擅长:" + studio.getDescription());
                        }
                    }
                    // Called after the list is refilled above, so the ListView redraws with the
                    // new doctors plus the header row.
                    mAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    if (hospital != null) {
                        if (hospital.getName() != null) {
                            nameTV.setText(hospital.getName());
                        }
                        if (hospital.getSummary() != null) {
                            summaryTV.setText(hospital.getSummary());
                        }
                        if (hospital.getDescription() != null) {
                            describeTV.setText(hospital.getDescription());
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * studio and hospital are set on the worker thread just before its message is sent. They stay
     * null until a load succeeds, which is how click decides which detail screen to open.
     */
    private Studio studio;
    private String departmentId;
    private String hospitalId;
    private Hospital hospital;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_studio_worktime);
        nameTV.setTextScale(22);
        describeTV.setTextScale(24);
        summaryTV.setTextScale(24);
        doctorList = new ArrayList<Doctor>();
        mAdapter = new MyDoctorAdapter(this, doctorList, handler);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header row, whose getItem returns null. A tap at position 3
                // reads getItem(3), which the adapter maps to the third doctor (index 2).
                if (position > 0) {
                    Doctor doctor = (Doctor) parent.getItemAtPosition(position);
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("doctor", doctor);
                    intent.putExtras(bundle);
                    // Doctors marked isAsdoctor open the appointment screen; all others open the
                    // plain detail screen. The doctor travels in the bundle under "doctor".
                    if (doctor.isAsdoctor()) {
                        intent.setClass(StudioActivity.this, DoctorAppointActivity.class);
                    } else {
                        intent.setClass(StudioActivity.this, DoctorDetailActivity.class);
                    }
                    startActivity(intent);
                }
            }
        });
        departmentId = getIntent().getStringExtra("departmentId");
        hospitalId = getIntent().getStringExtra("hospitalId");
        // When both extras are present, departmentId wins. When neither is present, nothing loads,
        // the list stays empty and getCount returns 0, so even the header row is hidden.
        if (departmentId != null) {
            Thread getStudioThread = new GetStudioThread();
            getStudioThread.start();
        } else if (hospitalId != null) {
            Thread getHospitalThread = new GetHospitalThread();
            getHospitalThread.start();
        }
    }

    private class GetStudioThread extends Thread {
        @Override
        public void run() {
            HttpPost httpPost = new HttpPost("https://im.example/gateway/getDepartmentDoctors.action");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("departmentId", departmentId));
            Log.e("departmentId", departmentId);

            try {
                // 设置编码
                UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(params, "utf-8");
                // 数据发给服务器
                httpPost.setEntity(formEntiry);
                // 创建httpClient
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                InputStream is = entity.getContent();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                // Only the first line of the body is read, so the whole JSON reply must arrive on
                // a single line.
                String json = br.readLine();
                if (json != null) {
                    Log.e("收到工作室详情返回值", json);
                    Gson gson = new Gson();
                    StudioDoctors studioDoctors = gson.fromJson(json, StudioDoctors.class);
                    if (studioDoctors != null) {
                        // The reply is used only when its errorCode is a non-null, non-empty
                        // string, whatever that string holds.
                        if (studioDoctors.getErrorCode() != null
                                && !studioDoctors.getErrorCode().equals("")) {
                            studio = studioDoctors.getDepartment();
                            ArrayList<Doctor> tempList = studioDoctors.getDoctors();
                            Log.e("doctorList", tempList.size() + "");
                            // The Handler was built on the main thread with the default
                            // constructor, so it is tied to that thread's looper. what=1 selects
                            // the studio branch and obj carries the list to copy.
                            handler.obtainMessage(1, tempList).sendToTarget();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Thread.run with no Runnable passed in does nothing, so this call has no effect.
            super.run();
        }
    }

    /**
     * Same flow as GetStudioThread, but it sends hospitalId to the hospital endpoint, stores the
     * result in hospital and posts code 2.
     */
    private class GetHospitalThread extends Thread {
        @Override
        public void run() {
            HttpPost httpPost = new HttpPost("https://im.example/gateway/getHospitalDoctors.action");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("hospitalId", hospitalId));
            Log.e("hospitalId", hospitalId);

            try {
                // 设置编码
                UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(params, "utf-8");
                // 数据发给服务器
                httpPost.setEntity(formEntiry);
                // 创建httpClient
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                InputStream is = entity.getContent();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String json = br.readLine();
                if (json != null) {
                    Log.e("收到医疗机构详情返回值" , json);
                    Gson gson = new Gson();
                    HospitalDoctors hospitalDoctors = gson.fromJson(json, HospitalDoctors.class);
                    if (hospitalDoctors != null) {
                        if (hospitalDoctors.getErrorCode() != null
                                && !hospitalDoctors.getErrorCode().equals("")) {
                            hospital = hospitalDoctors.getHospital();
                            ArrayList<Doctor> tempList = hospitalDoctors.getDoctors();
                            Log.e("doctorList", tempList.size() + "");
                            handler.obtainMessage(2, tempList).sendToTarget();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Back closes the screen. The info area opens StudioDetailActivity if a studio loaded,
     * otherwise HospitalDetailActivity if a hospital loaded. Before either load arrives, a tap
     * does nothing.
     */
    public void click(View v) {
        switch (v.getId()) {
        case R.id.toback:
            finish();
            break;
        case R.id.info_rl:
            Intent intent = new Intent();
            if (studio != null) {
                intent.putExtra("studio", studio);
                intent.setClass(this, StudioDetailActivity.class);
                startActivity(intent);
            } else if (hospital != null) {
                intent.putExtra("hospital", hospital);
                intent.setClass(this, HospitalDetailActivity.class);
                startActivity(intent);
            }

            break;

        default:
            break;
        }

    }

    /**
     * Wraps DoctorListAdapter to put a "专家团队" header row in front of the doctors. Every doctor
     * position is shifted down by one before it reaches the base class.
     */
    private class MyDoctorAdapter extends DoctorListAdapter {

        public MyDoctorAdapter(Context context, ArrayList<Doctor> list, Handler handler) {
            super(context, list, handler);
        }

        @Override
        public int getCount() {
            // With n doctors there are n+1 rows: 5 doctors give 6 rows. An empty or null list
            // gives 0 rows, so the header appears only when there are doctors.
            if (list != null && list.size() > 0) {
                return list.size() + 1;
            }
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // The header uses type 0 and doctor rows type 1. Both must stay below
            // getViewTypeCount's 2, so the ListView recycles each kind only into its own kind.
            if (position == 0) {
                return 0;
            }
            return 1;
        }

        @Override
        public Object getItem(int position) {
            if (position == 0) {
                return null;
            } else {
                return super.getItem(position - 1);
            }
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * The header is inflated fresh each time, without a parent, and its unneeded parts are
         * hidden. Doctor rows pass position-1 and the recycled view to the base class; thanks to
         * the separate view types, that recycled view is always a doctor row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                convertView = inflater.inflate(R.layout.item_all_doctors, null);
                ImageView gapIV = (ImageView) convertView.findViewById(R.id.gap_iv);
                gapIV.setVisibility(View.GONE);
                ImageView dividerIV = (ImageView) convertView.findViewById(R.id.divider);
                dividerIV.setVisibility(View.GONE);
                MyTextView consultTV = (MyTextView) convertView.findViewById(R.id.recommend_tv);
                consultTV.setTextScale(22);
                consultTV.setText("专家团队");
                MyTextView consultAllTV = (MyTextView) convertView.findViewById(R.id.consult_tv);
                consultAllTV.setVisibility(View.GONE);
                ImageView gotoIV = (ImageView) convertView.findViewById(R.id.goto_iv);
                gotoIV.setVisibility(View.GONE);
            } else {
                convertView = super.getView(position - 1, convertView, parent);
            }
            return convertView;
        }

    }

}
