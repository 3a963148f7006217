/*
 * Carries one chat message for display: sender name, date, time, text, comFlag, message type, both
 * account numbers, a local record id and the owning ChatVO. The constructor fixes all of these.
 * Only showTime can be set later, and nothing in the class assigns url, so getUrl returns null
 * unless it is filled from outside.
 */
package com.brirovik.model;

public class ChatMsgEntity {
	private String name;
	private String date;
	private String time;
	private String text;
	private int comFlag;
	private String msgType;
	private String fromAccountNo;
	private String toAccountNo;
	private String localChatRecordId;
	private ChatVO chatVO;
	private String showTime;
	private String url;
	public String getDate() {
		return date;
	}
	public String getTime() {
		return time;
	}
	public String getText() {
		return text;
	}
	public int getComFlag() {
		return comFlag;
	}
	public String getMsgType() {
		return msgType;
	}
	public String getFromAccountNo() {
		return fromAccountNo;
	}
	public String getLocalChatRecordId() {
		return localChatRecordId;
	}
	public ChatVO getChatVO() {
		return chatVO;
	}
	public String getShowTime() {
		return showTime;
	}
	public void setShowTime(String showTime) {
		this.showTime = showTime;
	}
	public String getUrl() {
		return url;
	}
	/**
	 * Arguments are stored in parameter order with no checks, so null or empty values pass
	 * straight through. Since most parameters are Strings, the compiler cannot catch swapped
	 * arguments, and callers must follow this exact order.
	 */
	public ChatMsgEntity(String name, String date, String time, String text, int comFlag, String msgType,
			String fromAccountNo, String toAccountNo, String localChatRecordId, ChatVO chatVO) {
		this.name = name;
		this.date = date;
		this.time = time;
		this.text = text;
		this.comFlag = comFlag;
		this.msgType = msgType;
		this.fromAccountNo = fromAccountNo;
		this.toAccountNo = toAccountNo;
		this.localChatRecordId = localChatRecordId;
		this.chatVO = chatVO;
	}
}
