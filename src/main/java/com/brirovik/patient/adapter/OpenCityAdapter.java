/*
 * Binds City entries to single-line rows that show the city name, inflating one layout and keeping
 * its text view in a holder stored as the view tag. A null City leaves the recycled row's text
 * unchanged. Any exception during binding is printed, and the incoming view is returned as is.
 */
package com.brirovik.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brirovik.model.City;
import com.brirovik.patient.activity.R;
import com.brirovik.util.AsyncProgressLoader;

import java.util.ArrayList;

/**
 * 功能描述： 开通城市适配器
 */
public class OpenCityAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private Context context;
	private ArrayList<City> list;
	/**
	 * Holder of the row bound last; each getView call reassigns it.
	 */
	private CityListHolder viewHolder;
	AsyncProgressLoader asyncProgressLoader;

	public AsyncProgressLoader getAsyncProgressLoader() {
		return asyncProgressLoader;
	}
	
	
	public OpenCityAdapter(Context con, ArrayList<City> list) {
		this.context = con;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		// One loader is created per adapter and exposed through getAsyncProgressLoader.
		this.asyncProgressLoader = new AsyncProgressLoader();
		
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return list != null ? list.size() : 0;
	}

	public void removeAll() {
		list.clear();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	public void addItem(City city) {
		list.add(city);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
			try {
				// An out-of-range position throws before any view is inflated; the catch prints
				// it, and the method returns the convertView it was given.
				City city = list.get(position);
				if (convertView == null) {
					viewHolder = new CityListHolder();
					convertView = inflater.inflate(R.layout.adaptor_opencity, null);
					viewHolder.cityNameTV = (TextView) convertView.findViewById(R.id.opencity_tv_cityname);
				
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (CityListHolder) convertView.getTag();
				}
	
				if (city != null) {
					viewHolder.cityNameTV.setText(city.getCityName());
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
	
		return convertView;
	}

	class CityListHolder {
		TextView cityNameTV = null;
	}
	
	class MyCallBack implements AsyncProgressLoader.Callback {
		
		@Override
		public void loaded(Integer postion,Integer shedule,ProgressBar progress, TextView loadingprogress) {
			if((progress!= null) && (loadingprogress!= null))
			{
				progress.setProgress(shedule);
				// The percentage uses integer division over 150, so 75 gives 50% and 149 gives
				// 99%.
				loadingprogress.setText(shedule * 100 / 150+"%");
			}	
		}
	}
}
