/*
 * Lets the user pick one of the bank cards passed as a JSON array in the bankAccounts extra, or
 * add a new card. onCreate parses the array into Bankcard objects. The adapter shows one row per
 * card plus a trailing new-card row. A tap either returns the chosen card as the bankcard extra
 * with RESULT_OK, or opens NewBankActivity, whose result is passed straight back to this
 * activity's caller.
 */
package com.brirovik.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirovik.model.Bankcard;
import com.brirovik.view.MyTextView;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankcardChooseActivity extends BaseActivity implements OnClickListener{
	
	@ViewInject(id = R.id.listview) private ListView mListView;
	@ViewInject(id = R.id.empty_rl) private RelativeLayout emptyRL;
	@ViewInject(id = R.id.empty_tv) private MyTextView emptyTV;
	private ImageView backIV;
	
	private BankcardAdapter mAdapter;
	private List<Bankcard> bankcardList;
	
	private Context context;
	private SharedPreferences sharedata;
	private String accountNo;
	private String bankString;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_bankcard_list);
		
		context = this;
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		
		mListView = (ListView) findViewById(R.id.listview);
		backIV = (ImageView) findViewById(R.id.toback);
		backIV.setOnClickListener(this);
		
		bankcardList = new ArrayList<Bankcard>();
		bankString = getIntent().getStringExtra("bankAccounts");
		
		// Every element must carry all nine fields read below. A missing field or malformed JSON
		// throws and ends the loop, and the cards parsed before it stay in the list.
		try{
			JSONArray array = new JSONArray(bankString);
			int n = array.length();
			for(int i = 0; i < n; i++){
				JSONObject object = array.getJSONObject(i);
				Bankcard card = new Bankcard();
				card.setBankAccountId(object.getInt("bankAccountId"));
				card.setBankName(object.getString("bankName"));
				card.setBankNo(object.getString("bankNo"));
				card.setBranchName(object.getString("branchName"));
				card.setCityName(object.getString("cityName"));
				card.setFullName(object.getString("fullName"));
				card.setLatest(object.getInt("latest"));
				card.setProvinceName(object.getString("provinceName"));
				card.setStatus(object.getInt("status"));
				bankcardList.add(card);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		mAdapter = new BankcardAdapter(context, bankcardList);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				Intent intent = new Intent();
				// A position equal to the card count is the extra last row, because getCount adds
				// one; with 2 cards, position 2 opens NewBankActivity.
				if(position == bankcardList.size()){
					intent.setClass(BankcardChooseActivity.this, NewBankActivity.class);
					startActivityForResult(intent, 1);
				}else{
					// The card travels as an intent extra, so the caller reads it back from the
					// bankcard key of the result.
					intent.putExtra("bankcard", bankcardList.get(position));
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.toback:
			finish();
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 1 with RESULT_OK is forwarded; if the new-card screen is cancelled, this
		// list stays open.
		if(resultCode == RESULT_OK && requestCode == 1){
			setResult(RESULT_OK, data);
			finish();
		}
	}

	private class BankcardAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		private List<Bankcard> bankcardList;
		
		BankcardAdapter(Context context, List<Bankcard> list){
			inflater = LayoutInflater.from(context);
			bankcardList = list;
			
		}

		@Override
		public int getCount() {
			// One more than the card count, to make room for the new-card row; with no list, that
			// single row is still shown.
			return bankcardList != null ? bankcardList.size() + 1 : 1;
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
			if(convertView == null){
				convertView = inflater.inflate(R.layout.adapter_check, null);
			}
			
			TextView text = (TextView) convertView.findViewById(R.id.text);
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			View ivLine = convertView.findViewById(R.id.view_line);
			
			
			// The trailing row hides the check icon and the divider. Both branches set visibility
			// because rows are recycled.
			if(position == bankcardList.size()){
				icon.setVisibility(View.INVISIBLE);
				text.setText("使用新卡提现");
				ivLine.setVisibility(View.GONE);
			}else{
				ivLine.setVisibility(View.VISIBLE);
				Bankcard card = bankcardList.get(position);
				if(card != null){
					// Shows the bank name and the last four characters of the number, e.g.
					// "6222001234" gives "(1234)"; Math.max keeps numbers shorter than four
					// characters whole.
					text.setText(card.getBankName() + "(" + card.getBankNo().substring(Math.max(0, card.getBankNo().length() - 4)) + ")");
				}
				// The check icon marks the card whose latest field equals 1.
				if(card.getLatest() == 1) icon.setVisibility(View.VISIBLE);
				else icon.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
	}
	
}
