// Stand-in for the Easemob SDK's message: kept in the device's conversation store and sent through the IM stub server as JSON.
package com.easemob.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class EMMessage {
    public enum Type { TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE }

    public enum ChatType { Chat, GroupChat }

    public enum Status { SUCCESS, FAIL, INPROGRESS, CREATE }

    public enum Direct { SEND, RECEIVE }

    public Status status = Status.CREATE;
    public Direct direct;
    public boolean isAcked;
    public boolean isDelivered;
    boolean unread;
    String msgId = UUID.randomUUID().toString();
    String from;
    String to;
    long msgTime = System.currentTimeMillis();
    Type type;
    ChatType chatType = ChatType.Chat;
    MessageBody body;
    final Map<String, Object> attributes = new HashMap<String, Object>();

    private EMMessage(Type type, Direct direct) {
        this.type = type;
        this.direct = direct;
    }

    public static EMMessage createSendMessage(Type type) {
        EMMessage msg = new EMMessage(type, Direct.SEND);
        msg.from = EMChatManager.getInstance().getCurrentUser();
        return msg;
    }

    public static EMMessage createReceiveMessage(Type type) {
        EMMessage msg = new EMMessage(type, Direct.RECEIVE);
        msg.unread = true;
        msg.to = EMChatManager.getInstance().getCurrentUser();
        return msg;
    }

    public void addBody(MessageBody body) {
        this.body = body;
    }

    public MessageBody getBody() {
        return body;
    }

    public Type getType() {
        return type;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    /** Sets whom the message goes to: a user name (or a group id). */
    public void setReceipt(String to) {
        this.to = to;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public void setAcked(boolean acked) {
        isAcked = acked;
    }

    public void setDelivered(boolean delivered) {
        isDelivered = delivered;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public void setAttribute(String name, int value) {
        attributes.put(name, value);
    }

    public void setAttribute(String name, boolean value) {
        attributes.put(name, value);
    }

    public String getStringAttribute(String name, String dflt) {
        Object v = attributes.get(name);
        return v == null ? dflt : String.valueOf(v);
    }

    public int getIntAttribute(String name, int dflt) {
        Object v = attributes.get(name);
        try {
            return v instanceof Number ? ((Number) v).intValue() : v == null ? dflt : Integer.parseInt(v.toString());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    public boolean getBooleanAttribute(String name, boolean dflt) {
        Object v = attributes.get(name);
        return v == null ? dflt : Boolean.parseBoolean(v.toString());
    }

    /** The conversation that the message belongs to: the other side. */
    String peer() {
        return direct == Direct.SEND ? to : from;
    }

    JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("id", msgId);
        o.addProperty("from", from);
        o.addProperty("to", to);
        o.addProperty("time", msgTime);
        o.addProperty("type", type.name());
        o.addProperty("chatType", chatType.name());
        o.addProperty("direct", direct.name());
        o.addProperty("status", status.name());
        o.addProperty("acked", isAcked);
        o.addProperty("delivered", isDelivered);
        o.addProperty("unread", unread);
        if (body instanceof TextMessageBody) {
            o.addProperty("text", ((TextMessageBody) body).getMessage());
        } else if (body instanceof FileMessageBody) {
            FileMessageBody f = (FileMessageBody) body;
            o.addProperty("fileName", f.fileName);
            o.addProperty("local", f.localUrl);
            o.addProperty("remote", f.remoteUrl);
            if (f instanceof VoiceMessageBody) o.addProperty("length", ((VoiceMessageBody) f).length);
        }
        JsonObject attrs = new JsonObject();
        for (Map.Entry<String, Object> e : attributes.entrySet()) {
            Object v = e.getValue();
            attrs.add(e.getKey(), v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                    : v instanceof Number ? new JsonPrimitive((Number) v) : new JsonPrimitive(String.valueOf(v)));
        }
        o.add("attrs", attrs);
        return o;
    }

    static EMMessage fromJson(JsonObject o) {
        EMMessage m = new EMMessage(Type.valueOf(o.get("type").getAsString()),
                o.has("direct") ? Direct.valueOf(o.get("direct").getAsString()) : Direct.RECEIVE);
        m.msgId = o.get("id").getAsString();
        m.from = str(o, "from");
        m.to = str(o, "to");
        m.msgTime = o.get("time").getAsLong();
        if (o.has("chatType")) m.chatType = ChatType.valueOf(o.get("chatType").getAsString());
        if (o.has("status")) m.status = Status.valueOf(o.get("status").getAsString());
        m.isAcked = o.has("acked") && o.get("acked").getAsBoolean();
        m.isDelivered = o.has("delivered") && o.get("delivered").getAsBoolean();
        m.unread = o.has("unread") && o.get("unread").getAsBoolean();
        if (m.type == Type.TXT) {
            m.body = new TextMessageBody(str(o, "text"));
        } else {
            FileMessageBody f = m.type == Type.VOICE ? new VoiceMessageBody() : new ImageMessageBody();
            f.fileName = str(o, "fileName");
            f.localUrl = str(o, "local");
            f.remoteUrl = str(o, "remote");
            if (f instanceof VoiceMessageBody && o.has("length")) ((VoiceMessageBody) f).length = o.get("length").getAsInt();
            m.body = f;
        }
        if (o.has("attrs")) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("attrs").entrySet()) {
                JsonPrimitive p = e.getValue().getAsJsonPrimitive();
                m.attributes.put(e.getKey(), p.isBoolean() ? (Object) p.getAsBoolean() : p.isNumber() ? (Object) p.getAsInt() : p.getAsString());
            }
        }
        return m;
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
