/*
 * Read-only record of one query request: person name and ID number, sex type, supplier name and
 * request date, plus four ints: requestStatus, schedule, ensureStatus and totalScore. The ints
 * default to 0 when never filled, so a stored 0 cannot be told apart from an unset one.
 */
package com.brirovik.model;

public class QueryRecord {
	private String personName;
	private String personIDNumber;
	private String sexType;
	private String supplierName;
	private String requestDate;
	private int requestStatus;
	private int schedule;
	private int ensureStatus;
	private int totalScore;
	public String getPersonName() {
		return personName;
	}
	public String getPersonIDNumber() {
		return personIDNumber;
	}
	public String getSexType() {
		return sexType;
	}
	public String getSupplierName() {
		return supplierName;
	}
	public String getRequestDate() {
		return requestDate;
	}
	public int getRequestStatus() {
		return requestStatus;
	}
	public int getSchedule() {
		return schedule;
	}
	public int getEnsureStatus() {
		return ensureStatus;
	}
	public int getTotalScore() {
		return totalScore;
	}
}
