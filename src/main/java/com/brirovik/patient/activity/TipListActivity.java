/*
 * Shows the signed-in account's coupons in a list and reloads them when one of three radio buttons
 * is checked. onCreate reads the login name from shared preferences, binds couponList to a
 * CouponAdapter and starts GetCouponsThread. The thread posts the form fields fromAccountNo and
 * couponStatus, parses the one-line JSON reply into Coupon objects with Gson and hands them to
 * handler as message 1. The handler runs on the main thread, where it replaces couponList's
 * contents and refreshes the adapter. isLoading and status are shared between the UI thread and
 * the loader: isLoading stops the buttons from starting overlapping loads, and status picks which
 * coupons are requested.
 */
package com.brirovik.patient.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.google.gson.Gson;
import com.brirovik.model.Coupon;
import com.brirovik.patient.adapter.CouponAdapter;
import com.brirovik.view.MyTextView;
import com.brirovik.view.MyTipImageView;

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

public class TipListActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
	
	@ViewInject(id = R.id.listview)
	private ListView mListView;
	
	@ViewInject(click="click",id=R.id.toback)
	private ImageView backIV;
	
	private CouponAdapter mAdapter;
	private String accountNo;
	private List<Coupon> couponList;
	private boolean isLoading;
	private String status = "avail"; //history|avail
	/**
	 * These are wired by hand in onCreate rather than by ViewInject; radio0 sets status to
	 * "avail", and radio1 and radio2 both set it to "history".
	 */
	private RadioButton radio0,radio1,radio2;
	
	/*添加点击事件*/
	public void click(View v){
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tip_list);
		
		radio0 = (RadioButton) findViewById(R.id.radio0);
		radio1 = (RadioButton) findViewById(R.id.radio1);
		radio2 = (RadioButton) findViewById(R.id.radio2);
		radio0.setOnCheckedChangeListener(this);
		radio1.setOnCheckedChangeListener(this);
		radio2.setOnCheckedChangeListener(this);
		
		// When no login name is stored, getString returns the "" default rather than null, so the
		// null check below still lets the first load start.
		accountNo = getSharedPreferences("data", MODE_PRIVATE).getString("loginname","");
		// the handler fills the list with the loading thread's rows, so it must exist before the thread starts
		couponList = new ArrayList<Coupon>();
		mAdapter = new CouponAdapter(this, couponList);
		mListView.setAdapter(mAdapter);
		if (accountNo!=null) {
			isLoading = true;
			new GetCouponsThread().start();
		}
	}
	
	/**
	 * Message 1 always carries a List<Coupon>, and that list is empty when the request failed or
	 * returned nothing, so the shown rows are cleared instead of keeping the previous tab's data.
	 * couponList is only changed here on the main thread, so the adapter never sees a change made
	 * from the loader thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1: 
				Log.e("handler","收到消息");
				couponList.clear();
				couponList.addAll((List<Coupon>) msg.obj);
				mAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
			
		};
	};
	
	private class TipAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		TipAdapter(Context context){
			inflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated and tagged only when convertView is null; a recycled row takes its
			// ViewHolder back from the tag, which skips the findViewById lookups.
			ViewHolder mHolder;
			if (convertView==null) {
				convertView = inflater.inflate(R.layout.adapter_tip_list, null);
				mHolder = new ViewHolder();
				mHolder.titleTV = (MyTextView) convertView.findViewById(R.id.title);
				mHolder.titleTV.setTextScale(18);
				mHolder.image = (MyTipImageView) convertView.findViewById(R.id.icon_iv);
				convertView.setTag(mHolder);
			}else{
				mHolder = (ViewHolder) convertView.getTag();
			}
			
			return convertView;
		}
		
	}
	
	class ViewHolder{
		MyTextView titleTV;
		MyTipImageView image;
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		// This also fires for the button being unchecked, so only the newly checked one is
		// handled, and a switch triggers one load instead of two.
		if (isChecked) {
			switch (view.getId()) {
			case R.id.radio0:
				Log.e("按键0被按下", "按键0被按下");
				status = "avail";
				// While a load is running, a checked button only changes status and starts no
				// second thread; the running thread uses whatever status held when it built its
				// parameters.
				if (!isLoading) {
					isLoading = true;
					new GetCouponsThread().start();
				}
				break;
			case R.id.radio1:
				Log.e("按键1被按下", "按键1被按下");
				status = "history";
				if (!isLoading) {
					isLoading = true;
					new GetCouponsThread().start();
				}
				break;
			case R.id.radio2:
				Log.e("按键2被按下", "按键2被按下");
				status = "history";
				if (!isLoading) {
					isLoading = true;
					new GetCouponsThread().start();
				}
				break;
			default:
				break;
			}
		}
		
	}
	
	/**
	 * Every path through run ends by sending message 1 and clearing isLoading, so the buttons can
	 * start the next load.
	 */
	private class GetCouponsThread extends Thread{

		@Override
		public void run() {
			HttpPost request = new HttpPost("https://im.patientapp.example/gateway/getMyCoupons.action");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("fromAccountNo", accountNo));
			params.add(new BasicNameValuePair("couponStatus", status));
			try {
				UrlEncodedFormEntity mEntity = new UrlEncodedFormEntity(params,"utf-8");
				request.setEntity(mEntity);
				HttpClient client = new DefaultHttpClient();
				HttpResponse response =  client.execute(request);
				HttpEntity mHttpEntity = response.getEntity();
				InputStream mInputStream = mHttpEntity.getContent();
				BufferedReader mReader = new BufferedReader(new InputStreamReader(mInputStream));
				// Only the first line of the reply is read, so the whole JSON object must arrive
				// on that one line.
				String resultStr = mReader.readLine();
				
				boolean notify = false;
				if (resultStr!=null) {
					Log.e("收到全部订单列表",resultStr);
					JSONObject jsonObject = new JSONObject(resultStr);
					if (jsonObject!=null) {
						// Coupons are taken only when errorCode is "ACK". Any other code, an empty
						// array, or no element parsing to a Coupon leaves notify false, and an
						// empty list is sent below.
						if(jsonObject.getString("errorCode")!=null&&jsonObject.getString("errorCode").equals("ACK")){
							JSONArray couponArray = jsonObject.getJSONArray("coupons");
							if (couponArray!=null&&couponArray.length()>0) {
								List<Coupon> tempList = new ArrayList<Coupon>();
								int length = couponArray.length();
								Gson gson = new Gson();
								for(int i=0;i<length;i++){
									// Each array element is read back as its JSON text and parsed
									// by Gson into a Coupon; null results are dropped.
									String couponJson = couponArray.getString(i);
									Coupon coupon =  gson.fromJson(couponJson, Coupon.class);
									if (coupon!=null) {
										tempList.add(coupon);
									}
								}
								if (tempList.size()>0) {
									notify = true;
									handler.obtainMessage(1, tempList).sendToTarget();
								}
							}
						}
					}
				}
				
				if (!notify) {
					handler.obtainMessage(1, new ArrayList<Coupon>()).sendToTarget();
				}
				
				isLoading = false;
				
			} catch (Exception e) {
				e.printStackTrace();
				
				// A network or parse failure still sends an empty list and clears the flag, just
				// as the normal path does.
				handler.obtainMessage(1, new ArrayList<Coupon>()).sendToTarget();
				isLoading = false;
			}
			super.run();
		}
		
	}

}
