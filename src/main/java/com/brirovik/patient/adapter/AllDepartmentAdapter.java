/*
 * Lists department names as plain strings, reusing the open-city row layout. getView inflates a
 * row only once and keeps its TextView in a holder stored as the view's tag. On recycled views it
 * reads the holder back instead of searching again. removeAll and addItem change the same list
 * that was passed in and do not notify the list view themselves.
 */
package com.brirovik.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brirovik.patient.activity.R;
import com.brirovik.util.AsyncProgressLoader;

import java.util.ArrayList;

public class AllDepartmentAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater inflater;
	private DepartmentHolder viewHolder;
	private ArrayList<String> list;
    AsyncProgressLoader asyncProgressLoader;
	public AllDepartmentAdapter(Context context,ArrayList<String> list){
		this.context=context;
		inflater =LayoutInflater.from(context);
		this.list=list;
		asyncProgressLoader=new AsyncProgressLoader();
	}
	
	public AsyncProgressLoader getAsyncProgressLoader() {
		return asyncProgressLoader;
	}
		
	@Override
	public int getCount() {
		// A null list reports zero rows; only this method guards against a null list.
		return (list!=null)?list.size():0;
	}
	
	public void removeAll() {
		list.clear();
	}	
	@Override
	public Object getItem(int position) {
		return list.get(position);
	}
	
	public void addItem(String departName) {
		list.add(departName);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, final ViewGroup parent) {
		// Exceptions are printed and swallowed; the view as it stands at that point is returned.
		try{
			String departname = list.get(position);
			
			if(view == null){
				viewHolder = new DepartmentHolder();
				view = inflater.inflate(R.layout.adaptor_opencity, null);
				viewHolder.DepartNameTV = (TextView)view.findViewById(R.id.opencity_tv_cityname);
				view.setTag(viewHolder);
			}else{
				viewHolder = (DepartmentHolder)view.getTag();
			}
			//设置列表中的内容
			if(departname != null){
			viewHolder.DepartNameTV.setText(departname);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}
	
	/**
	 * 单个科室条目的控件占位
	 */
	class DepartmentHolder{
		TextView DepartNameTV = null;
	}
	
	/**
	 * 进度条回调函数
	 */
	class MyCallBack implements AsyncProgressLoader.Callback {
		@Override
		public void loaded(Integer postion, Integer shedule, ProgressBar progress, TextView loadingprogress) {
			if (progress != null && loadingprogress != null) {
				progress.setProgress(shedule);
				// Converts a count out of 150 to a percentage with integer division: 75 gives
				// 75*100/150 = 50, shown as "50%".
				loadingprogress.setText(shedule * 100 / 150 + "%");
			}
		}
	}
}
