/*
 * A generic ListView adapter over a list owned by the caller: each row comes from layoutID through
 * ViewHolder2, and MyCallBack.refresh fills it for its position. Because datas is the caller's own
 * list, callers change it in place and then call notifyDataSetChanged.
 */
package com.brirovik.patient.activity.base;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 通用列表适配器: each row is the layout layoutID, bound by the callback through ViewHolder2.
 */
public class BaseListViewAdapter<T> extends BaseAdapter {
	private List<T> datas;
	private int layoutID;
	private MyCallBack<T> callBack;

	public BaseListViewAdapter(List<T> datas, int layoutID, MyCallBack<T> callBack) {
		this.datas = datas;
		this.layoutID = layoutID;
		this.callBack = callBack;
	}

	@Override
	public int getCount() {
		// A null list counts as empty instead of throwing.
		return datas == null ? 0 : datas.size();
	}

	@Override
	public T getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so it does not stay with an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder2 viewHolder = ViewHolder2.getInstance(convertView, parent.getContext(), layoutID);
		// refresh runs for every getView call, so the callback must set every view in the row.
		callBack.refresh(viewHolder, position);
		return viewHolder.getRootView();
	}
}
