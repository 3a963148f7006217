/*
 * Mutable bank account record with an int id, bank, branch, card number and location names, the
 * holder's full name and two int fields, latest and status. Being Serializable with a fixed
 * serialVersionUID of 1L, its stored form stays readable only while field changes remain
 * compatible with that id.
 */
package com.brirovik.model;

import java.io.Serializable;

public class Bankcard implements Serializable {
	private static final long serialVersionUID = 1L;
	private int bankAccountId;
	private String bankName;
	private String bankNo;
	private String branchName;
	private String cityName;
	private String fullName;
	/**
	 * latest is an int rather than a boolean, and its setter checks no range, so any int value is
	 * accepted.
	 */
	private int latest;
	private String provinceName;
	private int status;
	public int getBankAccountId() {
		return bankAccountId;
	}
	public void setBankAccountId(int bankAccountId) {
		this.bankAccountId = bankAccountId;
	}
	public String getBankName() {
		return bankName;
	}
	public void setBankName(String bankName) {
		this.bankName = bankName;
	}
	public String getBankNo() {
		return bankNo;
	}
	public void setBankNo(String bankNo) {
		this.bankNo = bankNo;
	}
	public String getBranchName() {
		return branchName;
	}
	public void setBranchName(String branchName) {
		this.branchName = branchName;
	}
	public String getCityName() {
		return cityName;
	}
	public void setCityName(String cityName) {
		this.cityName = cityName;
	}
	public String getFullName() {
		return fullName;
	}
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	public int getLatest() {
		return latest;
	}
	public void setLatest(int latest) {
		this.latest = latest;
	}
	public String getProvinceName() {
		return provinceName;
	}
	public void setProvinceName(String provinceName) {
		this.provinceName = provinceName;
	}
	public void setStatus(int status) {
		this.status = status;
	}
}
