/*
 * A list at dialog width that shows the strings from the list extra under the title extra and
 * returns the tapped index as choice with RESULT_OK. Leaving with Back sets no result, so the
 * caller gets RESULT_CANCELED.
 */
package com.brirovik.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 单项选择：传入 list、title，返回所选的序号 choice
 */
public class SinglePickActivity extends BaseActivity {

	@ViewInject(id = R.id.title_tv)
	private TextView titleTV;

	@ViewInject(id = R.id.listview)
	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_pick);
		// Stretches the dialog window to full width while its height follows the content.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		titleTV.setText(getIntent().getStringExtra("title"));
		ArrayList<String> list = getIntent().getStringArrayListExtra("list");
		// A missing list extra shows an empty list, so the caller can only get a cancelled result.
		if (list == null) {
			list = new ArrayList<String>();
		}
		mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// The index refers to the caller's list; tapping the third row returns 2.
				intent.putExtra("choice", position);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
}
