/*
 * Shows a province wheel and a city wheel filled from RegisterActivity's static lists, and returns
 * the chosen pair of indexes. Whenever the province wheel moves, the city wheel is rebuilt from
 * the matching inner list and reset to its first item. On confirm, both current indexes are
 * returned as the extras province and city with RESULT_OK.
 */
package com.brirovik.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;

import java.util.ArrayList;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * 省市选择：返回 RegisterActivity 省份、城市列表中的序号 province、city
 */
public class LocationPickActivity extends BaseActivity implements View.OnClickListener, OnWheelChangedListener {

	private WheelView mViewProvince;
	private WheelView mViewCity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city_pick);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mViewProvince = (WheelView) findViewById(R.id.id_province);
		mViewCity = (WheelView) findViewById(R.id.id_city);
		((Button) findViewById(R.id.btn_confirm)).setOnClickListener(this);
		mViewProvince.addChangingListener(this);
		// The province adapter must be set before updateCities, which reads the province wheel's
		// current item.
		mViewProvince.setViewAdapter(new ArrayWheelAdapter<String>(this, getProvinceList()));
		mViewProvince.setVisibleItems(5);
		mViewCity.setVisibleItems(5);
		updateCities();
	}

	/**
	 * Protected so that a subclass can supply different lists to the same wheels.
	 */
	protected ArrayList<String> getProvinceList() {
		return RegisterActivity.provinceList;
	}

	protected ArrayList<ArrayList<String>> getCityLists() {
		return RegisterActivity.cityLists;
	}

	private void updateCities() {
		int province = mViewProvince.getCurrentItem();
		// Guards the index: with five provinces but only three city lists, choosing province 4
		// shows an empty city wheel instead of throwing.
		ArrayList<String> cities = province < getCityLists().size() ? getCityLists().get(province)
				: new ArrayList<String>();
		mViewCity.setViewAdapter(new ArrayWheelAdapter<String>(this, cities));
		mViewCity.setCurrentItem(0);
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if (wheel == mViewProvince) {
			updateCities();
		}
	}

	@Override
	public void onClick(View v) {
		// With no provinces loaded, confirm does nothing and the dialog stays open.
		if (v.getId() == R.id.btn_confirm && !getProvinceList().isEmpty()) {
			Intent intent = new Intent();
			intent.putExtra("province", mViewProvince.getCurrentItem());
			intent.putExtra("city", mViewCity.getCurrentItem());
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
