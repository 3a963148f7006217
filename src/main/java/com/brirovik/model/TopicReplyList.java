/*
 * Read-only holder for a reply's error code, one topic and its replies, which are also Topic
 * objects.
 */
package com.brirovik.model;

import java.util.List;

public class TopicReplyList {
	private String errorCode;
	private Topic topic;
	private List<Topic> replies;
	public String getErrorCode() {
		return errorCode;
	}
	public Topic getTopic() {
		return topic;
	}
	public List<Topic> getReplies() {
		return replies;
	}
}
