/*
 * Holds an error code and a list of SalesCoupon objects, exposed through plain getters and setters
 * that neither check nor copy.
 */
package com.brirovik.model;

import java.util.ArrayList;

public class SalesCouponList {
	private String errorCode;
	private ArrayList<SalesCoupon> saleCoupons;
	public String getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	public ArrayList<SalesCoupon> getSaleCoupons() {
		return saleCoupons;
	}
	public void setSaleCoupons(ArrayList<SalesCoupon> saleCoupons) {
		this.saleCoupons = saleCoupons;
	}
	
}
