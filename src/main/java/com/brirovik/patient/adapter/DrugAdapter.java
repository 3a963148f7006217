/*
 * Lists Drug entries, with the name, usage and amount of each. The isZCY flag, fixed at
 * construction, picks one of two row layouts, and the same three view ids are looked up in either
 * one. When the flag is set the usage text is never written.
 */
package com.brirovik.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brirovik.model.Drug;
import com.brirovik.patient.activity.R;

import java.util.List;

public class DrugAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Drug> list;
	private boolean isZCY;

	public DrugAdapter(Context context, List<Drug> list, boolean isZCY) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.isZCY = isZCY;
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0; 
	}

	@Override
	public Object getItem(int position) {
		// A Drug cannot be fetched back through the adapter: getItem always yields null and
		// getItemId always yields 0.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null) {
			if(isZCY) {
				convertView = inflater.inflate(R.layout.adaptor_precribe_medicine_unmodifiable, null);
			} else {
				convertView = inflater.inflate(R.layout.adaptor_precribe_drug_list, null);
			}
			holder = new ViewHolder();
			holder.nameTV = (TextView) convertView.findViewById(R.id.drug_name);
			holder.usageTV = (TextView) convertView.findViewById(R.id.drug_usage);
			holder.amountTV = (TextView) convertView.findViewById(R.id.drug_amount);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Drug drug = list.get(position);
		// A null name or usage leaves the recycled view's earlier text in place instead of
		// clearing it.
		if(drug.getDrugName() != null) {
			holder.nameTV.setText(drug.getDrugName());
		}
		// In the isZCY layout the usage view keeps whatever text the layout itself defines.
		if(!isZCY) {
			if(drug.getOpt() != null) {				
				holder.usageTV.setText(drug.getOpt());
			}
		}
		holder.amountTV.setText(drug.getQty()+drug.getUnit());
		return convertView;
	}

	private class ViewHolder {
		TextView nameTV, usageTV, amountTV;
	}

}
