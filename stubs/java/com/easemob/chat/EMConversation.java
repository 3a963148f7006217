// Stand-in for the Easemob SDK's conversation with one user: its messages, oldest first, kept in the device's store.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
    /** Messages shown at first; older ones come with loadMoreMsgFromDB. */
    private static final int FIRST_PAGE = 20;
    private final String username;
    private final List<EMMessage> messages = new ArrayList<EMMessage>();
    private int start;

    EMConversation(String username) {
        this.username = username;
    }

    public String getUserName() {
        return username;
    }

    /**
     * This stub always reports a one-to-one chat, unlike the Easemob SDK's conversation, which
     * tells whether it is a group chat.
     */
    public boolean isGroup() {
        return false;
    }

    public synchronized int getMsgCount() {
        return messages.size();
    }

    public synchronized int getUnreadMsgCount() {
        int n = 0;
        for (EMMessage m : messages) {
            if (m.direct == EMMessage.Direct.RECEIVE && m.unread) n++;
        }
        return n;
    }

    public void resetUnreadMsgCount() {
        synchronized (this) {
            for (EMMessage m : messages) m.unread = false;
        }
        EMChatManager.getInstance().save();
    }

    public synchronized EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** The loaded messages (the recent ones and those loadMoreMsgFromDB brought), oldest first. */
    public synchronized List<EMMessage> getAllMessages() {
        return new ArrayList<EMMessage>(messages.subList(start, messages.size()));
    }

    /** Loads up to pageSize messages older than startMsgId from the store and returns them. */
    public synchronized List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
        int end = indexOf(startMsgId);
        if (end < 0) end = start;
        int from = Math.max(0, end - pageSize);
        List<EMMessage> more = new ArrayList<EMMessage>(messages.subList(from, end));
        start = Math.min(start, from);
        return more;
    }

    public void addMessage(EMMessage msg) {
        if (add(msg)) EMChatManager.getInstance().save();
    }

    synchronized boolean add(EMMessage msg) {
        if (indexOf(msg.msgId) >= 0) return false;
        messages.add(msg);
        return true;
    }

    /** After loading the store, only the last page is shown. */
    synchronized void showRecent() {
        start = Math.max(0, messages.size() - FIRST_PAGE);
    }

    /** The message at this position of getAllMessages(). */
    public synchronized EMMessage getMessage(int position) {
        return messages.get(start + position);
    }

    public synchronized EMMessage getMessage(String msgId) {
        int i = indexOf(msgId);
        return i < 0 ? null : messages.get(i);
    }

    public void removeMessage(String msgId) {
        synchronized (this) {
            int i = indexOf(msgId);
            if (i < 0) return;
            messages.remove(i);
            if (i < start) start--;
        }
        EMChatManager.getInstance().save();
    }

    synchronized List<EMMessage> all() {
        return new ArrayList<EMMessage>(messages);
    }

    private int indexOf(String msgId) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).msgId.equals(msgId)) return i;
        }
        return -1;
    }
}
