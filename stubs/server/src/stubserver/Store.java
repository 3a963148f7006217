// Part of the stub server (stand-in for the app's backend): its in-memory store, seeded from seed.json.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class Store {
    /** The world a new install finds: cities, departments, hospitals, studios, doctors, drugs, coupons, topics… */
    public final JsonObject seed;
    /** Account (mobile number) to password: register and password reset set it; IM sign-in checks it. */
    public final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
    /** Uploaded and served files by path (/media/…). */
    public final Map<String, byte[]> media = new ConcurrentHashMap<String, byte[]>();

    /** Patients by account (their mobile number). */
    final Map<String, JsonObject> patients = new ConcurrentHashMap<String, JsonObject>();
    /** SMS codes sent and mobiles whose code was checked. */
    final Map<String, String> codes = new ConcurrentHashMap<String, String>();
    final Map<String, Boolean> verified = new ConcurrentHashMap<String, Boolean>();
    /** Orders of every type (guahao, prescription, activity, recharge) by order number. */
    final Map<String, JsonObject> orders = new ConcurrentHashMap<String, JsonObject>();
    /** Per patient: people seen for (actual patients), addresses, bank cards, coupons, balance logs, forum messages. */
    final Map<String, List<JsonObject>> actualPatients = new ConcurrentHashMap<String, List<JsonObject>>();
    final Map<String, List<JsonObject>> addresses = new ConcurrentHashMap<String, List<JsonObject>>();
    final Map<String, List<JsonObject>> bankAccounts = new ConcurrentHashMap<String, List<JsonObject>>();
    final Map<String, List<JsonObject>> coupons = new ConcurrentHashMap<String, List<JsonObject>>();
    final Map<String, List<JsonObject>> balanceLogs = new ConcurrentHashMap<String, List<JsonObject>>();
    final Map<String, List<JsonObject>> messages = new ConcurrentHashMap<String, List<JsonObject>>();
    final Map<String, String> balances = new ConcurrentHashMap<String, String>();
    /** Withdraw requests, prescriptions (by id), chats (patient–doctor), chat records, forum topics and replies. */
    final List<JsonObject> withdraws = new CopyOnWriteArrayList<JsonObject>();
    final Map<String, JsonObject> prescriptions = new ConcurrentHashMap<String, JsonObject>();
    final List<JsonObject> chats = new CopyOnWriteArrayList<JsonObject>();
    final List<JsonObject> chatRecords = new CopyOnWriteArrayList<JsonObject>();
    final List<JsonObject> topics = new CopyOnWriteArrayList<JsonObject>();
    final Map<String, List<JsonObject>> replies = new ConcurrentHashMap<String, List<JsonObject>>();
    /** Sale coupons followed, by patient; group settings by patient and group. */
    final Map<String, List<String>> followed = new ConcurrentHashMap<String, List<String>>();
    final Map<String, JsonObject> groupSettings = new ConcurrentHashMap<String, JsonObject>();

    private final AtomicLong seq = new AtomicLong(1000);

    private Store(JsonObject seed) {
        this.seed = seed;
        for (JsonElement e : seed.getAsJsonArray("topics")) {
            JsonObject t = e.getAsJsonObject().deepCopy();
            JsonArray rs = (JsonArray) t.remove("replies");
            List<JsonObject> list = new CopyOnWriteArrayList<JsonObject>();
            if (rs != null) for (JsonElement r : rs) list.add(r.getAsJsonObject());
            t.addProperty("replyNum", String.valueOf(list.size()));
            t.addProperty("lastReplyTime", (list.isEmpty() ? t : list.get(list.size() - 1)).get("createdOn").getAsString());
            topics.add(t);
            replies.put(t.get("topicId").getAsString(), list);
        }
        placeholders(seed);
    }

    static Store load(File file) throws IOException {
        return new Store(JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject());
    }

    /** A new number for ids, order numbers and record ids. */
    String next() {
        return String.valueOf(seq.incrementAndGet());
    }

    static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    static String now() {
        return now("yyyy-MM-dd HH:mm:ss");
    }

    /** The last validate code sent by SMS to the mobile (the SMS stand-in prints it too). */
    public String smsCode(String mobile) {
        return codes.get(mobile);
    }

    /** The list kept under key in map, made on first use. */
    static List<JsonObject> list(Map<String, List<JsonObject>> map, String key) {
        List<JsonObject> l = map.get(key == null ? "" : key);
        if (l == null) {
            l = new CopyOnWriteArrayList<JsonObject>();
            map.put(key == null ? "" : key, l);
        }
        return l;
    }

    /** The seed array's objects whose field equals value (all of them when field is null). */
    List<JsonObject> find(String array, String field, String value) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonElement e : seed.getAsJsonArray(array)) {
            JsonObject o = e.getAsJsonObject();
            if (field == null || (o.has(field) && o.get(field).getAsString().equals(value))) out.add(o);
        }
        return out;
    }

    JsonObject first(String array, String field, String value) {
        List<JsonObject> l = find(array, field, value);
        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * Records one chat message between a patient and a doctor (or service account) and updates
     * their chat row: the IM side calls this for every message it hands on.
     */
    public synchronized JsonObject chatRecord(String from, String to, String contentType, String content) {
        boolean fromPatient = patients.containsKey(from);
        String patient = fromPatient ? from : to, doctor = fromPatient ? to : from;
        JsonObject chat = Gateway.chat(this, patient, doctor);
        JsonObject r = new JsonObject();
        r.addProperty("chatRecordId", next());
        r.addProperty("chatId", chat.get("chatId").getAsString());
        r.addProperty("fromAccountNo", from);
        r.addProperty("fromUserName", name(from));
        r.addProperty("toAccountNo", to);
        r.addProperty("toUserName", name(to));
        r.addProperty("contentType", contentType);
        r.addProperty("content", content);
        r.addProperty("date", now("yyyy-MM-dd"));
        r.addProperty("time", now("HH:mm:ss"));
        r.addProperty("sendStatus", "N");
        r.addProperty("read", "N");
        chatRecords.add(r);
        chat.addProperty("lastTime", now());
        chat.addProperty("contentType", contentType);
        chat.addProperty("lastMessage", content);
        if (!fromPatient) chat.addProperty("unReadNum", chat.get("unReadNum").getAsInt() + 1);
        return r;
    }

    /** A patient's or doctor's display name. */
    String name(String account) {
        JsonObject p = patients.get(account == null ? "" : account);
        if (p != null) return p.has("fullName") ? p.get("fullName").getAsString() : account;
        JsonObject d = first("doctors", "accountNo", account);
        return d != null ? d.get("name").getAsString() : account;
    }

    /** Plain placeholder pictures for every /media/… picture that the seed names (art the backend would hold). */
    private void placeholders(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) placeholders(f.getValue());
        } else if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) placeholders(x);
        } else if (e.isJsonPrimitive() && e.getAsString().startsWith("/media/") && e.getAsString().endsWith(".png")) {
            String path = e.getAsString();
            media.put(path, png(path.contains("/account/") ? 0x4CAF50 : path.contains("/activity/") ? 0xFF9800 : 0x2196F3));
        }
    }

    /** A 96×96 PNG of one colour. */
    private static byte[] png(int rgb) {
        int size = 96;
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0, i = 0; y < size; y++) {
            raw[i++] = 0;
            for (int x = 0; x < size; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            z.write(raw);
        } catch (IOException ignored) {
        }
        ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        chunk(out, "IHDR", ihdr.array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.ISO_8859_1));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
        out.write(type.getBytes(StandardCharsets.ISO_8859_1), 0, 4);
        out.write(data, 0, data.length);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }
}
