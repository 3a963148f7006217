/*
 * Read-only order for a sale coupon. It holds the order number and the coupon's id, name, picture
 * and address, plus startTime and endTime beside separate hour and minute strings. It also carries
 * qty, a status code and name, the order date, fullName and mobile, contactName, contactMobile and
 * orderAddress, the express number and company, and a list of OrderItem.
 */
package com.brirovik.model;

import java.io.Serializable;
import java.util.List;

public class SalesCouponOrder implements Serializable {
	private static final long serialVersionUID = 1L;
	private String orderNo;
	private String saleCouponId;
	private String name;
	private String pic;
	private String address;
	/**
	 * SalesCoupon names its range startDate and endDate, while this class uses startTime and
	 * endTime, so code copying between the two must map the names.
	 */
	private String startTime;
	private String endTime;
	private String startHour;
	private String startMin;
	private String endHour;
	private String endMin;
	/**
	 * qty is a string, so computing a total from it and a price needs both parsed first.
	 */
	private String qty;
	private String status;
	private String statusName;
	private String orderDate;
	private String fullName;
	private String mobile;
	private String orderAddress;
	private String contactName;
	private String contactMobile;
	private String expressNo;
	private String expressCompany;
	/**
	 * The list holds the same Serializable OrderItem as Order, and the whole object serializes
	 * only if the List implementation does too.
	 */
	private List<OrderItem> orderItems;
	public String getOrderNo() {
		return orderNo;
	}
	public String getSaleCouponId() {
		return saleCouponId;
	}
	public String getName() {
		return name;
	}
	public String getPic() {
		return pic;
	}
	public String getAddress() {
		return address;
	}
	public String getStartTime() {
		return startTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public String getStartHour() {
		return startHour;
	}
	public String getStartMin() {
		return startMin;
	}
	public String getEndHour() {
		return endHour;
	}
	public String getEndMin() {
		return endMin;
	}
	public String getQty() {
		return qty;
	}
	public String getStatus() {
		return status;
	}
	public String getStatusName() {
		return statusName;
	}
	public String getOrderDate() {
		return orderDate;
	}
	public String getFullName() {
		return fullName;
	}
	public String getMobile() {
		return mobile;
	}
	public String getOrderAddress() {
		return orderAddress;
	}
	public String getContactName() {
		return contactName;
	}
	public String getContactMobile() {
		return contactMobile;
	}
	public String getExpressNo() {
		return expressNo;
	}
	public String getExpressCompany() {
		return expressCompany;
	}
	public List<OrderItem> getOrderItems() {
		return orderItems;
	}
}
