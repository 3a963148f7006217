/*
 * Shows the logged-in patient's delivery addresses in a list and returns the chosen one to the
 * calling screen as the activity result. On create, a GetAddressThread posts the account to the
 * server in the background; on an "ACK" reply it sends the addresses to the main-thread handler as
 * message 1, which replaces mAddressList and refreshes the adapter. Tapping a row makes it the
 * only default, and half a second later message 2 returns it with RESULT_OK; the self-pickup row
 * returns an empty Address instead. A delete is confirmed, applied to the local list, then posted
 * by a DeleteAddressThread, while RESULT_OK from the new-address screen reloads the list.
 */
package com.brirovik.patient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brirovik.model.Address;
import com.brirovik.model.AddressList;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * 收货地址选择
 * 
 *
 */
public class AddressActivity extends Activity implements View.OnClickListener {
	private LinearLayout addAddressLL;
	private LinearLayout selfPickupLL;
	private ListView mListView;
	private AddressAdapter mAdapter;
	private ImageView backIV;
	/**
	 * Backing data for AddressAdapter; it is changed only on the main thread (handler, item and
	 * dialog callbacks), and the worker threads only send messages.
	 */
	private List<Address> mAddressList;
	private LayoutInflater inflater;
	/**
	 * Login name read from the "data" preferences, falling back to the default when none is
	 * stored; GetAddressThread sends it as patientAccountNo.
	 */
	private String account;
	/**
	 * Header above the list, shown once addresses arrive and hidden again when the last one is
	 * deleted.
	 */
	private View listviewTop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_address_list);
		account = getSharedPreferences("data", MODE_PRIVATE).getString(
				"loginname", "");
		// Starts empty, so the list shows no rows until GetAddressThread reports back.
		mAddressList = new ArrayList<Address>();
		addAddressLL = (LinearLayout) findViewById(R.id.add_address_ll);
		selfPickupLL = (LinearLayout) findViewById(R.id.self_pickup_ll);
		backIV = (ImageView) findViewById(R.id.toback);
		mListView = (ListView) findViewById(R.id.listview);
		listviewTop = findViewById(R.id.listview_top);
		inflater = LayoutInflater.from(this);
		mAdapter = new AddressAdapter();
		mListView.setAdapter(mAdapter);
		addAddressLL.setOnClickListener(this);
		selfPickupLL.setOnClickListener(this);
		backIV.setOnClickListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Leaves exactly one address flagged as default, the tapped one; for example,
				// tapping position 2 of 4 gives false, false, true, false.
				for (int i = 0; i < mAddressList.size(); i++) {
					if (i == position) {
						mAddressList.get(i).setDefaultAddress(true);
					} else {
						mAddressList.get(i).setDefaultAddress(false);
					}
				}
				mAdapter.notifyDataSetChanged();
				Message m = handler.obtainMessage(2);
				m.obj = mAddressList.get(position);
				// The 500 ms delay lets the user see the new check mark before message 2 returns
				// this address and finishes the activity.
				handler.sendMessageDelayed(m, 500);
			}
		});
		// Loads the addresses off the main thread; the results come back through handler message
		// 1.
		new GetAddressThread().start();
	}

	/**
	 * Created on the main thread with the activity, so handleMessage runs there and may touch the
	 * views and mAddressList.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 拿到地址列表
				// Clears the list before adding, so a reload after adding an address replaces the
				// entries instead of duplicating them.
				mAddressList.clear();
				mAddressList.addAll((List<Address>) msg.obj);
				// An empty reply never reaches this case, because GetAddressThread sends only
				// non-empty lists, so the header stays as it was.
				if (mAddressList.size() > 0) {
					listviewTop.setVisibility(View.VISIBLE);
				}
				mAdapter.notifyDataSetChanged();
				break;
			case 2://选中默认地址后 返回
				Address address = (Address) msg.obj;
				Intent intent = new Intent();
				intent.putExtra("address", address);
				AddressActivity.this.setResult(RESULT_OK, intent);
				finish();
				break;
			}
		};
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any RESULT_OK reloads the whole list, whatever the request code; other results leave it
		// unchanged.
		if (resultCode == RESULT_OK) {
			new GetAddressThread().start();//更新地址列表
		}
	};

	/**
	 * Binds rows from mAddressList by position; item clicks and delete taps also take their
	 * Address from that list or from the row tag, never from getItem.
	 */
	private class AddressAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mAddressList != null ? mAddressList.size() : 0;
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

			final Address address = mAddressList.get(position);
			// Reuses a recycled row when one is given and inflates only otherwise; no holder is
			// kept, so the child views are looked up on every call.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_address, null);
			}
			ImageView checkIconIV = (ImageView) convertView
					.findViewById(R.id.check_icon_iv);
			TextView name = (TextView) convertView.findViewById(R.id.name);
			TextView mobile = (TextView) convertView.findViewById(R.id.mobile);
			TextView addressTV = (TextView) convertView
					.findViewById(R.id.address_info);
			ImageView editIcon = (ImageView) convertView
					.findViewById(R.id.edit_icon_iv);
			RelativeLayout deleteIcon = (RelativeLayout) convertView
					.findViewById(R.id.rl_adapter_delete);
			if (address != null) {
				if (address.isDefaultAddress()) {
					checkIconIV.setImageResource(R.drawable.selected_green);
				} else {
					checkIconIV.setImageResource(R.drawable.unselected);
				}
				name.setText(address.getContactName());
				mobile.setText(address.getContactMobile());
				// Joins province, city, county and street with no separator; for example, the
				// parts "A", "B", "C" and "D" display as "ABCD".
				String detailedAddress = new StringBuilder().append(
						address.getProvince()).append(address.getCity())
						.append(address.getCounty()).append(
								address.getAddress()).toString();
				addressTV.setText(detailedAddress);

				// The row's Address goes in the tag, so the shared onClick can tell which row's
				// delete button was pressed.
				deleteIcon.setTag(address);
				deleteIcon.setOnClickListener(AddressActivity.this);
			}
			return convertView;
		}

	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.self_pickup_ll: // 自提
			// Self-pickup is reported as RESULT_OK with an Address that has no fields set, not
			// with a missing extra.
			Address emptyAddress = new Address(); // 回传一个空的Address对象
			intent.putExtra("address", emptyAddress);
			this.setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.add_address_ll:
			intent.setClass(AddressActivity.this, NewAddressActivity.class);
			// Request code 1; onActivityResult does not check it and reloads on any RESULT_OK.
			startActivityForResult(intent, 1);
			break;
		case R.id.rl_adapter_delete:
			final Address address = (Address) v.getTag();
			// Rows whose Address has no id cannot be deleted, and the tap does nothing.
			if (address != null && address.getAddressId() != null) {
				for (final Address a : mAddressList) {
					// Matches by id so the confirmed removal acts on the instance held in
					// mAddressList; getAddressId() is called on every entry, so each listed
					// address needs a non-null id.
					if (a.getAddressId().equals(address.getAddressId())) {
						new AlertDialog.Builder(AddressActivity.this)
								.setTitle("提示").setMessage("确定要删除该地址吗？")
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// The list and header update before the server call;
												// the server reply is only logged, so a failed
												// delete does not put the entry back here.
												mAddressList.remove(a);
												mAdapter.notifyDataSetChanged();
												if(mAddressList.size()==0){
													listviewTop.setVisibility(View.GONE);
												}
												new DeleteAddressThread(a
														.getAddressId()).start();
											}
										})
								.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).create().show();
						// Stops after the first match, so one tap opens at most one dialog even if
						// ids repeat.
						break;
					}
				}
			}

			break;
		}
	}

	/**
	 * 获取用户收货地址列表
	 * 
	 * 
	 */
	private class GetAddressThread extends Thread {

		@Override
		public void run() {
			HttpPost httpPost = new HttpPost(
					"https://im.patientapp.example/gateway/getPatientAddresses.action");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("patientAccountNo", account));
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(
						params, "utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				// Only the first line of the body is read, so the whole JSON reply must arrive on
				// one line.
				InputStream inputStream = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream));
				String line;
				line = reader.readLine();
				if (line != null) {
					Log.e("收到地址列表返回值", line);
					Gson gson = new Gson();
					AddressList list = gson
							.fromJson(line, AddressList.class);
					// Only errorCode "ACK" counts as success; a null parse result, another code or
					// an empty list sends no message, and the shown list stays as it is.
					if (list != null && list.getErrorCode() != null
							&& list.getErrorCode().equals("ACK")) {
						List<Address> tempList = list.getAddresses();
						if (tempList != null && tempList.size() > 0) {
							handler.obtainMessage(1, tempList).sendToTarget();
						}

					}
				}
			} catch (Exception e) {
				// Network, I/O and JSON errors are only printed, and the screen keeps its current
				// list.
				e.printStackTrace();
			}
			// The thread was built without a Runnable, so this call adds no work.
			super.run();
		}

	}

	/**
	 * Posts a single addressId to the delete endpoint; the first line of the reply is logged and
	 * otherwise ignored.
	 */
	private class DeleteAddressThread extends Thread {
		private String addressId;

		DeleteAddressThread(String addressId) {
			this.addressId = addressId;
		}

		@Override
		public void run() {
			HttpPost httpPost = new HttpPost(
					"https://im.patientapp.example/gateway/delPatientAddresses.action");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("addressId", addressId));
			// addressId is non-null here, because onClick starts this thread only for ids that
			// passed its null check.
			Log.e("addressId", addressId);
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(
						params, "utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream inputStream = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream));
				String line;
				line = reader.readLine();
				if (line != null) {
					Log.e("收到删除地址返回值", line);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}

	}

}
