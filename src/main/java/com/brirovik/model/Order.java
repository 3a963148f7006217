/*
 * Serializable order record. It holds the order number, the doctor's name, account number and
 * picture, the hospital and its address, and the work time with weekdayName and ampmName. It also
 * holds a status code with its statusName, the patient's full name and mobile, the order date,
 * firstVisit, appointmentNo, price and a list of OrderItem. Every field is a string read through a
 * getter, except the list.
 */
package com.brirovik.model;

import java.io.Serializable;
import java.util.List;

public class Order implements Serializable {
	private static final long serialVersionUID = 1L;
	private String orderNo;
	private String doctorName;
	private String doctorAccountNo;
	private String doctorPic;
	private String hospitalName;
	private String address;
	private String workTime;
	private String weekdayName;
	private String ampmName;
	/**
	 * status and statusName are stored side by side, and nothing in this class keeps the two
	 * consistent.
	 */
	private String status;
	private String statusName;
	private String fullName;
	private String mobile;
	private String orderDate;
	private String firstVisit;
	private String appointmentNo;
	/**
	 * price is a string, so parse it before any arithmetic.
	 */
	private String price;
	/**
	 * OrderItem is Serializable, so the whole order serializes as long as the List implementation
	 * it holds is serializable too.
	 */
	private List<OrderItem> orderItems;
	public String getOrderNo() {
		return orderNo;
	}
	public String getDoctorName() {
		return doctorName;
	}
	public String getDoctorAccountNo() {
		return doctorAccountNo;
	}
	public String getDoctorPic() {
		return doctorPic;
	}
	public String getHospitalName() {
		return hospitalName;
	}
	public String getAddress() {
		return address;
	}
	public String getWorkTime() {
		return workTime;
	}
	public String getWeekdayName() {
		return weekdayName;
	}
	public String getAmpmName() {
		return ampmName;
	}
	public String getStatus() {
		return status;
	}
	public String getStatusName() {
		return statusName;
	}
	public String getFullName() {
		return fullName;
	}
	public String getMobile() {
		return mobile;
	}
	public String getOrderDate() {
		return orderDate;
	}
	public String getFirstVisit() {
		return firstVisit;
	}
	public String getAppointmentNo() {
		return appointmentNo;
	}
	public String getPrice() {
		return price;
	}
	public List<OrderItem> getOrderItems() {
		return orderItems;
	}
}
