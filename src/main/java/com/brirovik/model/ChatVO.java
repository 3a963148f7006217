/*
 * Summary of one chat conversation: its chat id, doctor name and department, doctor and patient
 * account numbers and picture references, and the other party's account, type and name. It also
 * holds the last message with its time and content type, plus an unread count. Only id has a
 * setter.
 */
package com.brirovik.model;

import android.graphics.Bitmap;
import java.io.Serializable;

public class ChatVO implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;
	private String chatId;
	private String doctorName;
	private String departmentName;
	private String doctorAccountNo;
	private String doctorPic;
	private String patientAccountNo;
	private String patientPic;
	private String toAccountNo;
	private String lastTime;
	private String toAccountType;
	private String toUserName;
	private String contentType;
	private String lastMessage;
	/**
	 * unReadNum is a boxed Integer, so getUnReadNum can return null, and unboxing that into an int
	 * without a check would throw a NullPointerException.
	 */
	private Integer unReadNum;
	/**
	 * Both Bitmap fields are transient, so Java serialization skips them and they read null on a
	 * deserialized copy, even if the original held icons.
	 */
	private transient Bitmap doctorIcon;
	private transient Bitmap patientIcon;
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getChatId() {
		return chatId;
	}
	public String getDoctorName() {
		return doctorName;
	}
	public String getDepartmentName() {
		return departmentName;
	}
	public String getDoctorAccountNo() {
		return doctorAccountNo;
	}
	public String getDoctorPic() {
		return doctorPic;
	}
	public String getPatientAccountNo() {
		return patientAccountNo;
	}
	public String getPatientPic() {
		return patientPic;
	}
	public String getToAccountNo() {
		return toAccountNo;
	}
	public String getLastTime() {
		return lastTime;
	}
	public String getToAccountType() {
		return toAccountType;
	}
	public String getToUserName() {
		return toUserName;
	}
	public String getContentType() {
		return contentType;
	}
	public String getLastMessage() {
		return lastMessage;
	}
	public Integer getUnReadNum() {
		return unReadNum;
	}
	public Bitmap getDoctorIcon() {
		return doctorIcon;
	}
	public Bitmap getPatientIcon() {
		return patientIcon;
	}
}
