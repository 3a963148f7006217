/*
 * One page of BalanceDetail entries with an error code and a totalPages count; totalPages is a
 * primitive int, so it reads 0 when never set.
 */
package com.brirovik.model;

import java.util.ArrayList;

public class BalanceDetailList {
	private String errorCode;
	private ArrayList<BalanceDetail> balanceLogs;
	private int totalPages;
	public String getErrorCode() {
		return errorCode;
	}
	public ArrayList<BalanceDetail> getBalanceLogs() {
		return balanceLogs;
	}
	public int getTotalPages() {
		return totalPages;
	}
}
