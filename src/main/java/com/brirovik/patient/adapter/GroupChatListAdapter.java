/*
 * Binds QueryRecord entries to rows that show either a pending state with a progress bar or a
 * finished state with record details. Rows with request status 0 are pending: their schedule,
 * counted out of 150, drives the bar through AsyncProgressLoader, whose callback MyCallBack writes
 * the bar value and a percentage. Any other status shows the finished layout, where the forward
 * arrow is hidden only for status 2. getView takes the holder from the recycled view's tag and
 * wraps all binding in a catch-all that prints any exception.
 */
package com.brirovik.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirovik.model.QueryRecord;
import com.brirovik.util.AsyncProgressLoader;

import java.util.ArrayList;

/**
 * 功能描述：群聊适配器
 */
public class GroupChatListAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private Context context;
	private ArrayList<QueryRecord> list;
	private AssessmentRecordsHolder viewHolder;
	/**
	 * One loader is created per adapter and exposed by the getter, so the owner reaches the same
	 * loader that drives every pending row.
	 */
	AsyncProgressLoader asyncProgressLoader;

	public AsyncProgressLoader getAsyncProgressLoader() {
		return asyncProgressLoader;
	}
	
	
	public GroupChatListAdapter(Context con, ArrayList<QueryRecord> list) {
		this.context = con;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.asyncProgressLoader = new AsyncProgressLoader();
		
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	public void removeAll() {
		list.clear();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	public void addItem(QueryRecord record) {
		list.add(record);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
			try {
				if(convertView != null)
				{
					// When no recycled view is passed, the holder left in the field from the
					// previous call is used as is.
					viewHolder = (AssessmentRecordsHolder)convertView.getTag();
				}
				
				if(list.get(position).getRequestStatus() == 0)
				{
					viewHolder.havaloaded.setVisibility(View.INVISIBLE);
					viewHolder.loading.setVisibility(View.VISIBLE);
					viewHolder.loading_time.setText(list.get(position).getRequestDate());
					viewHolder.loading_personid.setText(list.get(position).getPersonIDNumber());
					// The bar has 150 steps. A schedule below 150 goes to the loader for
					// asynchronous updates, while 150 or more is pinned at 149 and shown as 99%,
					// so a pending row never reads 100%.
					viewHolder.progress.setMax(150);
					if(list.get(position).getSchedule()<150)
					{
						asyncProgressLoader.loadProgress(position, list.get(position).getSchedule(), new MyCallBack(), viewHolder.progress,viewHolder.loadingprogress);
					}else{
						viewHolder.progress.setProgress(149);
						viewHolder.loadingprogress.setText("99%");
					}
					
				}
				else
				{
					viewHolder.havaloaded.setVisibility(View.VISIBLE);
					viewHolder.loading.setVisibility(View.INVISIBLE);
					// The smaller text size applies only to unconfirmed records (ensure status 0)
					// whose person name is not empty; a null name also passes this test.
					if(list.get(position).getEnsureStatus()==0 && !"".equals(list.get(position).getPersonName())){
						viewHolder.risklevel.setTextSize(14.8f);
					}
					viewHolder.risklevel.setText(getLevelString(list.get(position).getTotalScore(),list.get(position).getRequestStatus(),list.get(position).getEnsureStatus(),list.get(position).getPersonName()));
					viewHolder.time.setText(list.get(position).getRequestDate());
					viewHolder.personid.setText(list.get(position).getPersonIDNumber());
					viewHolder.name.setText(list.get(position).getPersonName());
					viewHolder.sex.setText(list.get(position).getSexType());
					viewHolder.supplier.setText(list.get(position).getSupplierName());
					
					if(list.get(position).getRequestStatus() != 2)
					{
						viewHolder.togo.setVisibility(View.VISIBLE);
					}
					else
					{
						viewHolder.togo.setVisibility(View.INVISIBLE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	
		return convertView;
	}
    
	private String getLevelString(int totalScore, int status, int ensureStatus,String name){
		String levelStr = "";
		return levelStr;
	}
	
	class AssessmentRecordsHolder {
		RelativeLayout havaloaded = null;
		RelativeLayout loading = null;
		ImageView riskbg = null;
		ImageView togo = null;
		TextView risklevel = null;
		TextView time = null;
		TextView personid = null;
		TextView name = null;
		TextView sex = null;
		TextView supplier = null;
		TextView loadingprogress = null;
		TextView loading_time = null;
		TextView loading_personid = null;
		ProgressBar progress = null;
		
	}
	class MyCallBack implements AsyncProgressLoader.Callback {
		
		@Override
		public void loaded(Integer postion,Integer shedule,ProgressBar progress, TextView loadingprogress) {
			// If either view is missing, the update is dropped.
			if((progress!= null) && (loadingprogress!= null))
			{
				progress.setProgress(shedule);
				// Integer division truncates the percentage: a schedule of 75 gives 50%, and 149
				// gives 99%.
				loadingprogress.setText(shedule * 100 / 150+"%");
			}	
		}
	}
}
