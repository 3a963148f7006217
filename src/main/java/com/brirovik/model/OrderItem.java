/*
 * One order item, holding its number and status name as read-only strings; Order and
 * SalesCouponOrder both hold lists of it.
 */
package com.brirovik.model;

import java.io.Serializable;

public class OrderItem implements Serializable {
	private static final long serialVersionUID = 1L;
	private String itemNo;
	private String itemStatusName;
	public String getItemNo() {
		return itemNo;
	}
	public String getItemStatusName() {
		return itemStatusName;
	}
}
