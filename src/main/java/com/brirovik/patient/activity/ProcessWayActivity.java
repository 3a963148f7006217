/*
 * Lets the user pick one of four visit options and hands the choice back to the calling screen as
 * a "processWay" string extra, closing right after any tap.
 */
package com.brirovik.patient.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 就诊方式
 */
public class ProcessWayActivity extends Activity implements View.OnClickListener {
	
	private ImageView backIV;
	private LinearLayout processWay1,processWay2,processWay3,processWay4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_process_way);
		backIV = (ImageView) findViewById(R.id.toback);
		processWay1 = (LinearLayout) findViewById(R.id.process_way_1);
		processWay2 = (LinearLayout) findViewById(R.id.process_way_2);
		processWay3 = (LinearLayout) findViewById(R.id.process_way_3);
		processWay4 = (LinearLayout) findViewById(R.id.process_way_4);
		backIV.setOnClickListener(this);
		processWay1.setOnClickListener(this);
		processWay2.setOnClickListener(this);
		processWay3.setOnClickListener(this);
		processWay4.setOnClickListener(this);
	}

	/**
	 * Every tap, back included, ends with RESULT_OK, so the caller must read an empty "processWay"
	 * as no choice rather than wait for RESULT_CANCELED. The four options map to "0", "1", "3" and
	 * "4". A view outside the switch still returns an intent, just without the extra.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.toback:
			intent.putExtra("processWay", "");
			break;
		case R.id.process_way_1:
			intent.putExtra("processWay", "0");
			break;
		case R.id.process_way_2:
			intent.putExtra("processWay", "1");
			break;
		case R.id.process_way_3:
			intent.putExtra("processWay", "3");
			break;
		case R.id.process_way_4:
			intent.putExtra("processWay", "4");
			break;

		default:
			break;
		}
		setResult(RESULT_OK, intent);
		finish();
	}
}
