/*
 * One balance log entry with name, operation date and type, price and the resulting
 * accountBalance. Every value, amounts included, is a string, so any arithmetic needs parsing
 * first.
 */
package com.brirovik.model;

public class BalanceDetail {
	private String name;
	private String optDate;
	private String optType;
	private String price;
	private String accountBalance;
	public String getName() {
		return name;
	}
	public String getOptDate() {
		return optDate;
	}
	public String getOptType() {
		return optType;
	}
	public String getPrice() {
		return price;
	}
	public String getAccountBalance() {
		return accountBalance;
	}
}
