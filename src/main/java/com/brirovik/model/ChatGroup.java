/*
 * Mutable chat group record holding an int id, groupJID, name, detail, member count, group account
 * number, a joined flag and a city id. Every field except cityId can be both read and written;
 * cityId has only a setter.
 */
package com.brirovik.model;

public class ChatGroup {
	private int id;
	private String groupJID;
	private String groupName;
	private String groupDetail;
	/**
	 * memberNumber is a string, so a count must be parsed before comparing or adding.
	 */
	private String memberNumber;
	private String groupAccountNo;
	/**
	 * joined is a boxed Boolean, so getJoined returns null until setJoined is called, and unboxing
	 * it unchecked would throw; setJoined takes a primitive boolean, so it can never set the field
	 * back to null.
	 */
	private Boolean joined;
	private String cityId;
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getGroupJID() {
		return groupJID;
	}
	public void setGroupJID(String groupJID) {
		this.groupJID = groupJID;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public String getGroupDetail() {
		return groupDetail;
	}
	public void setGroupDetail(String groupDetail) {
		this.groupDetail = groupDetail;
	}
	public String getMemberNumber() {
		return memberNumber;
	}
	public void setMemberNumber(String memberNumber) {
		this.memberNumber = memberNumber;
	}
	public String getGroupAccountNo() {
		return groupAccountNo;
	}
	public void setGroupAccountNo(String groupAccountNo) {
		this.groupAccountNo = groupAccountNo;
	}
	public Boolean getJoined() {
		return joined;
	}
	public void setCityId(String cityId) {
		this.cityId = cityId;
	}
	public void setJoined(boolean joined) {
		this.joined = joined;
	}
}
