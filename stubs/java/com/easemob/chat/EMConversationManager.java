// Stand-in for the Easemob SDK's conversation manager: adds a message to its conversation in the device's store.
package com.easemob.chat;

public class EMConversationManager {
    private static final EMConversationManager instance = new EMConversationManager();

    public static EMConversationManager getInstance() {
        return instance;
    }

    public void addMessage(EMMessage msg) {
        EMChatManager.getInstance().importMessage(msg, false);
    }
}
