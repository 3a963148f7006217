/*
 * Serializable bean for one schedule entry: hospital, doctor, address, work time, weekday and
 * am/pm names, a detail id, prices, remaining quantity, a cooperation value, a status name and a
 * boolean status. Prices and quantity are kept as strings, not numbers. Only group, hospitalName
 * and doctorName have setters; every other field is read-only from outside the class.
 */
package com.brirovik.model;

import java.io.Serializable;

public class WorkTimes implements Serializable {
	/**
	 * Fixed at 1, so deserialization does not reject stored instances just because the class was
	 * recompiled.
	 */
	private static final long serialVersionUID = 1L;
	private boolean group;
	private String hospitalName;
	private String doctorName;
	private String address;
	private String workTime;
	private String weekdayName;
	private String ampmName;
	private String detailId;
	private String firstVisitPrice;
	private String price;
	private String remainQty;
	private String cooperate;
	private String statusName;
	private boolean status;
	public boolean isGroup() {
		return group;
	}
	public void setGroup(boolean group) {
		this.group = group;
	}
	public String getHospitalName() {
		return hospitalName;
	}
	public void setHospitalName(String hospitalName) {
		this.hospitalName = hospitalName;
	}
	public String getDoctorName() {
		return doctorName;
	}
	public void setDoctorName(String doctorName) {
		this.doctorName = doctorName;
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
	public String getDetailId() {
		return detailId;
	}
	public String getFirstVisitPrice() {
		return firstVisitPrice;
	}
	public String getPrice() {
		return price;
	}
	public String getRemainQty() {
		return remainQty;
	}
	public String getCooperate() {
		return cooperate;
	}
	public String getStatusName() {
		return statusName;
	}
	public boolean isStatus() {
		return status;
	}
}
