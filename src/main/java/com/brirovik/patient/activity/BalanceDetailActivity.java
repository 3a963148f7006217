/*
 * Shows the logged-in account's balance transaction log as a paged list that loads more rows as
 * the user scrolls. onCreate starts a GetDetailThread for page 1, and onScroll starts another for
 * the next page when the last row is visible and the previous reply reported more pages. Each
 * thread posts the form, parses the JSON into balanceListEntity and hands the rows to handler. The
 * handler appends them on the main thread to detailList, the same list the adapter displays. The
 * isLoading flag is set before a thread starts and cleared when it ends, so only one request runs
 * at a time.
 */
package com.brirovik.patient.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brirovik.model.BalanceDetail;
import com.brirovik.model.BalanceDetailList;
import com.brirovik.patient.application.MyApplication;
import com.brirovik.util.NetworkUtil;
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

public class BalanceDetailActivity extends BaseActivity implements OnClickListener , OnScrollListener{
	
	private Context context;
	private ImageView backIV;
	private SharedPreferences sharedata;
	private String accountNo;
	/**
	 * True while a GetDetailThread is running; both start points check it so the same page is not
	 * requested twice.
	 */
	private boolean isLoading;
	
	private int pageSize;
	/**
	 * 1-based page last requested; onScroll advances it and GetDetailThread steps it back on
	 * failure.
	 */
	private int pageNumber;
	
	@ViewInject(id = R.id.empty_rl) private RelativeLayout emptyRL;
	@ViewInject(id = R.id.empty_tv) private MyTextView emptyTV;
	
	@ViewInject(id = R.id.listview) private ListView mListView;
	private DetailAdapter mAdapter;
	private List<BalanceDetail> detailList;
	/**
	 * Last parsed reply; onScroll reads its total page count to decide whether another page
	 * exists.
	 */
	private BalanceDetailList balanceListEntity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_balance_detail);
		
		context = this;
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		// Sent as fromAccountNo; it is an empty string if no login name is stored.
		accountNo = sharedata.getString("loginname", "");
		
		isLoading = false;
		pageSize = 10;
		pageNumber = 1;
		
		mListView = (ListView) findViewById(R.id.listview);
		backIV = (ImageView) findViewById(R.id.toback);
		backIV.setOnClickListener(this);
		
		detailList = new ArrayList<BalanceDetail>();
		// The adapter keeps this same list instance, so later addAll calls on detailList appear
		// after notifyDataSetChanged.
		mAdapter = new DetailAdapter(context, detailList);
		mListView.setAdapter(mAdapter);
		
		mListView.setOnScrollListener(this);
		
		if(NetworkUtil.isNetworkAvail(MyApplication.getInstance()) && !isLoading){
			isLoading = true;
			new GetDetailThread(pageSize, pageNumber).start();
		}
		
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
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The bottom is reached when the visible range ends at the last item, e.g. first 5 plus 5
		// visible equals a total of 10. The total > 0 check skips the empty list shown before any
		// data arrives.
		if(firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0){
			if(!isLoading && NetworkUtil.isNetworkAvail(MyApplication.getInstance()) && pageNumber < balanceListEntity.getTotalPages()){
				// The page is advanced here on the main thread and passed by value, so the thread
				// works with its own copy.
				pageNumber ++ ;
				isLoading = true;
				new GetDetailThread(pageSize, pageNumber).start();
			}
		}
	}
	
	private class DetailAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		private List<BalanceDetail> balanceList;
		
		DetailAdapter(Context context, List<BalanceDetail> list){
			inflater = LayoutInflater.from(context);
			balanceList = list;
		}

		@Override
		public int getCount() {
			return balanceList != null ? balanceList.size() : 0 ;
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
			ViewHolder holder;
			if(convertView == null){
				convertView = inflater.inflate(R.layout.adapter_balance_detail, null);
				holder = new ViewHolder();
				
				holder.name = (TextView) convertView.findViewById(R.id.balance_detail_name);
				holder.time = (TextView) convertView.findViewById(R.id.balance_detail_time);
				holder.price = (TextView) convertView.findViewById(R.id.balance_detail_amount);
				holder.balance = (TextView) convertView.findViewById(R.id.balance_detail_balance);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			BalanceDetail detail = balanceList.get(position);
			if(detail != null){
				holder.name.setText(detail.getName());
				holder.time.setText(detail.getOptDate());
				
				String symbol = "";
				
				// An optType of "add" gets a plus sign and "minus" gets a minus sign; any other
				// value shows the price with no sign.
				if(detail.getOptType().equals("add")){
					symbol = "+";
				} else if(detail.getOptType().equals("minus")){
					symbol = "-";
				}
				
				holder.price.setText(symbol + detail.getPrice());
				holder.balance.setText("余额：\uffe5" + detail.getAccountBalance());
			}
			
			return convertView;
		}
		
	}
	
	class ViewHolder{
		TextView name;
		TextView time;
		TextView price;
		TextView balance;
	}
	
	/**
	 * 获取交易明细
	 *
	 */
	private class GetDetailThread extends Thread{
		private int pageSize;
		private int pageNumber;
		
		GetDetailThread(int pageSize, int pageNumber){
			this.pageSize = pageSize;
			this.pageNumber = pageNumber;
		}
		
		@Override
		public void run() {
			HttpPost httpPost = new HttpPost("https://gateway.example/gateway/getBalanceLogs.action");
			// The form fields are the account number, page size and page number, sent UTF-8
			// encoded.
			List<NameValuePair>params=new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("fromAccountNo", accountNo));
			Log.e("fromAccountNo", accountNo);
			params.add(new BasicNameValuePair("pageSize", pageSize + ""));
			Log.e("pageSize", pageSize + "");
			params.add(new BasicNameValuePair("pageNumber", pageNumber + ""));
			Log.e("pageNumber", pageNumber + "");
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(params, "utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient httpClient= new DefaultHttpClient();
				HttpResponse response=httpClient.execute(httpPost);
				HttpEntity entity=response.getEntity();
				InputStream is=entity.getContent();
				BufferedReader br=new BufferedReader(new InputStreamReader(is));
				// Only the first line of the body is read, so the JSON reply must arrive on a
				// single line; a null line leaves the list unchanged.
				String line=br.readLine();
				if(line!=null){
					Log.e("收到明细列表", line);
					Gson gson = new Gson();
					balanceListEntity = gson.fromJson(line, BalanceDetailList.class);
					// Rows are delivered only when errorCode is "ACK". Message 1 carries a
					// non-empty list, and message 2 reports an empty page.
					if(balanceListEntity != null && balanceListEntity.getErrorCode() != null && 
							balanceListEntity.getErrorCode().equals("ACK")){
						ArrayList<BalanceDetail> balanceLogs = balanceListEntity.getBalanceLogs();
						if(balanceLogs.size() > 0){
							handler.obtainMessage(1, balanceLogs).sendToTarget();
							
						}else{
							handler.sendEmptyMessage(2);
						}
					}
				}
				
				// This runs on every path that ends without an exception, including non-ACK
				// replies, so scrolling can request again.
				isLoading = false;
			}catch (Exception e) {
				e.printStackTrace();
				// Steps the activity's page back by one so the next bottom scroll retries it. For
				// example, a failed page 3 resets the page to 2, and the next scroll asks for page
				// 3 again.
				BalanceDetailActivity.this.pageNumber = pageNumber - 1;
				isLoading = false;
			}
			super.run();
		}
	}
	
	/**
	 * The handler is created with the activity on the main thread, so handleMessage runs there and
	 * can touch views and the adapter's list.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				synchronized(detailList){
					detailList.addAll((ArrayList<BalanceDetail>) msg.obj);
					// Any received rows hide the empty-state panel.
					emptyRL.setVisibility(View.GONE);
					mAdapter.notifyDataSetChanged();
				}
				break;
			case 2:
				// Shown when the server acknowledged the request but returned no rows.
				emptyRL.setVisibility(View.VISIBLE);
				break;
			}
		}
	};
	
}
