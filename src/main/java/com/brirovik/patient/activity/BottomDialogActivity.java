/*
 * Picker dialog that shows the strings from the list extra as rows, plus a bottom button and a
 * cancel button, and returns the chosen text as the content extra with RESULT_OK. If no bottom
 * label is passed, the bottom button opens NewOutpatientActivity instead and relays its result.
 * Cancel closes the dialog without setting a result.
 */
package com.brirovik.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.tsz.afinal.annotation.view.ViewInject;

public class BottomDialogActivity extends BaseActivity implements OnClickListener{
	
	@ViewInject(id = R.id.listview) private ListView mListView;
	private LayoutInflater inflater;
	private MyArrayAdater mAdapter;
	
	private ArrayList<String> list;
	
	private String bottomString;
	@ViewInject(click = "click", id = R.id.bottom_btn) private Button bottomBtn;
	@ViewInject(click = "click", id = R.id.cancel_btn) private Button cancelBtn;
	private TextView itemTV;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bottom_dialog);
		
		inflater = LayoutInflater.from(this);
		
		list = getIntent().getStringArrayListExtra("list");
		
		// Without the list extra no adapter is set, so only the two buttons are shown.
		if(list != null){
			mAdapter = new MyArrayAdater();
			mListView.setAdapter(mAdapter);
			
			mListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					String content = list.get(position);
					if(content != null){
						Intent intent = new Intent();
						intent.putExtra("content", content);
						setResult(RESULT_OK, intent);
						finish();
					}
					
				}
			});
		}
		
		
		bottomString = getIntent().getStringExtra("bottom");
		if(bottomString != null){
			bottomBtn.setText(bottomString);
		}
		
		bottomBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.cancel_btn:
			finish();
			break;
		case R.id.bottom_btn:
			// With a bottom label, the button acts like one more list entry and returns that label
			// as content.
			if(bottomString != null){
				Intent intent = new Intent();
				intent.putExtra("content", bottomString);
				setResult(RESULT_OK, intent);
				finish();
			}else{
				Intent intent = new Intent();
				intent.setClass(this, NewOutpatientActivity.class);
				startActivityForResult(intent, 1);
			}
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any RESULT_OK closes the picker. If the returned intent is null, no result is set, so
		// the caller receives the default cancelled result.
		if(resultCode == RESULT_OK){
			if(data != null) {
				setResult(RESULT_OK, data);
			}
			finish();
		}
	}

	private class MyArrayAdater extends BaseAdapter{

		@Override
		public int getCount() {
			return list != null ? list.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if(convertView == null){
				convertView = inflater.inflate(R.layout.adapter_bottom_dialog, null);
			}
			
			itemTV = (TextView) convertView.findViewById(R.id.outpatient_name);
			
			String item = list.get(position);
			if(item != null) itemTV.setText(item);
			
			// The first row gets the rounded-top background and the others are reset to white,
			// because recycled views keep their old background.
			if(position == 0){
				convertView.setBackgroundResource(R.drawable.btn_shape_white_top);
			}else{
				convertView.setBackgroundResource(R.color.white);
			}
			
			return convertView;
		}
		
		
	}
}
