// Part of the stub server (stand-in for the app's backend): forum topics, replies and the forum messages
// (replies to a patient's topic, mentions) that the forum-message list shows.
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps forum topics and their replies in the shared Store and answers the forum paths from it.
 * Topic lists sort by last reply time (else creation time), newest first, and are cut into pages
 * by pageSize and pageNumber, each at least 1. post() builds a topic or reply only for a known
 * patient or doctor. Adding a reply updates the topic's count and last reply time under the reply
 * list's lock. message() then files a push message for the topic's author, and for the second of
 * exactly two importantAccountNos, each only for a patient other than the replier.
 */
final class Forum {
    static void register(StubServer s) {
        final Store st = s.store;
        s.route("/gateway/getTopics.action", r -> {
            List<JsonObject> all = new ArrayList<JsonObject>(st.topics);
            all.sort((a, b) -> last(b).compareTo(last(a)));
            JsonObject o = Gateway.ack();
            o.add("topics", Gateway.array(page(all, r)));
            return o;
        });
        s.route("/gateway/getTopicDetail.action", r -> {
            JsonObject t = topic(st, r.get("topicId", ""));
            if (t == null) return Gateway.fai("话题不存在");
            JsonObject o = Gateway.ack();
            o.add("topic", t);
            o.add("replies", Gateway.array(page(Store.list(st.replies, r.get("topicId")), r)));
            return o;
        });
        s.route("/gateway/addTopicV2.action", r -> {
            JsonObject t = post(st, r);
            if (t == null) return Gateway.fai("请先登录");
            if (Gateway.str(t, "content").isEmpty()) return Gateway.fai("内容不能为空");
            t.addProperty("pic1", r.get("pic1", null));
            t.addProperty("pic2", r.get("pic2", null));
            t.addProperty("replyNum", "0");
            t.addProperty("lastReplyTime", Gateway.str(t, "createdOn"));
            st.topics.add(t);
            Store.list(st.replies, Gateway.str(t, "topicId"));
            return Gateway.ack();
        });
        s.route("/gateway/addReplyV2.action", r -> {
            JsonObject t = topic(st, r.get("topicId", ""));
            JsonObject reply = post(st, r);
            if (t == null || reply == null) return Gateway.fai("话题不存在");
            if (Gateway.str(reply, "content").isEmpty()) return Gateway.fai("内容不能为空");
            List<JsonObject> replies = Store.list(st.replies, Gateway.str(t, "topicId"));
            synchronized (replies) {
                replies.add(reply);
                t.addProperty("replyNum", String.valueOf(replies.size()));
                t.addProperty("lastReplyTime", Gateway.str(reply, "createdOn"));
            }
            String me = Gateway.str(reply, "accountNo"), author = Gateway.str(t, "accountNo");
            if (!author.equals(me)) message(st, author, t, Gateway.str(reply, "nickName") + " 回复了您的话题", Gateway.str(reply, "content"));
            String[] mention = r.get("importantAccountNos", "").split(",");
            if (mention.length == 2 && !mention[1].equals(me) && !mention[1].equals(author)) {
                message(st, mention[1], t, Gateway.str(reply, "nickName") + " 在回复中提到了您", Gateway.str(reply, "content"));
            }
            return Gateway.ack();
        });
        s.route("/gateway/getPushMessages.action", r -> {
            List<JsonObject> list = new ArrayList<JsonObject>(Store.list(st.messages, r.get("patientAccountNo", r.get("fromAccountNo", ""))));
            Collections.reverse(list);
            JsonObject o = Gateway.ack();
            o.add("messages", Gateway.array(list));
            return o;
        });
        s.route("/gateway/readPushMessage.action", r -> {
            String id = r.get("id", r.get("messageId", ""));
            for (List<JsonObject> list : st.messages.values()) {
                for (JsonObject m : list) if (m.get("id").getAsString().equals(id)) m.addProperty("readStatus", "Y");
            }
            return Gateway.ack();
        });
    }

    private static String last(JsonObject t) {
        String l = Gateway.str(t, "lastReplyTime");
        return l != null ? l : Gateway.str(t, "createdOn");
    }

    private static List<JsonObject> page(List<JsonObject> all, Request r) {
        int size = Math.max(1, Integer.parseInt(r.get("pageSize", "10"))), page = Math.max(1, Integer.parseInt(r.get("pageNumber", "1")));
        return all.subList(Math.min(all.size(), (page - 1) * size), Math.min(all.size(), page * size));
    }

    private static JsonObject topic(Store st, String id) {
        for (JsonObject t : st.topics) if (t.get("topicId").getAsString().equals(id)) return t;
        return null;
    }

    /** A new topic or reply by the poster, who shows under their nickname and picture. */
    private static JsonObject post(Store st, Request r) {
        String acct = r.get("fromAccountNo", "");
        JsonObject p = st.patients.get(acct);
        JsonObject d = st.first("doctors", "accountNo", acct);
        if (p == null && d == null) return null;
        JsonObject t = new JsonObject();
        t.addProperty("topicId", st.next());
        t.addProperty("accountNo", acct);
        t.addProperty("accountType", p != null ? "patient" : "doctor");
        String nick = p != null ? Gateway.str(p, "nickName") : Gateway.str(d, "name") + "医生";
        if (nick == null) {
            String name = Gateway.str(p, "fullName");
            nick = name == null || name.isEmpty() ? acct : name.substring(0, 1) + ("女".equals(Gateway.str(p, "sex")) ? "女士" : "先生");
        }
        t.addProperty("nickName", nick);
        t.addProperty("accountPic", p != null ? Gateway.str(p, "pic") : Gateway.str(d, "pic"));
        t.addProperty("content", r.get("content", "").trim());
        t.addProperty("createdOn", Store.now());
        t.addProperty("replyNum", "0");
        return t;
    }

    private static void message(Store st, String to, JsonObject topic, String title, String content) {
        if (!st.patients.containsKey(to)) return;
        JsonObject m = new JsonObject();
        m.addProperty("id", st.next());
        m.addProperty("topicId", Gateway.str(topic, "topicId"));
        m.addProperty("title", title);
        m.addProperty("content", content);
        m.addProperty("createTime", Store.now());
        m.addProperty("readStatus", "N");
        Store.list(st.messages, to).add(m);
    }
}
