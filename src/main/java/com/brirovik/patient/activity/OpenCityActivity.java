/*
 * Lists the cities a user can choose. A tap stores the city's id, name and pinyin in the "data"
 * preferences and returns result code 1 with "getCity" set to "success"; the back icon returns
 * "failure" instead. Each onResume rebuilds the list, fills it at once from the cached "cityList"
 * JSON, then asks the server for fresh data. An "ACK" reply replaces the cache but adds items only
 * when there was no cache. When "others" is false, entries whose city id is "0" are left out.
 */
package com.brirovik.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brirovik.model.City;
import com.brirovik.model.LocationList;
import com.brirovik.patient.adapter.OpenCityAdapter;

import java.util.ArrayList;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class OpenCityActivity extends BaseActivity implements AbsListView.OnScrollListener{
	private ArrayList<City> list;
	private OpenCityAdapter openCityAdapter;
	private SharedPreferences sharedata;
	/**
	 * Taken from the "others" extra, which defaults to true; false drops the entries whose city id
	 * is "0".
	 */
	private Boolean hasOthers;
	@ViewInject(id = R.id.open_city_lv)
	private ListView cityListView;
	@ViewInject(click="click", id=R.id.toback)
	private ImageView tobackIV;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_open_city);
		hasOthers = getIntent().getBooleanExtra("others", true);
		sharedata = getSharedPreferences("data", MODE_PRIVATE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.open_city, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (resultCode) {

		default:
			break;
		}

	}
	@Override
	public void onResume() {
		super.onResume();
		// A new list and adapter are made on each resume, so a return to this screen rebuilds the
		// entries instead of adding them a second time.
		initView();
		openCityAdapter.removeAll();
		openCityAdapter.notifyDataSetChanged();
		getData(this);
	}
	private void initView() {
		list= new ArrayList<City>();
		openCityAdapter=new OpenCityAdapter(this, list);
		cityListView.setAdapter(openCityAdapter);
		cityListView.setOnScrollListener(this);
		cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				City city=(City)parent.getItemAtPosition(position);
				SharedPreferences.Editor editor = sharedata.edit();
				editor.putString("cityId", city.getCityId());
				editor.putString("cityName",city.getCityName());
				editor.putString("cityNamePinYin",city.getPinYin());
				editor.commit();
				Intent intent = new Intent();
				intent.putExtra("getCity", "success");
				// Both ways out use result code 1; the caller tells them apart by the "getCity"
				// extra.
				setResult(1, intent);
				finish();
			}
			
		});
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}
	/**
	 * getData posts an empty message here after it adds items, and the adapter then redraws.
	 */
	Handler handle=new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			openCityAdapter.notifyDataSetChanged();
		};
	};
	private void getData(Context context) {
		final Context con=context;
		// Kept final so the server callback can tell whether the cached list was already shown.
		final String cityListString=sharedata.getString("cityList", "");//获取缓存的城市信息
		if(!cityListString.equals("")){
			Gson gson=new Gson();
			LocationList locationList=gson.fromJson(cityListString, LocationList.class);
			ArrayList<City> cities=locationList.getCities();
			for(int i=0;i<cities.size();i++){
				if(hasOthers||(!cities.get(i).getCityId().equals("0"))){
					Log.e("hasOthers",hasOthers+"");
					Log.e("加入Item", cities.get(i).getCityId());
					list.add(cities.get(i));
				}
			}
			handle.sendEmptyMessage(0);
		}
		try {
			AjaxParams params = new AjaxParams();
				FinalHttp fh = new FinalHttp();
				fh.post("https://api.clinic.example/gateway/getOpenCities.action",
						params, new AjaxCallBack<String>() {
							@Override
							public void onFailure(Throwable t, int errorNo,
									String strMsg) {
								// A failed request only shows a toast; any cached entries stay on
								// screen.
								Toast.makeText(con, "网络无法连接", Toast.LENGTH_SHORT)
										.show();
								super.onFailure(t, errorNo, strMsg);
							}
							@Override
							public void onSuccess(String t) {
								Gson gson=new Gson();
								LocationList locationList=gson.fromJson(t, LocationList.class);
								// A reply that does not parse to an "ACK" result is ignored, and
								// the cache stays as it was.
								if((locationList==null||locationList.getErrorCode()==null||(!locationList.getErrorCode().equals("ACK")))){
									return;
								}
								SharedPreferences.Editor editor = sharedata.edit();
								editor.putString("cityList", t);
								editor.commit();
								
								// When the cache was already shown, the fresh reply is only stored
								// for the next visit, so no entry is listed twice.
								if(cityListString.equals("")){
									ArrayList<City> cities=locationList.getCities();
									for(int i=0;i<cities.size();i++){
										if(hasOthers||(!cities.get(i).getCityId().equals("0"))){
											Log.e("hasOthers",hasOthers+"");
											Log.e("加入Item", cities.get(i).getCityId());
											list.add(cities.get(i));
										}
									}
									handle.sendEmptyMessage(0);
								}
								super.onSuccess(t);
							}

							@Override
							public void onLoading(long count, long current) {

								super.onLoading(count, current);
							}

						});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			Intent intent=new Intent();
			intent.putExtra("getCity", "failure");
			setResult(1, intent);
			finish();
			break;
		}
	}
	
}
