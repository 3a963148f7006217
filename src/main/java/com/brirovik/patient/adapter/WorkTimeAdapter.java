/*
 * Shows a doctor's work schedule as one flat list that mixes hospital header rows with time-slot
 * rows, told apart by WorkTimes.isGroup and reported as two view types so recycled views match
 * their row kind. Slot rows show date, weekday and half-day, fees and remaining count, and style
 * the register button from the slot's open status, remaining quantity and cooperate value. Only an
 * open slot that is not full and has a cooperate value gets a click, which opens AppointActivity
 * with that WorkTimes as the "WorkTimes" intent extra.
 */
package com.brirovik.patient.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirovik.model.WorkTimes;
import com.brirovik.patient.activity.AppointActivity;
import com.brirovik.patient.activity.R;

import java.util.List;

public class WorkTimeAdapter extends BaseAdapter {
	private Context context;
	private List<WorkTimes> workTimeList = null;
	private LayoutInflater inflater = null;
	/**
	 * Shared across calls and overwritten at the start of each getView, so it refers only to the
	 * row being bound now.
	 */
	private ViewHolder viewHolder = null;

	public WorkTimeAdapter(Context context, List<WorkTimes> workTimeList) {
		this.context = context;
		this.workTimeList = workTimeList;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return workTimeList != null ? workTimeList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return workTimeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		WorkTimes w = workTimeList.get(position);
		return w.isGroup() ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;	
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final WorkTimes w = workTimeList.get(position);
		// A null entry returns the supplied convertView unchanged.
		if(w != null){
			//重复利用当前View，不需要重新加载布局
			if (convertView == null) {
				viewHolder = new ViewHolder();
				if (w.isGroup()) { // for group header 						
					// Inflated with no parent, so the list applies its own layout params.
					convertView = inflater.inflate(R.layout.adaptor_worktime_address, null);
					if(convertView ==null){
						Log.e("convertView==null", "convertView==null");
					}else{
						Log.e("convertView", convertView.toString());
					}
					viewHolder.address = (TextView) convertView.findViewById(R.id.time_tv);
					viewHolder.line = convertView.findViewById(R.id.view_line);
					// The separator line is shown above every header except the one at the top of
					// the list.
					if(position != 0){
						viewHolder.line.setVisibility(View.VISIBLE);
					}else{
						viewHolder.line.setVisibility(View.GONE);
					}
					convertView.setTag(viewHolder);
				} else {
					convertView = inflater.inflate(R.layout.adaptor_worktime, null);
					viewHolder.address = (TextView) convertView.findViewById(R.id.time_tv);
					viewHolder.price = (TextView) convertView.findViewById(R.id.price_tv);
					viewHolder.number = (TextView) convertView.findViewById(R.id.number);
					viewHolder.register = (Button) convertView.findViewById(R.id.register_btn);
					viewHolder.divider = (ImageView)convertView.findViewById(R.id.bottom_divider); 
					viewHolder.icon = (ImageView)convertView.findViewById(R.id.icon); 
					convertView.setTag(viewHolder);
				}
			}
			else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// 设置视图内容
			if (w.isGroup()) { // group
				// Headers fill only the address view, reused here for the hospital name.
				viewHolder.address.setText(w.getHospitalName());
			}
			else { // item
				// Concatenating with "" turns null parts into "null", so time itself is never null.
				String time = "" + w.getWorkTime() + " " + w.getWeekdayName() + " " + w.getAmpmName();
				if(time != null) {
					viewHolder.address.setText(time);
				}
				// The fee line appears only when a first-visit price exists; the repeat-visit
				// price is appended as is.
				if(w.getFirstVisitPrice() != null) {
					viewHolder.price.setText("挂号费  初诊" + w.getFirstVisitPrice() + "元  复诊" + w.getPrice() + "元");
				}
				if(w.getRemainQty() != null) {
					viewHolder.number.setText("还剩" + w.getRemainQty() + "个号");
				}
				// A recycled row starts again from the layout's look and books nothing; each kind of slot below sets its own.
				viewHolder.register.setText("挂号");
				viewHolder.register.setBackgroundResource(R.drawable.btn_selector_large);
				viewHolder.address.setTextColor(context.getResources().getColor(R.color.black));
				viewHolder.icon.setImageResource(R.drawable.calendar_green);
				viewHolder.register.setOnClickListener(null);
				//未开放,灰色,并在按钮上显示相应的状态名称
				if(!w.isStatus()) {
					viewHolder.register.setText(w.getStatusName());
					viewHolder.register.setBackgroundResource(R.drawable.shape_gray);
					viewHolder.register.setOnClickListener(null);
				} else {
					// Remaining quantity is a string, so "0" marks a full slot, while a null count
					// falls through to the bookable branch.
					if(w.getRemainQty() != null && w.getRemainQty().equals("0")){
						viewHolder.register.setText("约满");
						viewHolder.register.setBackgroundResource(R.drawable.shape_gray);
						viewHolder.register.setOnClickListener(null);
					} else {
						//设置样式
						if(w.getCooperate() != null) {
							if(w.getCooperate().equals("asdoctor")){
								viewHolder.register.setText("挂号"); //绿
								viewHolder.register.setBackgroundResource(R.drawable.btn_selector_large);
								viewHolder.address.setTextColor(context.getResources().getColor(R.color.green_button));
								viewHolder.icon.setImageResource(R.drawable.calendar_green);
							}
							else if(w.getCooperate().equals("consult")) {
								viewHolder.register.setText("会诊"); //蓝
								viewHolder.register.setBackgroundResource(R.drawable.btn_selector_blue);
								viewHolder.address.setTextColor(context.getResources().getColor(R.color.blue_register));
								viewHolder.icon.setImageResource(R.drawable.calendar_dark_blue);
							}
							else if(w.getCooperate().equals("additional")) {
								viewHolder.register.setText("加号"); //蓝绿
								viewHolder.register.setBackgroundResource(R.drawable.btn_selector_blue_green);
								viewHolder.address.setTextColor(context.getResources().getColor(R.color.blue_green));
								viewHolder.icon.setImageResource(R.drawable.calendar_blue);
							}
							// Captures this row's WorkTimes, which is why w is final.
							viewHolder.register.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									//到预约挂号页面
									Intent intent = new Intent();
									intent.putExtra("WorkTimes", w);
									intent.setClass(context, AppointActivity.class);
									context.startActivity(intent);
								}
							});
						}
					}
				}
				
				//最后一项显示分割线，否则隐藏
				if(workTimeList != null && position == workTimeList.size() - 1) {
					viewHolder.divider.setVisibility(View.VISIBLE);
				} else {
					viewHolder.divider.setVisibility(View.INVISIBLE);
				}
			}	
		}
		
		return convertView;
	}

	/**
	 * Header rows fill only address and line; slot rows fill every field except line, so the
	 * unused fields stay null for that row kind.
	 */
	private class ViewHolder {
		TextView address = null;
		TextView price = null;
		TextView number = null;
		Button register = null;
		ImageView divider = null;
		ImageView icon  = null;
		View line;
	}
}
