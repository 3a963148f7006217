/*
 * Wraps the ChatVO list for one chat listing together with an error code; both getters return the
 * stored references, not copies.
 */
package com.brirovik.model;

import java.util.ArrayList;

public class ChatList {
	private String errorCode;
	private ArrayList<ChatVO> chats;
	public String getErrorCode() {
		return errorCode;
	}
	public ArrayList<ChatVO> getChats() {
		return chats;
	}
}
