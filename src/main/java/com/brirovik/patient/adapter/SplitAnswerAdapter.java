/*
 * Passes a string list, a layout id and a callback unchanged to BaseListViewAdapter, adding
 * nothing of its own.
 */
package com.brirovik.patient.adapter;

import com.brirovik.patient.activity.base.BaseListViewAdapter;
import com.brirovik.patient.activity.base.MyCallBack;

import java.util.List;

public class SplitAnswerAdapter extends BaseListViewAdapter<String> {

	public SplitAnswerAdapter(List<String> datas, int layoutID, MyCallBack callBack) {
		super(datas, layoutID, callBack);
	}

}
