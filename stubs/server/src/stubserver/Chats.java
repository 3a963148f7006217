// Part of the stub server (stand-in for the app's backend): chats between patients and doctors, their
// records, groups, nicknames and uploaded pictures and voice files.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class Chats {
    static void register(StubServer s) {
        final Store st = s.store;
        s.route("/gateway/addChat.action", r -> {
            String from = r.get("fromAccountNo", ""), to = r.get("toAccountNo", "");
            if (!st.patients.containsKey(from)) return Gateway.fai("请先登录");
            if (st.first("doctors", "accountNo", to) == null && st.first("services", "accountNo", to) == null) return Gateway.fai("医生不存在");
            boolean isNew = find(st, from, to) == null;
            JsonObject c = Gateway.chat(st, from, to);
            JsonObject o = Gateway.ack();
            o.addProperty("chatId", c.get("chatId").getAsString());
            o.addProperty("newFriend", isNew ? "Y" : "N");
            return o;
        });
        s.route("/gateway/getChatVO.action", r -> {
            String from = r.get("fromAccountNo", ""), to = r.get("toAccountNo", "");
            for (JsonObject c : st.chats) if (c.get("chatId").getAsString().equals(r.get("chatId"))) return c;
            if (!st.patients.containsKey(from)) return Gateway.fai("用户不存在");
            if (st.first("doctors", "accountNo", to) == null && st.first("services", "accountNo", to) == null) return Gateway.fai("医生不存在");
            return Gateway.chat(st, from, to);
        });
        StubServer.Route list = r -> {
            List<JsonObject> out = new ArrayList<JsonObject>();
            for (JsonObject c : st.chats) if (c.get("patientAccountNo").getAsString().equals(r.get("fromAccountNo"))) out.add(c);
            JsonObject o = Gateway.ack();
            o.add("chats", Gateway.array(out));
            return o;
        };
        s.route("/gateway/getChatList.action", list);
        s.route("/gateway/getAllChatList.action", r -> {
            String me = r.get("fromAccountNo", "");
            JsonArray chats = new JsonArray();
            for (JsonObject c : st.chats) {
                if (!c.get("patientAccountNo").getAsString().equals(me)) continue;
                JsonArray records = new JsonArray();
                for (JsonObject x : st.chatRecords) {
                    if (!x.get("chatId").getAsString().equals(c.get("chatId").getAsString())) continue;
                    JsonObject rec = x.deepCopy();
                    rec.addProperty("comFlag", me.equals(Gateway.str(x, "fromAccountNo")) ? 0 : 1);
                    records.add(rec);
                }
                JsonObject one = new JsonObject();
                one.addProperty("chatId", c.get("chatId").getAsString());
                one.addProperty("fromAccountNo", c.get("doctorAccountNo").getAsString());
                one.add("chatRecords", records);
                chats.add(one);
            }
            JsonObject o = Gateway.ack();
            o.add("chats", chats);
            return o;
        });
        s.route("/gateway/deleteChat.action", r -> {
            String me = r.get("fromAccountNo", "");
            for (JsonObject c : st.chats) {
                if (c.get("chatId").getAsString().equals(r.get("chatId")) && c.get("patientAccountNo").getAsString().equals(me)) st.chats.remove(c);
            }
            for (JsonObject g : st.find("groups", "groupAccountNo", r.get("chatId", ""))) group(st, me, g).addProperty("joined", "N");
            return Gateway.ack();
        });
        s.route("/gateway/addChatRecord.action", r -> {
            String from = r.get("fromAccountNo", ""), to = r.get("toAccountNo", "");
            if (!st.patients.containsKey(from) && !st.patients.containsKey(to)) return Gateway.fai("用户不存在");
            JsonObject rec = null;
            for (JsonObject x : st.chatRecords) if (r.get("messageId", "-").equals(Gateway.str(x, "messageId"))) rec = x;
            if (rec == null) {
                rec = st.chatRecord(from, to, r.get("contentType", "text"), r.get("content", ""));
                rec.addProperty("messageId", r.get("messageId"));
            }
            JsonObject o = Gateway.ack();
            o.addProperty("chatRecordId", rec.get("chatRecordId").getAsString());
            return o;
        });
        s.route("/gateway/updateChatRecordSendStatus.action", r -> {
            for (JsonObject x : st.chatRecords) {
                if (x.get("chatRecordId").getAsString().equals(r.get("chatRecordId"))) x.addProperty("sendStatus", r.get("sendStatus", "Y"));
            }
            return Gateway.ack();
        });
        s.route("/gateway/batchUpdateChatRecordReadStatus.action", r -> {
            String me = r.get("toAccountNo", "");
            for (JsonObject x : st.chatRecords) {
                if (x.get("chatId").getAsString().equals(r.get("chatId")) && me.equals(Gateway.str(x, "toAccountNo"))) x.addProperty("read", "Y");
            }
            for (JsonObject c : st.chats) if (c.get("chatId").getAsString().equals(r.get("chatId"))) c.addProperty("unReadNum", 0);
            return Gateway.ack();
        });
        s.route("/gateway/getUnReadChatRecordsV2.action", r -> {
            JsonArray chatList = new JsonArray();
            for (String info : r.get("groupInfo", "").split(";")) {
                String[] f = info.split("\\|");
                if (f.length < 2 || f[0].isEmpty()) continue;
                long last = Long.parseLong(f[1].trim());
                JsonArray records = new JsonArray();
                for (JsonObject x : st.chatRecords) {
                    if (f[0].equals(Gateway.str(x, "toAccountNo")) && Long.parseLong(x.get("chatRecordId").getAsString()) > last) records.add(x);
                }
                JsonObject one = new JsonObject();
                one.addProperty("fromAccountNo", f[0]);
                one.add("chatRecords", records);
                chatList.add(one);
            }
            JsonObject o = Gateway.ack();
            o.add("chatList", chatList);
            return o;
        });
        StubServer.Route groups = r -> {
            String me = r.get("fromAccountNo", "");
            JsonArray nums = new JsonArray(), chats = new JsonArray();
            for (JsonObject g : st.find("groups", null, null)) {
                JsonObject n = group(st, me, g).deepCopy();
                n.addProperty("groupAccountNo", Gateway.str(g, "groupAccountNo"));
                n.addProperty("groupName", Gateway.str(g, "groupName"));
                n.addProperty("memberNum", Gateway.str(g, "memberNum"));
                nums.add(n);
                if (!"Y".equals(Gateway.str(n, "joined"))) continue;
                JsonObject c = new JsonObject();
                c.addProperty("toAccountNo", Gateway.str(g, "groupAccountNo"));
                c.addProperty("toAccountType", "group");
                c.addProperty("toUserName", Gateway.str(g, "groupName"));
                chats.add(c);
            }
            JsonObject o = Gateway.ack();
            o.add("groupMemberNum", nums);
            o.add("chats", chats);
            return o;
        };
        s.route("/gateway/getGroupChats.action", groups);
        s.route("/gateway/getAllGroupMemberNum.action", groups);
        s.route("/gateway/receiveGroupMessage.action", r -> {
            JsonObject g = st.first("groups", "groupAccountNo", r.get("groupAccountNo", ""));
            if (g == null) return Gateway.fai("群不存在");
            group(st, r.get("fromAccountNo", ""), g).addProperty("receive", "Y".equals(r.get("receive")) ? "Y" : "N");
            return Gateway.ack();
        });
        s.route("/gateway/updateNickName.action", r -> {
            JsonObject p = st.patients.get(r.get("fromAccountNo", ""));
            String nick = r.get("nickName", "").trim();
            if (p == null) return Gateway.fai("用户不存在");
            if (nick.isEmpty()) return Gateway.fai("昵称不能为空");
            String name = nick;
            for (int i = 2; taken(st, p, name); i++) name = nick + i;
            p.addProperty("nickName", name);
            JsonObject o = Gateway.ack();
            o.addProperty("result", name);
            return o;
        });
        s.route("/gateway/uploadPic.action", r -> {
            if (r.files.isEmpty()) return Gateway.fai("没有收到文件");
            String field = r.files.keySet().iterator().next();
            String file = r.fileNames.get(field).replaceAll(".*[/\\\\]", "");
            String type = r.get("picType", ""), from = r.get("fromAccountNo", "");
            String path;
            if (type.equals("topic") || type.equals("prescription")) {
                path = "/media/" + type + "/" + st.next() + "_" + file;
            } else if (r.get("chatRecordId") != null || r.get("contentType") != null) {
                path = ("img".equals(r.get("contentType")) ? "/media/chat/" : "/media/vedio/") + from + "/" + file;
            } else {
                path = "/media/account/" + file;
            }
            st.media.put(path, r.files.get(field));
            JsonObject o = Gateway.ack();
            o.addProperty("result", path);
            return o;
        });
    }

    private static JsonObject find(Store st, String patient, String doctor) {
        for (JsonObject c : st.chats) {
            if (c.get("patientAccountNo").getAsString().equals(patient) && c.get("doctorAccountNo").getAsString().equals(doctor)) return c;
        }
        return null;
    }

    /** The patient's settings for a group: joined, receive and status (2 = blocked). */
    private static JsonObject group(Store st, String patient, JsonObject g) {
        String key = patient + "|" + Gateway.str(g, "groupAccountNo");
        JsonObject o = st.groupSettings.get(key);
        if (o == null) {
            o = new JsonObject();
            o.addProperty("joined", "Y");
            o.addProperty("receive", "Y");
            o.addProperty("status", "1");
            st.groupSettings.put(key, o);
        }
        return o;
    }

    private static boolean taken(Store st, JsonObject me, String nick) {
        for (JsonObject p : st.patients.values()) if (p != me && nick.equals(Gateway.str(p, "nickName"))) return true;
        return false;
    }
}
