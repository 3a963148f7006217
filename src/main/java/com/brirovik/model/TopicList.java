/*
 * Read-only holder for a reply's error code and its list of topics.
 */
package com.brirovik.model;

import java.util.List;

public class TopicList {
	private String errorCode;
	private List<Topic> topics;
	public String getErrorCode() {
		return errorCode;
	}
	public List<Topic> getTopics() {
		return topics;
	}
}
