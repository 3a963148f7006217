// Part of the stub server (stand-in for the app's backend): the /gateway/*.action paths of accounts,
// and the helpers that the other parts (Doctors, Chats, Money, Forum, Pages) share.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Random;

/**
 * Answers the account paths from the shared Store, then registers the other route groups after its
 * own. Sign-up and password reset run in order: a six-digit code is stored per mobile and printed
 * to standard output, and checking it marks the mobile verified. updatePatient or updatePasswordV2
 * then use up that mark. A new patient starts with a zero balance and the seed's welcome coupons.
 * Every reply is an ack() or fai() object keyed by errorCode, str() reads a field as text or null,
 * and chat() finds or creates the one chat row for a patient and doctor pair under the class lock.
 */
final class Gateway {
    private static final Random RANDOM = new Random();

    static void register(StubServer s) {
        final Store st = s.store;
        s.route("/gateway/sendMobileValidateCode.action", r -> {
            String mobile = r.get("mobile", "");
            if (!mobile.matches("1\\d{10}")) return fai("手机号码格式不正确");
            boolean exists = st.patients.containsKey(mobile);
            if ("register".equals(r.get("opt")) && exists) return fai("该手机号已注册，请直接登录");
            if ("forgetPassword".equals(r.get("opt")) && !exists) return fai("该手机号尚未注册");
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            st.codes.put(mobile, code);
            st.verified.remove(mobile);
            System.out.println("SMS to " + mobile + ": " + code);
            JsonObject o = ack();
            o.addProperty("accountNo", mobile);
            return o;
        });
        s.route("/gateway/checkValiateCode.action", r -> {
            String mobile = r.get("mobile", "");
            if (!r.get("validateCode", "-").equals(st.codes.get(mobile))) return fai("验证码错误");
            st.verified.put(mobile, true);
            JsonObject o = ack();
            o.addProperty("accountNo", mobile);
            return o;
        });
        s.route("/gateway/checkInvitationCode.action", r -> {
            for (JsonElement e : st.seed.getAsJsonArray("invitationCodes")) {
                if (e.getAsString().equalsIgnoreCase(r.get("invitationCode", "").trim())) return ack();
            }
            return fai("邀请码无效");
        });
        s.route("/gateway/updatePasswordV2.action", r -> {
            String mobile = r.get("mobile", "");
            if (!st.patients.containsKey(mobile)) return fai("该手机号尚未注册");
            boolean checked = r.get("validateCode") == null ? st.verified.containsKey(mobile)
                    : r.get("validateCode").equals(st.codes.get(mobile));
            if (!checked) return fai("验证码错误");
            String password = r.get("password", "");
            if (password.length() < 6) return fai("密码不能少于六位");
            if (r.get("confirmPassword") != null && !password.equals(r.get("confirmPassword"))) return fai("两次输入的密码不一致");
            st.passwords.put(mobile, password);
            st.codes.remove(mobile);
            st.verified.remove(mobile);
            JsonObject o = ack();
            o.addProperty("accountNo", mobile);
            return o;
        });
        s.route("/gateway/updatePatient.action", r -> {
            String acct = r.get("fromAccountNo", r.get("mobile", ""));
            JsonObject p = st.patients.get(acct);
            if (p == null) {
                if (!st.verified.containsKey(acct)) return fai("请先验证手机号");
                p = new JsonObject();
                p.addProperty("accountNo", acct);
                p.addProperty("mobile", acct);
                p.addProperty("createTime", Store.now());
                st.patients.put(acct, p);
                st.balances.put(acct, "0");
                for (JsonObject c : st.find("welcomeCoupons", null, null)) Money.giveCoupon(st, acct, c);
            }
            for (String k : new String[]{"fullName", "sex", "marriage", "birthday", "pic", "cityId", "cityName", "invitationCode"}) {
                if (r.get(k) != null) p.addProperty(k, r.get(k));
            }
            if (!r.get("password", "").isEmpty()) st.passwords.put(acct, r.get("password"));
            st.verified.remove(acct);
            JsonObject o = ack();
            o.addProperty("accountNo", acct);
            return o;
        });
        s.route("/gateway/updatePatientInfo.action", r -> {
            JsonObject p = st.patients.get(r.get("patientAccountNo", ""));
            if (p == null) return fai("用户不存在");
            for (String k : new String[]{"fullName", "sex", "marriage", "birthday", "mobile", "pic", "cityName"}) {
                if (r.get(k) != null) p.addProperty(k, r.get(k));
            }
            return ack();
        });
        s.route("/gateway/getPatient.action", r -> {
            JsonObject p = st.patients.get(r.get("fromAccountNo", ""));
            if (p == null) return fai("用户不存在");
            JsonObject o = p.deepCopy();
            o.addProperty("errorCode", "ACK");
            return o;
        });
        s.route("/gateway/addDevice.action", r -> {
            JsonObject p = st.patients.get(r.get("fromAccountNo", ""));
            if (p == null) return fai("用户不存在");
            p.addProperty("deviceType", r.get("deviceType"));
            p.addProperty("deviceToken", r.get("deviceToken"));
            return ack();
        });
        s.route("/gateway/getProvincesWithCities.action", r -> {
            JsonObject o = ack();
            o.add("provinces", st.seed.get("provinces"));
            return o;
        });
        s.route("/gateway/getOpenCities.action", r -> {
            JsonArray cities = new JsonArray();
            for (JsonObject p : st.find("provinces", null, null)) {
                for (JsonElement e : p.getAsJsonArray("cities")) {
                    JsonObject c = e.getAsJsonObject();
                    if (!c.has("open") || !c.get("open").getAsBoolean()) continue;
                    JsonObject city = new JsonObject();
                    city.addProperty("cityId", c.get("locId").getAsString());
                    city.addProperty("cityName", c.get("name").getAsString().replaceAll("市$", ""));
                    city.addProperty("pinYin", c.get("pinYin").getAsString());
                    cities.add(city);
                }
            }
            JsonObject o = ack();
            o.add("cities", cities);
            return o;
        });
        Doctors.register(s);
        Chats.register(s);
        Prescriptions.register(s);
        Money.register(s);
        Forum.register(s);
        Pages.register(s);
    }

    static JsonObject ack() {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", "ACK");
        return o;
    }

    /** A refusal: the callers read "message" or "errorMsg". */
    static JsonObject fai(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", "FAI");
        o.addProperty("message", message);
        o.addProperty("errorMsg", message);
        return o;
    }

    static JsonArray array(Collection<JsonObject> items) {
        JsonArray a = new JsonArray();
        for (JsonObject o : items) a.add(o);
        return a;
    }

    static String str(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? null : o.get(key).getAsString();
    }

    /** The chat row between a patient and a doctor (or service account), made on first use. */
    static synchronized JsonObject chat(Store st, String patient, String doctor) {
        for (JsonObject c : st.chats) {
            if (c.get("patientAccountNo").getAsString().equals(patient) && c.get("doctorAccountNo").getAsString().equals(doctor)) return c;
        }
        JsonObject d = st.first("doctors", "accountNo", doctor);
        if (d == null) d = st.first("services", "accountNo", doctor);
        JsonObject p = st.patients.get(patient);
        JsonObject c = new JsonObject();
        c.addProperty("chatId", st.next());
        c.addProperty("patientAccountNo", patient);
        c.addProperty("patientPic", str(p, "pic"));
        c.addProperty("doctorAccountNo", doctor);
        c.addProperty("doctorName", d == null ? doctor : str(d, "name"));
        c.addProperty("departmentName", str(d, "departmentName"));
        c.addProperty("doctorPic", str(d, "pic"));
        c.addProperty("toAccountNo", doctor);
        c.addProperty("toAccountType", "doctor");
        c.addProperty("toUserName", d == null ? doctor : str(d, "name"));
        c.addProperty("lastTime", Store.now());
        c.addProperty("contentType", "text");
        c.addProperty("lastMessage", "");
        c.addProperty("unReadNum", 0);
        st.chats.add(c);
        return c;
    }
}
