/*
 * Shows the coupon usage notice, with a back button and a help link that opens a chat with the
 * "serviceteam" user.
 */
package com.brirovik.patient.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class CouponUseNoticeActivity extends Activity{
	
	private TextView consultTV;
	private ImageView backIV;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_coupon_use_notice);
		
		consultTV = (TextView)findViewById(R.id.help_tv);
		backIV = (ImageView)findViewById(R.id.toback);
		consultTV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(CouponUseNoticeActivity.this, ChatActivity.class);
				intent.putExtra("userId", "serviceteam");
				startActivity(intent);
			}
		});
		backIV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}
}
