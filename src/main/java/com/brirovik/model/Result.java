/*
 * Generic response holding an error code and message, plus accountNo, chatId and newFriend values;
 * any field that was not filled reads null.
 */
package com.brirovik.model;

public class Result {
	private String errorCode;
	private String message;
	private String accountNo;
	private String chatId;
	private String newFriend;
	public String getErrorCode() {
		return errorCode;
	}
	public String getMessage() {
		return message;
	}
	public String getAccountNo() {
		return accountNo;
	}
	public String getChatId() {
		return chatId;
	}
	public String getNewFriend() {
		return newFriend;
	}
}
