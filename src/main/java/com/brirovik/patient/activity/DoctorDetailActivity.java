/*
 * Shows a doctor's profile and lets the patient share it, open appointment booking, or start an
 * online chat with that doctor. The doctor comes from a serialized intent extra, or else from JSON
 * cached in the "data" preferences under "doctordetail" plus the account number, or else from a
 * network request whose reply is cached under that same key. Network callbacks store their results
 * in fields and post a message to the handler: message 2 fills the views through showDoctor, and
 * message 1 opens the chat screen. The chat and appointment actions need the doctor's isAnswer and
 * isAsdoctor flags.
 */
package com.brirovik.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brirovik.model.Doctor;
import com.brirovik.model.Result;
import com.brirovik.patient.activity.R;
import com.brirovik.patient.application.MyApplication;
import com.brirovik.util.ImageCache;
import com.brirovik.util.NetworkUtil;
import com.brirovik.view.CustomShareBoard;
import com.brirovik.view.DialogLoading;
import com.brirovik.view.TitleImageView;

import java.io.File;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class DoctorDetailActivity extends BaseActivity {
	 private static final String TAG="DoctorDetailActivity";
	 
	//通用 
    private Context context;
    @ViewInject(id=R.id.btn_ll)
    private LinearLayout btnLL;
    /**
     * Private "data" preferences; hold the login name, the invitation code and cached doctor JSON
     * keyed "doctordetail" plus account number.
     */
    private SharedPreferences sharedata;
    private DialogLoading dialog_load; //加载框

    //本界面
    @ViewInject(id=R.id.doctor_detail_tv_fullname)
    private TextView doctorFullNameTV;//医生全名
    @ViewInject(id=R.id.doctor_detail_iv_pic)
    private ImageView doctorIconIV;//医生照片
    private String doctorAccountNo;//医生账号
    @ViewInject(id=R.id.doctor_detail_tv_professional)
    private TextView doctorProTV;//医生职称
    @ViewInject(id=R.id.doctor_detail_tv_dep)
    private TextView doctorDepTV;//医院和科室
    @ViewInject(id=R.id.doctor_detail_tv_desc)
    private TextView doctorDescTV;//出诊状况
    @ViewInject(id=R.id.doctor_detail_tv_summary)
    private TextView doctorSummaryTV;//个人简介
    @ViewInject(id=R.id.doctor_detail_tv_worktime)
    private TextView doctorWorkTimeTV;//Service time
    
    /**
     * Re-read from "loginname" on every GoToChat call; empty string when absent.
     */
    private String fromAccountNo; //自己的账号
    /**
     * Shared state: written by initView and the loadDoctor callback, read by the handler, click
     * and showDoctor.
     */
    private Doctor doctor;
    
    @ViewInject(id = R.id.toback,click="click") 
    private ImageView goBackIV;//返回按钮
    
    @ViewInject(id = R.id.doctor_detail_btn_chat,click="click") 
    private Button chatBtn;//在线问诊按钮
    
    @ViewInject(id = R.id.doctor_detail_btn_appoint,click="click") 
    private Button appointBtn;//预约挂号按钮
    
    /**
     * Set by the addChat success callback just before message 1 is posted, so the handler can
     * forward it.
     */
    private String chatId;
    
    @ViewInject(id = R.id.share_iv,click="click") 
    private TitleImageView shareIv;
    
    private boolean isShare=false;
    
	 
	/**
	 * A Handler built without a Looper binds to the creating thread's looper, so messages here run
	 * on the main thread where views may be touched.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Posted only after addChat answered "ACK".
			case 1:
				if(newFriend!=null){
					newFriend.equals("Y");
				}

				Intent intent=new Intent();
				// Implicit intent; it resolves only if some activity declares this action.
				intent.setAction("com.brirovik.patient.activity.chat");                                           
				Bundle bundle=new Bundle();
				bundle.putSerializable("doctor", doctor);
				intent.putExtras(bundle);
				intent.putExtra("chatId",chatId);
				intent.putExtra("doctorAccountNo",doctor.getAccountNo());
				// Both extras carry the same doctor account number.
				intent.putExtra("userId",doctor.getAccountNo());
				DoctorDetailActivity.this.startActivity(intent);
				// Closes the detail screen, so Back from the chat does not return here.
				DoctorDetailActivity.this.finish();
				break;
			// Posted once doctor was loaded from preferences or the network.
			case 2:
				showDoctor();
				break;
			default:
				break;
			}
		}
	};
	 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; Android throws if a window feature is requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//无标题
        setContentView(R.layout.activity_doctor_detail);
        context = this;
        dialog_load = new DialogLoading(this);
		sharedata=getSharedPreferences("data", Context.MODE_PRIVATE);
       	initView();
    }
    
	private void initView() {
		try {
			// The guard keeps an already loaded doctor if initView runs again.
			if(doctor==null){
				doctor=(Doctor) (getIntent().getSerializableExtra("doctor"));
			}
			if(doctor!=null){
				doctorFullNameTV.setText(doctor.getName());
				doctorProTV.setText(doctor.getProfessional());
				doctorDepTV.setText(doctor.getHospitalName()+" "+doctor.getDepartmentName());
				doctorDescTV.setText(doctor.getDescription());
				doctorSummaryTV.setText(doctor.getSummary());
				doctorWorkTimeTV.setText(doctor.getWorkTime());
				doctorAccountNo=doctor.getAccountNo();
				
				// Buttons are disabled only on this intent path; doctors loaded later rely on the
				// checks in click.
				if(!doctor.isAnswer()){
					Log.d(TAG,"不可以点击在线问诊");
					chatBtn.setEnabled(false);
					chatBtn.setTextColor(getResources().getColor(R.color.enable_font_color));
				}
				if(!doctor.isAsdoctor()){
					Log.d(TAG,"不可以点击预约问诊");
					appointBtn.setEnabled(false);
					appointBtn.setTextColor(getResources().getColor(R.color.enable_font_color));
				}
				
				// Lookup order is memory cache by account number, then a file on external storage;
				// if neither exists the view keeps its layout image.
				if(ImageCache.getInstance().getBitmap(doctor.getAccountNo())!=null){//先从内存拿
					doctorIconIV.setImageBitmap(ImageCache.getInstance().getBitmap(doctor.getAccountNo()));
				}else{			
					String iconFileDir=Environment.getExternalStorageDirectory()+"/brirovik/account/icon/";
					String format="";
					// An empty pic gives no extension, so the path ends with the bare account
					// number.
					if(!TextUtils.isEmpty(doctor.getPic())){
						// Example: pic "a/b.jpg" and account "D01" give ".jpg" and the path
						// ".../icon//D01.jpg", since the directory already ends in "/" before
						// File.separator is added. A pic without a dot makes substring throw,
						// which the outer catch absorbs.
						format=doctor.getPic().substring(doctor.getPic().lastIndexOf("."));
					}
					String iconFilePath=iconFileDir+File.separator+doctor.getAccountNo()+format;
					File iconFile=new File(iconFilePath);
					if(iconFile.exists()){// 如果头像存在，读取头像文件
						// The decoded bitmap is cached first, so later visits take the memory
						// branch.
						ImageCache.getInstance().save(doctor.getAccountNo(), BitmapFactory.decodeFile(iconFilePath));
						doctorIconIV.setImageBitmap(ImageCache.getInstance().getBitmap(doctor.getAccountNo()));
					}
				}
			}else{
				// No serialized doctor arrived, only its account number.
				String doctorAccountNo=getIntent().getStringExtra("doctorAccountNo");
				Log.e("从Intent获得doctorAccountNo",doctorAccountNo);
				// Example key: account "D01" gives "doctordetailD01"; a missing entry reads as "".
				String doctorstr=sharedata.getString("doctordetail"+doctorAccountNo, "");
				if(!doctorstr.equals("")){
						Gson gson = new Gson();
						doctor=gson.fromJson(doctorstr,Doctor.class);
						// Goes through the handler like the network path, so showDoctor fills the
						// views either way.
						handler.sendEmptyMessage(2); 
				}else{
					loadDoctor(doctorAccountNo);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void loadDoctor(final String doctorAccountNo){
		// Without network nothing is requested and no message is posted, so the fields stay empty.
		if(NetworkUtil.isNetworkAvail(MyApplication.getInstance())){//检查网络状态
			try {
				AjaxParams params = new AjaxParams();
				params.put("doctorAccountNo", doctorAccountNo);
				FinalHttp finalHttp = new FinalHttp();
				finalHttp.post("https://im.gateway-host.example/gateway/getDoctorInfo.action", params,
						new AjaxCallBack<String>() {
							public void onSuccess(String t) {
								Log.e("获得Doctor对象", t);
								Gson gson = new Gson();
								// The reply is parsed twice: as Result to check errorCode, then as
								// Doctor from the same JSON.
								Result result=gson.fromJson(t,Result.class);
								if(result!=null&&result.getErrorCode()!=null&&"ACK".equals(result.getErrorCode())){
									doctor=gson.fromJson(t,Doctor.class);
									// The raw reply is stored, so later opens of this doctor use
									// the cache and skip this request.
									sharedata.edit().putString("doctordetail"+doctorAccountNo, t).commit();
									handler.sendEmptyMessage(2); 
								}
								super.onSuccess(t);
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
    public void click(View v)
	{
		switch (v.getId()) {
		case R.id.toback://返回
			finish();
			break;
		case  R.id.share_iv://分享
			// Sharing needs a loaded doctor; the invitation code is "" if never stored.
			if(doctor==null)break;
			String invitationCode=sharedata.getString("invitationCode", "");
			CustomShareBoard shareBoard = new CustomShareBoard(DoctorDetailActivity.this,doctor,invitationCode);  
			shareBoard.showAtLocation(DoctorDetailActivity.this.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
			break;
		case R.id.doctor_detail_btn_appoint://预约挂号
			Log.d(TAG,"点击了预约挂号");	
			// Re-checks the flag because buttons stay enabled when the doctor came from cache or
			// network.
			if(doctor!=null&&doctor.isAsdoctor()){//允许点击 预约问诊
				Intent intent=new Intent();
				Bundle bundle=new Bundle();
				bundle.putSerializable("doctor",doctor);
				intent.putExtras(bundle);
				intent.setClass(context, 
						DoctorAppointActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.doctor_detail_btn_chat://在线问诊
			if(doctor!=null&&doctor.isAnswer()){//允许点击 在线问诊
				GoToChat(this);
			}
			break;
		default:
			break;
		}
	}
    
    private String newFriend;
	//点击聊聊
	private void GoToChat(final Context context){
		// Login name is read at click time so the current account is sent.
		fromAccountNo=sharedata.getString("loginname", "");
		if(NetworkUtil.isNetworkAvail(MyApplication.getInstance())){//检查网络状态
			try {
				AjaxParams params = new AjaxParams();
				params.put("fromAccountNo", fromAccountNo);
				params.put("toAccountNo", doctor.getAccountNo());
				params.put("fromAccountType", "patient");
				params.put("toAccountType", "doctor");
				params.put("fromUserName", "");
				params.put("toUserName", doctor.getName());
				// A null doctorId is sent as an empty string.
				params.put("doctorId", doctor.getDoctorId()!=null?doctor.getDoctorId().toString():"");
				params.put("departmentName", doctor.getDepartmentName());
				
				FinalHttp finalHttp = new FinalHttp();
				finalHttp.post("https://im.gateway-host.example/gateway/addChat.action", params,
						new AjaxCallBack<String>() {
							// A failed request shows the same message as having no network.
							@Override
							public void onFailure(Throwable t, int errorNo,
									String strMsg) {
								Toast.makeText(context, "网络无法连接", Toast.LENGTH_SHORT).show();
								super.onFailure(t, errorNo, strMsg);
							}

							public void onSuccess(String t) {
								Gson gson = new Gson();
								Result result=gson.fromJson(t,Result.class);
								if(result!=null&&result.getErrorCode()!=null&&"ACK".equals(result.getErrorCode())){
									
									// Both fields are set before posting 1, so the handler sees
									// them.
									chatId=result.getChatId();
									newFriend=result.getNewFriend();
									handler.sendEmptyMessage(1); 
								}else if(result!=null){
									Toast.makeText(context, result.getMessage(), Toast.LENGTH_SHORT).show();						
								}
								super.onSuccess(t);
							}

							public void onLoading(long count, long current) {
								super.onLoading(count, current);
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			Toast.makeText(context, "网络无法连接", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Dismiss failures are printed and ignored so super.onDestroy still runs.
	 */
	protected void onDestroy() {
		try {
			dialog_load.dismiss();
		} catch (Exception e) {
			System.out.println("myDialog取消，失败！");
		}
		super.onDestroy();
	}
	
	/**
	 * Repeats initView's display steps but does not disable the chat or appointment buttons.
	 */
	private void showDoctor(){
        if(doctor!=null){
        	doctorFullNameTV.setText(doctor.getName());
        	doctorProTV.setText(doctor.getProfessional());
        	doctorDepTV.setText(doctor.getHospitalName()+" "+doctor.getDepartmentName());
        	doctorDescTV.setText(doctor.getDescription());
        	doctorSummaryTV.setText(doctor.getSummary());
        	doctorWorkTimeTV.setText(doctor.getWorkTime());
        	doctorAccountNo=doctor.getAccountNo();
        	
        	// Same memory-then-file image lookup and path building as in initView.
        	if(ImageCache.getInstance().getBitmap(doctor.getAccountNo())!=null){//先从内存拿
        		doctorIconIV.setImageBitmap(ImageCache.getInstance().getBitmap(doctor.getAccountNo()));
			}else{		
				String iconFileDir=Environment.getExternalStorageDirectory()+"/brirovik/account/icon/";
				String format="";
				if(!TextUtils.isEmpty(doctor.getPic())){
					format=doctor.getPic().substring(doctor.getPic().lastIndexOf("."));
				}
				String iconFilePath=iconFileDir+File.separator+doctor.getAccountNo()+format;
				File iconFile=new File(iconFilePath);
				if(iconFile.exists()){// 如果头像存在，读取头像文件
					ImageCache.getInstance().save(doctor.getAccountNo(), BitmapFactory.decodeFile(iconFilePath));
					doctorIconIV.setImageBitmap(ImageCache.getInstance().getBitmap(doctor.getAccountNo()));
				}
			}
        }
	}
	
}
