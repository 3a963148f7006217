/*
 * Supplies NewBankActivity's static province and city lists to the wheels inherited from
 * LocationPickActivity.
 */
package com.brirovik.patient.activity;

import java.util.ArrayList;

/**
 * 开户行所在地选择：返回 NewBankActivity 省份、城市列表中的序号 province、city
 */
public class BankLocationPickActivity extends LocationPickActivity {

	@Override
	protected ArrayList<String> getProvinceList() {
		return NewBankActivity.provinceList;
	}

	@Override
	protected ArrayList<ArrayList<String>> getCityLists() {
		return NewBankActivity.cityLists;
	}
}
