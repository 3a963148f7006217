/*
 * Read-only topic post: its id, the author's accountNo, accountType, nickName and accountPic, the
 * content, up to two pictures in pic1 and pic2, a reply count, the last reply time and the
 * creation time. Counts and times are strings, so sorting by replyNum or lastReplyTime compares
 * text unless they are parsed first.
 */
package com.brirovik.model;

import java.io.Serializable;

public class Topic implements Serializable {
	private static final long serialVersionUID = 1L;
	private String topicId;
	private String accountNo;
	private String accountType;
	private String nickName;
	private String accountPic;
	private String content;
	private String pic1;
	private String pic2;
	private String replyNum;
	private String lastReplyTime;
	private String createdOn;
	public String getTopicId() {
		return topicId;
	}
	public String getAccountNo() {
		return accountNo;
	}
	public String getAccountType() {
		return accountType;
	}
	public String getNickName() {
		return nickName;
	}
	public String getAccountPic() {
		return accountPic;
	}
	public String getContent() {
		return content;
	}
	public String getPic1() {
		return pic1;
	}
	public String getPic2() {
		return pic2;
	}
	public String getReplyNum() {
		return replyNum;
	}
	public String getLastReplyTime() {
		return lastReplyTime;
	}
	public String getCreatedOn() {
		return createdOn;
	}
}
