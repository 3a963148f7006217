// Part of the stub server (stand-in for the IM service behind the Easemob SDK stand-in): sign-in against the
// account's password, send, fetch (messages and read/delivery receipts), file upload and download, and
// /im/sendAs, through which a doctor or the service team writes to a patient from outside (README).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves a polling message relay from one in-memory inbox per user. /im/send, and /im/sendAs for a
 * sender outside the app, queue a msg event for the receiver. /im/fetch hands over and empties
 * that inbox, then queues a delivered receipt back to each message's sender, and /im/ack queues a
 * read receipt the same way. Sign-in checks the password kept in the Store, and uploads go into
 * Store.media under a random path that the files prefix then serves.
 */
final class Im {
    /** Per user, what waits for the next fetch: messages ("msg") and receipts ("ack", "delivered"). */
    private static final Map<String, List<JsonObject>> inbox = new ConcurrentHashMap<String, List<JsonObject>>();

    static void register(StubServer s) {
        s.route("/im/login", req -> {
            String password = s.store.passwords.get(req.get("user", ""));
            if (password == null) return result(1, "账号不存在");
            if (!password.equals(req.get("password"))) return result(2, "密码错误");
            return result(0, null);
        });
        s.route("/im/send", req -> {
            if (req.get("msg") == null) return result(3, "没有消息");
            post(JsonParser.parseString(req.get("msg")).getAsJsonObject());
            return result(0, null);
        });
        s.route("/im/fetch", req -> {
            String user = req.get("user", "");
            List<JsonObject> events;
            synchronized (inbox) {
                events = inbox.remove(user);
            }
            JsonArray out = new JsonArray();
            if (events != null) {
                for (JsonObject e : events) {
                    out.add(e);
                    if ("msg".equals(e.get("kind").getAsString())) {
                        JsonObject msg = e.getAsJsonObject("msg");
                        queue(msg.get("from").getAsString(), receipt("delivered", msg.get("id").getAsString(), user));
                    }
                }
            }
            JsonObject r = result(0, null);
            r.add("events", out);
            return r;
        });
        s.route("/im/ack", req -> {
            queue(req.get("to", ""), receipt("ack", req.get("msgid", ""), req.get("user", "")));
            return result(0, null);
        });
        s.route("/im/upload", req -> {
            byte[] data = req.files.get("file");
            if (data == null) return result(3, "没有文件");
            String name = req.fileNames.get("file");
            String path = "/im/files/" + UUID.randomUUID() + (name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')) : "");
            s.store.media.put(path, data);
            JsonObject r = result(0, null);
            r.addProperty("url", path);
            return r;
        });
        s.prefix("/im/files/", req -> s.store.media.get(req.path));
        // A doctor or the service team (serviceteam, renxinteam) writes to a patient: from, to, text; with
        // patientPrescriptionId (and orderNo, drugType) the message is a prescription.
        s.route("/im/sendAs", req -> {
            String from = req.get("from", ""), to = req.get("to", ""), text = req.get("text", "");
            if (from.isEmpty() || to.isEmpty() || text.isEmpty()) return result(3, "需要from、to和text");
            JsonObject msg = new JsonObject();
            msg.addProperty("id", UUID.randomUUID().toString());
            msg.addProperty("from", from);
            msg.addProperty("to", to);
            msg.addProperty("time", System.currentTimeMillis());
            msg.addProperty("type", "TXT");
            msg.addProperty("text", text);
            JsonObject attrs = new JsonObject();
            if (req.get("patientPrescriptionId") != null) {
                attrs.addProperty("is_prescription", true);
                for (String k : new String[] { "patientPrescriptionId", "orderNo", "drugType" }) {
                    if (req.get(k) != null) attrs.addProperty(k, req.get(k));
                }
            }
            msg.add("attrs", attrs);
            // The chat list shows a conversation only with a chat on record: the doctor's message opens one.
            if (s.store.patients.containsKey(to)) Gateway.chat(s.store, to, from);
            post(msg);
            JsonObject r = result(0, null);
            r.addProperty("id", msg.get("id").getAsString());
            return r;
        });
    }

    /** Keeps the message for its receiver's next fetch. */
    private static void post(JsonObject msg) {
        JsonObject e = new JsonObject();
        e.addProperty("kind", "msg");
        e.add("msg", msg);
        queue(msg.get("to").getAsString(), e);
    }

    private static JsonObject receipt(String kind, String msgId, String from) {
        JsonObject e = new JsonObject();
        e.addProperty("kind", kind);
        e.addProperty("msgid", msgId);
        e.addProperty("from", from);
        return e;
    }

    private static void queue(String user, JsonObject event) {
        synchronized (inbox) {
            List<JsonObject> list = inbox.get(user);
            if (list == null) inbox.put(user, list = new ArrayList<JsonObject>());
            list.add(event);
        }
    }

    private static JsonObject result(int code, String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("ok", code == 0);
        r.addProperty("code", code);
        r.addProperty("msg", msg);
        return r;
    }
}
