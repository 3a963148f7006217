/*
 * Wraps a list of ChatRecord objects; unlike the other list wrappers here it has no error code.
 */
package com.brirovik.model;

import java.util.ArrayList;

public class ChatRecordList {
	private ArrayList<ChatRecord> chatRecords;
	public ArrayList<ChatRecord> getChatRecords() {
		return chatRecords;
	}
}
