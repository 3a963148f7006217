/*
 * Patient profile with an int id, account number, name, sex, mobile, birthday, defaultPatient,
 * actualPatientId and age. Only id and accountNo have setters, and accountNo has no getter.
 */
package com.brirovik.model;

import java.io.Serializable;

public class Outpatient implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;
	private String accountNo;
	private String fullName;
	private String sex;
	private String mobile;
	private String birthday;
	/**
	 * defaultPatient is a string, not a boolean, so callers must compare its text. age is likewise
	 * stored as a string next to birthday and is not computed from it.
	 */
	private String defaultPatient;
	private String actualPatientId;
	private String age;
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setAccountNo(String accountNo) {
		this.accountNo = accountNo;
	}
	public String getFullName() {
		return fullName;
	}
	public String getSex() {
		return sex;
	}
	public String getMobile() {
		return mobile;
	}
	public String getBirthday() {
		return birthday;
	}
	public String getDefaultPatient() {
		return defaultPatient;
	}
	public String getActualPatientId() {
		return actualPatientId;
	}
	public String getAge() {
		return age;
	}
}
