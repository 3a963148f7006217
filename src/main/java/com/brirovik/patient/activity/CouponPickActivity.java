/*
 * Lets the user pick one coupon from a JSON array passed in the "coupons" extra and returns that
 * coupon's couponNo as the activity result. Views and the click method are bound through
 * ViewInject annotations. Tapping a row highlights its icon, then a delayed handler message sets
 * RESULT_OK and closes the screen.
 */
package com.brirovik.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.brirovik.model.Coupon;
import com.brirovik.patient.adapter.CouponAdapter;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;

public class CouponPickActivity extends BaseActivity {
	private CouponAdapter mAdapter;
	private List<Coupon> couponList;
	@ViewInject(id=R.id.radioGroup1)
	private RadioGroup mRadioGroup;
	@ViewInject(id=R.id.listview)
	private ListView mListView;
	@ViewInject(id=R.id.toback,click="click")
	private ImageView backIV;
	@ViewInject(id=R.id.help_tv,click="click")
	private TextView helpTV;
	/**
	 * Becomes true once a coupon with a non-null couponNo has been tapped, so later taps cannot
	 * queue a second result.
	 */
	private boolean isSelected;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_coupons);
		
		couponList = new ArrayList<Coupon>();
		isSelected = false;
		// This screen only shows the coupons passed in, so the tab group used elsewhere is hidden.
		mRadioGroup.setVisibility(View.INVISIBLE);//该频道是选中可用的优惠券，无需选择
		String couponString = getIntent().getStringExtra("coupons");
		if(couponString != null){
			JSONArray jsonArray = null;
			try {
				// A malformed string is replaced by an empty array, which leaves the list empty
				// instead of failing.
				jsonArray = new JSONArray(couponString);
			} catch (JSONException e) {
				e.printStackTrace();
				jsonArray = new JSONArray();
			}
			if(jsonArray != null && jsonArray.length() > 0){
				Gson gson = new Gson();
				for(int i = 0;i < jsonArray.length();i++){
					try {
						// A bad entry is skipped on its own, and the other coupons still load.
						String json = jsonArray.getString(i);
						if(json != null){
							Coupon coupon = gson.fromJson(json, Coupon.class);
							if(coupon != null)
								couponList.add(coupon);
						}
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			}
		}
		mAdapter = new CouponAdapter(this,couponList,true);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ImageView selectIcon = (ImageView)view.findViewById(R.id.select_iv);
				if(selectIcon != null)
					selectIcon.setBackgroundResource(R.drawable.selected_green);
				if(!isSelected){
					// If the tapped coupon has no couponNo, nothing is sent and isSelected stays
					// false, so another coupon can still be picked.
					Message message = handler.obtainMessage(1);
					message.obj = couponList.get(position).getCouponNo();
					if(message.obj != null){
						isSelected = true;
						// The 300 ms delay keeps the green selected icon visible before the screen
						// closes.
						handler.sendMessageDelayed(message, 300);
					}
				}
			}
		});
	}

	
	/*点击事件*/
	public void click(View v){
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		
		case R.id.help_tv:
			Intent intent = new Intent();
			intent.setClass(CouponPickActivity.this, CouponUseNoticeActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}
	
	private Handler handler = new Handler(){
		// msg.what is not checked; every message is treated as a chosen couponNo.
		public void handleMessage(Message msg) {
			String couponNo = (String)msg.obj;
			Intent intent = new Intent();
			intent.putExtra("couponNo",couponNo);
			setResult(RESULT_OK, intent);
			finish();
		};
	};
}
