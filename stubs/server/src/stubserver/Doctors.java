// Part of the stub server (stand-in for the app's backend): doctors, their work times, appointments
// (addOrder) and the people a patient books for (actual patients).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class Doctors {
    private static final String[] WEEKDAYS = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    static void register(StubServer s) {
        final Store st = s.store;
        StubServer.Route cityDoctors = r -> {
            String city = r.get("cityId", "");
            List<JsonObject> out = new ArrayList<JsonObject>();
            for (JsonObject d : st.find("doctors", null, null)) {
                if (city.isEmpty() || city.equals("0") || city.equals(Gateway.str(d, "cityId"))) out.add(doctor(d));
            }
            out.sort((a, b) -> Gateway.str(a, "departmentId").compareTo(Gateway.str(b, "departmentId")));
            JsonObject o = Gateway.ack();
            o.add("doctors", Gateway.array(out));
            return o;
        };
        s.route("/gateway/getCityDoctors.action", cityDoctors);
        s.route("/gateway/getCityDoctors2.action", cityDoctors);
        s.route("/gateway/getDoctorInfo.action", r -> {
            JsonObject d = st.first("doctors", "accountNo", r.get("doctorAccountNo", ""));
            if (d == null) return Gateway.fai("医生不存在");
            JsonObject o = doctor(d);
            o.addProperty("errorCode", "ACK");
            return o;
        });
        s.route("/gateway/getDepartmentDoctors.action", r -> {
            JsonObject dep = st.first("departments", "departmentId", r.get("departmentId", ""));
            if (dep == null) return Gateway.fai("工作室不存在");
            JsonObject o = Gateway.ack();
            o.add("department", dep);
            o.add("doctors", doctors(st, "departmentId", r.get("departmentId")));
            return o;
        });
        s.route("/gateway/getHospitalDoctors.action", r -> {
            JsonObject h = st.first("hospitals", "hospitalId", r.get("hospitalId", ""));
            if (h == null) return Gateway.fai("医院不存在");
            JsonObject o = Gateway.ack();
            o.add("hospital", h);
            o.add("doctors", doctors(st, "hospitalId", r.get("hospitalId")));
            return o;
        });
        s.route("/gateway/getDoctorWorkTime.action", r -> {
            JsonObject d = st.first("doctors", "accountNo", r.get("doctorAccountNo", ""));
            if (d == null) return Gateway.fai("医生不存在");
            Map<String, JsonArray> byHospital = new LinkedHashMap<String, JsonArray>();
            Calendar day = Calendar.getInstance();
            for (int i = 0; i < 14; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
                for (JsonElement e : d.getAsJsonArray("schedule")) {
                    JsonObject slot = e.getAsJsonObject();
                    if (slot.get("weekday").getAsInt() % 7 != day.get(Calendar.DAY_OF_WEEK) - 1) continue;
                    JsonObject w = workTime(st, d, slot, new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()));
                    String h = w.get("hospitalName").getAsString();
                    if (!byHospital.containsKey(h)) byHospital.put(h, new JsonArray());
                    byHospital.get(h).add(w);
                }
            }
            JsonArray hospitals = new JsonArray();
            for (Map.Entry<String, JsonArray> e : byHospital.entrySet()) {
                JsonObject h = new JsonObject();
                h.addProperty("hospitalName", e.getKey());
                h.add("worktimes", e.getValue());
                hospitals.add(h);
            }
            JsonObject o = Gateway.ack();
            o.add("hospitals", hospitals);
            return o;
        });
        s.route("/gateway/addOrder.action", r -> {
            String acct = r.get("fromAccountNo", "");
            if (!st.patients.containsKey(acct)) return Gateway.fai("请先登录");
            String[] id = r.get("detailId", "").split("_");
            JsonObject d = id.length == 3 ? st.first("doctors", "accountNo", id[0]) : null;
            JsonObject slot = null;
            if (d != null) {
                for (JsonElement e : d.getAsJsonArray("schedule")) {
                    if (e.getAsJsonObject().get("ampm").getAsString().equals(id[2])) slot = e.getAsJsonObject();
                }
            }
            if (slot == null) return Gateway.fai("该排班不存在");
            String date = id[1].substring(0, 4) + "-" + id[1].substring(4, 6) + "-" + id[1].substring(6);
            if (date.compareTo(Store.now("yyyy-MM-dd")) < 0) return Gateway.fai("该排班已过期");
            JsonObject w = workTime(st, d, slot, date);
            if (w.get("remainQty").getAsString().equals("0")) return Gateway.fai("该时段已约满");
            synchronized (st) {
                JsonObject o = Money.newOrder(st, acct, "guahao", "挂号费-" + d.get("name").getAsString(),
                        "1".equals(r.get("firstVisit")) ? w.get("firstVisitPrice").getAsString() : w.get("price").getAsString());
                for (String k : new String[]{"detailId", "hospitalName", "address", "workTime", "weekdayName", "ampmName"}) o.add(k, w.get(k));
                o.addProperty("doctorName", d.get("name").getAsString());
                o.addProperty("doctorAccountNo", d.get("accountNo").getAsString());
                o.addProperty("doctorPic", Gateway.str(d, "pic"));
                o.addProperty("fullName", r.get("fullName", Gateway.str(st.patients.get(acct), "fullName")));
                String mobile = acct;
                for (JsonObject p : Store.list(st.actualPatients, acct)) {
                    if (p.get("fullName").getAsString().equals(r.get("fullName"))) mobile = Gateway.str(p, "mobile");
                }
                o.addProperty("mobile", mobile);
                o.addProperty("firstVisit", r.get("firstVisit", "0"));
                JsonObject item = new JsonObject();
                item.addProperty("itemNo", String.format("%06d", new Random().nextInt(1000000)));
                JsonArray items = new JsonArray();
                items.add(item);
                o.add("orderItems", items);
                Money.setStatus(o, "prepay");
                o.addProperty("appointmentNo", String.valueOf(Integer.parseInt(w.get("qty").getAsString()) - Integer.parseInt(w.get("remainQty").getAsString()) + 1));
                JsonObject reply = Gateway.ack();
                reply.addProperty("orderNo", o.get("orderNo").getAsString());
                reply.addProperty("orderType", "guahao");
                reply.addProperty("name", o.get("name").getAsString());
                reply.addProperty("price", o.get("price").getAsString());
                return reply;
            }
        });
        s.route("/gateway/getActualPatients.action", r -> {
            String acct = r.get("fromAccountNo", "");
            JsonObject me = st.patients.get(acct);
            if (me == null) return Gateway.fai("用户不存在");
            List<JsonObject> list = Store.list(st.actualPatients, acct);
            if (list.isEmpty() && me.has("fullName")) {
                JsonObject p = new JsonObject();
                p.addProperty("actualPatientId", st.next());
                for (String k : new String[]{"fullName", "sex", "mobile", "birthday"}) p.addProperty(k, Gateway.str(me, k));
                p.addProperty("defaultPatient", "Y");
                list.add(p);
            }
            for (JsonObject p : list) p.addProperty("age", age(Gateway.str(p, "birthday")));
            JsonObject o = Gateway.ack();
            o.add("patients", Gateway.array(list));
            return o;
        });
        s.route("/gateway/addActualPatient.action", r -> {
            String acct = r.get("fromAccountNo", "");
            if (!st.patients.containsKey(acct)) return Gateway.fai("用户不存在");
            if (r.get("fullName", "").isEmpty()) return Gateway.fai("请填写姓名");
            List<JsonObject> list = Store.list(st.actualPatients, acct);
            JsonObject p = null;
            for (JsonObject x : list) if (x.get("actualPatientId").getAsString().equals(r.get("actualPatientId"))) p = x;
            if (p == null) {
                p = new JsonObject();
                p.addProperty("actualPatientId", st.next());
                list.add(p);
            }
            for (String k : new String[]{"fullName", "sex", "mobile", "birthday"}) p.addProperty(k, r.get(k));
            boolean dflt = "Y".equals(r.get("defaultPatient")) || list.size() == 1;
            if (dflt) for (JsonObject x : list) x.addProperty("defaultPatient", "N");
            p.addProperty("defaultPatient", dflt ? "Y" : "N");
            JsonObject o = Gateway.ack();
            o.addProperty("actualPatientId", p.get("actualPatientId").getAsString());
            return o;
        });
        s.route("/gateway/delActualPatient.action", r -> {
            for (List<JsonObject> list : st.actualPatients.values()) {
                list.removeIf(p -> p.get("actualPatientId").getAsString().equals(r.get("patientId")));
            }
            return Gateway.ack();
        });
    }

    /** A doctor as the app reads it: the seed's record without the schedule. */
    static JsonObject doctor(JsonObject d) {
        JsonObject o = d.deepCopy();
        o.remove("schedule");
        return o;
    }

    private static JsonArray doctors(Store st, String field, String value) {
        JsonArray a = new JsonArray();
        for (JsonObject d : st.find("doctors", field, value)) a.add(doctor(d));
        return a;
    }

    /** One bookable half-day of a doctor: the seed's weekly slot on a date, less the orders already booked on it. */
    static JsonObject workTime(Store st, JsonObject d, JsonObject slot, String date) {
        String detailId = d.get("accountNo").getAsString() + "_" + date.replace("-", "") + "_" + slot.get("ampm").getAsString();
        int booked = 0;
        for (JsonObject o : st.orders.values()) {
            if (detailId.equals(Gateway.str(o, "detailId")) && !"cancel".equals(Gateway.str(o, "status"))) booked++;
        }
        int qty = slot.get("qty").getAsInt(), remain = Math.max(0, qty - booked);
        JsonObject h = st.first("hospitals", "hospitalId", Gateway.str(d, "hospitalId"));
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(date));
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(date);
        }
        JsonObject w = new JsonObject();
        w.addProperty("detailId", detailId);
        w.addProperty("hospitalName", Gateway.str(d, "hospitalName"));
        w.addProperty("address", Gateway.str(h, "address"));
        w.addProperty("workTime", date);
        w.addProperty("weekdayName", WEEKDAYS[c.get(Calendar.DAY_OF_WEEK) - 1]);
        w.addProperty("ampmName", "am".equals(slot.get("ampm").getAsString()) ? "上午" : "下午");
        w.addProperty("cooperate", Gateway.str(slot, "cooperate"));
        w.addProperty("qty", String.valueOf(qty));
        w.addProperty("remainQty", String.valueOf(remain));
        w.addProperty("price", Gateway.str(slot, "price"));
        w.addProperty("firstVisitPrice", Gateway.str(slot, "firstVisitPrice"));
        w.addProperty("status", true);
        w.addProperty("statusName", remain == 0 ? "约满" : "可预约");
        return w;
    }

    static String age(String birthday) {
        if (birthday == null || birthday.length() < 4) return "";
        try {
            return String.valueOf(Integer.parseInt(Store.now("yyyy")) - Integer.parseInt(birthday.substring(0, 4)));
        } catch (NumberFormatException e) {
            return "";
        }
    }
}
