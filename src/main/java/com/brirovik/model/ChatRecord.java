/*
 * Persisted chat message row, mapped to table t_chat_record through the afinal @Table annotation.
 * It holds an int id and a string chatRecordId, the chat id, sender and receiver account numbers
 * and names, content with its contentType and fileName, date, time and dateint strings, a comFlag
 * direction and a read mark. The constants define the values those fields take: MESSAGE_SEND or
 * MESSAGE_COM for comFlag, READ or UNREAD for read.
 */
package com.brirovik.model;

import java.io.Serializable;
import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "t_chat_record")
public class ChatRecord implements Serializable {
	private static final long serialVersionUID = 1L;
	/** comFlag: sent by this user, or received */
	public static final int MESSAGE_SEND = 0;
	public static final int MESSAGE_COM = 1;
	/** read */
	public static final String READ = "Y";
	public static final String UNREAD = "N";
	/** sendStatus sent to the server once the message is delivered */
	public static final String SEND_STATUS_YES = "Y";
	private int id;
	private String chatRecordId;
	private String chatId;
	private String fromAccountNo;
	private String fromUserName;
	private String toAccountNo;
	private String toUserName;
	private String content;
	private String contentType;
	private String fileName;
	private String date;
	private String time;
	private String dateint;
	/**
	 * comFlag is a plain int, and setComFlag accepts any value, so callers must pass MESSAGE_SEND
	 * or MESSAGE_COM themselves; the default of 0 equals MESSAGE_SEND.
	 */
	private int comFlag;
	/**
	 * read holds READ or UNREAD by convention; setRead does not check the value, and the field
	 * stays null until it is set.
	 */
	private String read;
	/**
	 * Nothing in the class assigns ext, so getExt returns null unless ext was filled by reflection
	 * or deserialization; check for null before reading its fields.
	 */
	private ChatRecordExt ext;
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getChatRecordId() {
		return chatRecordId;
	}
	public void setChatRecordId(String chatRecordId) {
		this.chatRecordId = chatRecordId;
	}
	public String getChatId() {
		return chatId;
	}
	public void setChatId(String chatId) {
		this.chatId = chatId;
	}
	public String getFromAccountNo() {
		return fromAccountNo;
	}
	public void setFromAccountNo(String fromAccountNo) {
		this.fromAccountNo = fromAccountNo;
	}
	public String getFromUserName() {
		return fromUserName;
	}
	public void setFromUserName(String fromUserName) {
		this.fromUserName = fromUserName;
	}
	public String getToAccountNo() {
		return toAccountNo;
	}
	public void setToAccountNo(String toAccountNo) {
		this.toAccountNo = toAccountNo;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getContentType() {
		return contentType;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public void setDateint(String dateint) {
		this.dateint = dateint;
	}
	public int getComFlag() {
		return comFlag;
	}
	public void setComFlag(int comFlag) {
		this.comFlag = comFlag;
	}
	public void setRead(String read) {
		this.read = read;
	}
	public ChatRecordExt getExt() {
		return ext;
	}
}
