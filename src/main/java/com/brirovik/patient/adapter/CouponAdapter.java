/*
 * Binds a list of Coupon objects to rows of the adapter_coupon layout, reusing each row's
 * ViewHolder through its tag. Each row shows the name, price, expiry, hospital scope and coupon
 * number, and colours the name and icon background by status. The optional constructor flag sets
 * whether the selection icon is visible.
 */
package com.brirovik.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirovik.model.Coupon;
import com.brirovik.patient.activity.R;

import java.util.List;

public class CouponAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<Coupon> couponList;
	/**
	 * Holder of the row currently being bound, kept as a field and reassigned on each getView
	 * call.
	 */
	private ViewHolder viewHolder;
	private boolean showSelectIcon;

	public CouponAdapter(Context context, List<Coupon> couponList) {
		this.context = context;
		this.couponList = couponList;
		inflater = LayoutInflater.from(context);
	}
	
	
	public CouponAdapter(Context context, List<Coupon> couponList, boolean showSelectIcon){
		this(context, couponList);
		this.showSelectIcon = showSelectIcon;
	}

	@Override
	public int getCount() {
		// A null list reports zero rows.
		return couponList != null ? couponList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return couponList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_coupon, null);

			viewHolder = new ViewHolder();
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.time = (TextView) convertView.findViewById(R.id.time);
			viewHolder.price = (TextView) convertView.findViewById(R.id.price);
			viewHolder.detail = (TextView) convertView
					.findViewById(R.id.detail);
			viewHolder.couponNo = (TextView) convertView
					.findViewById(R.id.number);
			viewHolder.unit = (TextView) convertView.findViewById(R.id.unit);
			viewHolder.selectIcon = (ImageView)convertView.findViewById(R.id.select_iv);
			viewHolder.contentRL = (RelativeLayout)convertView.findViewById(R.id.content_rl);
			// Visibility is set once at inflation from the constructor flag, and recycled rows
			// keep it.
			if(showSelectIcon){
				viewHolder.selectIcon.setVisibility(View.VISIBLE);
			}else{
				viewHolder.selectIcon.setVisibility(View.GONE);
			}
			viewHolder.iconRL = (RelativeLayout) convertView
					.findViewById(R.id.icon_rl);
			viewHolder.couponRL = (LinearLayout) convertView
					.findViewById(R.id.RelativeLayout1);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// A null coupon leaves the recycled row's content as it was.
		Coupon c = couponList.get(position);
		// Null fields clear their text, so a recycled row keeps none of the previous coupon's text.
		if (c != null) {
			if (c.getName() != null) {
				viewHolder.name.setText(c.getName());
			} else {
				viewHolder.name.setText("");
			}

			if (c.getPrice() != null) {
				viewHolder.price.setText(c.getPrice());
			} else {
				viewHolder.price.setText("");
			}

			// A present end date is shown with a validity prefix; a null one clears the field.
			String lastDate = c.getEndDate();
			if (lastDate != null) {
				lastDate = "有效期至" + lastDate;
				viewHolder.time.setText(lastDate);
			} else {
				viewHolder.time.setText("");
			}

			// A null or empty hospital name gives the all-purpose label; otherwise the row names
			// the one hospital the coupon is limited to.
			if (c.getHospitalName() != null
					&& !c.getHospitalName().equals("")) {
				viewHolder.detail.setText("(仅限" + c.getHospitalName() + ")");
			} else {
				viewHolder.detail.setText("(全场通用)");
			}

			// Only "avail" and "history" set colours; any other status, or a null one, keeps the
			// colours the recycled row already had.
			if (c.getCouponStatus() != null) {
				if (c.getCouponStatus().equals("avail")) {
					viewHolder.name.setTextColor(context.getResources()
							.getColor(R.color.custom_font_color));
					viewHolder.iconRL
							.setBackgroundResource(R.drawable.coupon_green1);
				} else if (c.getCouponStatus().equals("history")) {
					viewHolder.name.setTextColor(context.getResources()
							.getColor(R.color.gray));
					viewHolder.iconRL
							.setBackgroundResource(R.drawable.coupon_gray1);
				}
			}
			// 处理卡号的显示
			if (c.getCouponNo() != null) {
				viewHolder.couponNo.setText("券号: " + c.getCouponNo());
			} else {
				viewHolder.couponNo.setText("");
			}

		}

		return convertView;
	}

	class ViewHolder {
		TextView name = null;
		TextView time = null;
		TextView price = null;
		TextView detail = null;
		TextView couponNo = null;
		TextView unit = null;
		ImageView selectIcon = null;
		LinearLayout couponRL = null;
		RelativeLayout iconRL = null;
		RelativeLayout contentRL = null;
	}
}
