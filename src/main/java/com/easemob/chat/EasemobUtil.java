/*
 * Adds a given chat message to the SDK's conversation manager.
 */
package com.easemob.chat;

/**
 * 消息工具类
 *
 */
public class EasemobUtil {
	
	/**
	 * 添加消息到会话
	 * @param msg 要添加的消息
	 */
	public void addMessage(EMMessage msg){
		EMConversationManager.getInstance().addMessage(msg);
	}
}
