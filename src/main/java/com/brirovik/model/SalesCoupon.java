/*
 * Read-only sale coupon listing: id, name and title, originalPrice and price, saleQty and
 * followQty, bigPic and pic, hospital name and address, start and end dates, and start and end
 * hours and minutes. It also holds content, followed, tel and delivery. It is Serializable with
 * serialVersionUID 1L.
 */
package com.brirovik.model;

import java.io.Serializable;

public class SalesCoupon implements Serializable {
	private static final long serialVersionUID = 1L;
	private String saleCouponId;
	private String name;
	private String title;
	/**
	 * originalPrice and price are both strings, so any discount must be computed after parsing
	 * them.
	 */
	private String originalPrice;
	private String price;
	private String saleQty;
	private String followQty;
	private String bigPic;
	private String pic;
	private String hospitalName;
	private String address;
	private String startDate;
	private String endDate;
	/**
	 * Start and end times are split into separate hour and minute strings, so a display time such
	 * as 09:30 means joining startHour and startMin, with any padding done by the caller.
	 */
	private String startHour;
	private String endHour;
	private String startMin;
	private String endMin;
	private String content;
	/**
	 * followed is a string rather than a boolean, and followQty holds the separate count.
	 */
	private String followed;
	private String tel;
	private String delivery;
	public String getSaleCouponId() {
		return saleCouponId;
	}
	public String getName() {
		return name;
	}
	public String getTitle() {
		return title;
	}
	public String getOriginalPrice() {
		return originalPrice;
	}
	public String getPrice() {
		return price;
	}
	public String getSaleQty() {
		return saleQty;
	}
	public String getFollowQty() {
		return followQty;
	}
	public String getBigPic() {
		return bigPic;
	}
	public String getPic() {
		return pic;
	}
	public String getHospitalName() {
		return hospitalName;
	}
	public String getAddress() {
		return address;
	}
	public String getStartDate() {
		return startDate;
	}
	public String getEndDate() {
		return endDate;
	}
	public String getStartHour() {
		return startHour;
	}
	public String getEndHour() {
		return endHour;
	}
	public String getStartMin() {
		return startMin;
	}
	public String getEndMin() {
		return endMin;
	}
	public String getContent() {
		return content;
	}
	public String getFollowed() {
		return followed;
	}
	public String getTel() {
		return tel;
	}
	public String getDelivery() {
		return delivery;
	}
}
