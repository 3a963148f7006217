/*
 * Read-only coupon record with name, price, end date, hospital name, status and coupon number, all
 * strings; couponStatus is returned exactly as stored, with no interpretation here.
 */
package com.brirovik.model;

public class Coupon {
	private String name;
	private String price;
	private String endDate;
	private String hospitalName;
	private String couponStatus;
	private String couponNo;
	public String getName() {
		return name;
	}
	public String getPrice() {
		return price;
	}
	public String getEndDate() {
		return endDate;
	}
	public String getHospitalName() {
		return hospitalName;
	}
	public String getCouponStatus() {
		return couponStatus;
	}
	public String getCouponNo() {
		return couponNo;
	}
}
