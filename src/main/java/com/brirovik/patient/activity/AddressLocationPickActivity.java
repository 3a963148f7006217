/*
 * Dialog-sized picker with three linked wheels fed by NewAddressActivity's static lists:
 * provinceList, cityLists indexed by province, and countyLists indexed by province and then city.
 * Moving the province wheel rebuilds the cities and resets them to 0, which in turn rebuilds the
 * counties; moving the city wheel rebuilds only the counties. Those lists must be filled before
 * this activity starts. Confirm returns the three wheel positions, not names.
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
 * 省市区选择：返回 NewAddressActivity 列表中的序号 province、city、county
 */
public class AddressLocationPickActivity extends BaseActivity implements View.OnClickListener, OnWheelChangedListener {

	private WheelView mViewProvince;
	private WheelView mViewCity;
	private WheelView mViewCounty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_city_pick);
		// Makes the window full width but only as tall as its content.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mViewProvince = (WheelView) findViewById(R.id.id_province);
		mViewCity = (WheelView) findViewById(R.id.id_city);
		mViewCounty = (WheelView) findViewById(R.id.id_county);
		((Button) findViewById(R.id.btn_confirm)).setOnClickListener(this);
		// The county wheel gets no listener because no other wheel depends on it.
		mViewProvince.addChangingListener(this);
		mViewCity.addChangingListener(this);
		mViewProvince.setViewAdapter(new ArrayWheelAdapter<String>(this, NewAddressActivity.provinceList));
		mViewProvince.setVisibleItems(5);
		mViewCity.setVisibleItems(5);
		mViewCounty.setVisibleItems(5);
		// Fills the city and county wheels for the initial province position 0.
		updateCities();
	}

	private void updateCities() {
		int province = mViewProvince.getCurrentItem();
		// A province index past the end of cityLists shows an empty city wheel instead of
		// throwing.
		ArrayList<String> cities = province < NewAddressActivity.cityLists.size()
				? NewAddressActivity.cityLists.get(province) : new ArrayList<String>();
		mViewCity.setViewAdapter(new ArrayWheelAdapter<String>(this, cities));
		mViewCity.setCurrentItem(0);
		updateCounties();
	}

	private void updateCounties() {
		int province = mViewProvince.getCurrentItem();
		int city = mViewCity.getCurrentItem();
		ArrayList<String> counties = new ArrayList<String>();
		// Both indices are bounds-checked. For example, province 2 and city 1 read
		// countyLists.get(2).get(1); anything out of range leaves counties empty.
		if (province < NewAddressActivity.countyLists.size()
				&& city < NewAddressActivity.countyLists.get(province).size()) {
			counties = NewAddressActivity.countyLists.get(province).get(city);
		}
		mViewCounty.setViewAdapter(new ArrayWheelAdapter<String>(this, counties));
		mViewCounty.setCurrentItem(0);
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if (wheel == mViewProvince) {
			updateCities();
		} else if (wheel == mViewCity) {
			updateCounties();
		}
	}

	@Override
	public void onClick(View v) {
		// With no provinces loaded, confirm does nothing and the picker stays open.
		if (v.getId() == R.id.btn_confirm && !NewAddressActivity.provinceList.isEmpty()) {
			Intent intent = new Intent();
			intent.putExtra("province", mViewProvince.getCurrentItem());
			intent.putExtra("city", mViewCity.getCurrentItem());
			intent.putExtra("county", mViewCounty.getCurrentItem());
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
