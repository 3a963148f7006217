// Part of the stub server (stand-in for the app's backend): prescriptions and their orders, drugs,
// picture prescriptions and the patient's delivery addresses.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.List;

final class Prescriptions {
    static void register(StubServer s) {
        final Store st = s.store;
        final JsonObject fees = st.seed.getAsJsonObject("fees");
        // The doctor's side of the backend: a doctor prescribes for a patient (items "drugId:qty,…"),
        // which makes the prescription, its unpaid order and the chat message that carries it.
        s.route("/gateway/addPrescription.action", r -> {
            String doctor = r.get("doctorAccountNo", ""), patient = r.get("patientAccountNo", "");
            JsonObject d = st.first("doctors", "accountNo", doctor);
            if (d == null || !st.patients.containsKey(patient)) return Gateway.fai("医生或患者不存在");
            int qty = Integer.parseInt(r.get("qty", "1"));
            JsonArray items = new JsonArray();
            BigDecimal total = BigDecimal.ZERO;
            for (String part : r.get("items", "").split(",")) {
                String[] f = part.split(":");
                JsonObject drug = st.first("drugs", "drugId", f[0].trim());
                if (drug == null) continue;
                JsonObject item = new JsonObject();
                item.addProperty("itemId", st.next());
                item.addProperty("drugId", Gateway.str(drug, "drugId"));
                item.addProperty("drugName", Gateway.str(drug, "drugName"));
                item.addProperty("unit", Gateway.str(drug, "unit"));
                item.addProperty("qty", f.length > 1 ? f[1].trim() : "1");
                item.addProperty("opt", r.get("opt", ""));
                item.addProperty("usage", r.get("usage", ""));
                item.addProperty("dosage", r.get("dosage", ""));
                items.add(item);
                total = total.add(Money.dec(Gateway.str(drug, "price")).multiply(new BigDecimal(item.get("qty").getAsString())));
            }
            if (items.size() == 0) return Gateway.fai("请开具药品");
            String drugType = r.get("drugType", "ZY");
            if (drugType.equals("ZY")) total = total.multiply(new BigDecimal(qty));
            JsonObject p = new JsonObject();
            p.addProperty("prescriptionId", st.next());
            p.add("items", items);
            p.addProperty("diagnosis", r.get("diagnosis", ""));
            p.addProperty("usage", r.get("usage", ""));
            p.addProperty("dosage", r.get("dosage", ""));
            p.addProperty("memo", r.get("memo", ""));
            p.addProperty("drugType", drugType);
            p.addProperty("qty", qty);
            p.addProperty("processingWay", Integer.parseInt(r.get("processingWay", "0")));
            p.addProperty("totalPrice", Money.plain(total));
            p.addProperty("doctorSignPic", Gateway.str(d, "pic"));
            JsonObject o = Money.newOrder(st, patient, "prescription", "处方药费-" + Gateway.str(d, "name"), "0");
            o.add("prescription", p);
            o.addProperty("doctorName", Gateway.str(d, "name"));
            o.addProperty("doctorAccountNo", doctor);
            o.addProperty("doctorPic", Gateway.str(d, "pic"));
            o.addProperty("inquiryFee", Gateway.str(fees, "inquiryFee"));
            o.addProperty("deliveryFee", Gateway.str(fees, "deliveryFee"));
            o.addProperty("processingCharges", drugType.equals("ZY") ? Gateway.str(fees, "processingCharges") : "0");
            o.addProperty("needInvoice", "N");
            o.addProperty("memo", "");
            o.addProperty("couponPrice", "0");
            o.addProperty("realPaidPrice", "0");
            o.addProperty("expressNo", "");
            o.addProperty("expressCompany", "");
            reprice(o);
            st.prescriptions.put(p.get("prescriptionId").getAsString(), o);
            JsonObject ext = new JsonObject();
            ext.addProperty("is_prescription", true);
            ext.addProperty("patientPrescriptionId", p.get("prescriptionId").getAsString());
            ext.addProperty("orderNo", Gateway.str(o, "orderNo"));
            ext.addProperty("drugType", drugType);
            st.chatRecord(doctor, patient, "text", "[处方] " + r.get("diagnosis", "")).add("ext", ext);
            JsonObject reply = Gateway.ack();
            reply.addProperty("prescriptionId", p.get("prescriptionId").getAsString());
            reply.addProperty("orderNo", Gateway.str(o, "orderNo"));
            reply.add("ext", ext);
            return reply;
        });
        s.route("/gateway/confirmPrescription.action", r -> {
            JsonObject o = st.prescriptions.get(r.get("patientPrescriptionId", ""));
            if (o == null) return Gateway.fai("处方不存在");
            o.getAsJsonObject("prescription").addProperty("confirmed", "Y");
            return Gateway.ack();
        });
        s.route("/gateway/getPatientPrescriptionDetail.action", r -> {
            JsonObject o = st.prescriptions.get(r.get("prescriptionId", ""));
            if (o == null || !Gateway.str(o, "patientAccountNo").equals(r.get("patientAccountNo"))) return Gateway.fai("处方不存在");
            Money.refresh(o);
            JsonObject reply = Gateway.ack();
            reply.add("prescriptionOrder", o);
            return reply;
        });
        s.route("/gateway/updatePrescriptionOrder.action", r -> {
            JsonObject o = st.orders.get(r.get("orderNo", ""));
            if (o == null || !o.has("prescription")) return Gateway.fai("订单不存在");
            Money.refresh(o);
            if (!"prepay".equals(Gateway.str(o, "status"))) return Gateway.fai("订单已支付或已过期");
            JsonObject address = null;
            for (JsonObject a : Store.list(st.addresses, Gateway.str(o, "patientAccountNo"))) {
                if (a.get("addressId").getAsString().equals(r.get("addressId"))) address = a;
            }
            if (r.get("addressId") != null && address == null) return Gateway.fai("收货地址不存在");
            o.addProperty("deliveryFee", address == null ? "0" : Gateway.str(fees, "deliveryFee"));
            o.addProperty("contactName", Gateway.str(address, "contactName"));
            o.addProperty("contactMobile", Gateway.str(address, "contactMobile"));
            o.addProperty("orderAddress", address == null ? "门诊自取" : Gateway.str(address, "province") + Gateway.str(address, "city")
                    + Gateway.str(address, "county") + Gateway.str(address, "address"));
            o.addProperty("processingCharges", "0".equals(r.get("jianyao")) && "ZY".equals(Gateway.str(o.getAsJsonObject("prescription"), "drugType"))
                    ? Gateway.str(fees, "processingCharges") : "0");
            o.addProperty("needInvoice", "1".equals(r.get("needInvoice")) ? "Y" : "N");
            o.addProperty("memo", r.get("orderMemo", ""));
            reprice(o);
            JsonObject reply = Gateway.ack();
            reply.addProperty("orderNo", Gateway.str(o, "orderNo"));
            reply.addProperty("orderType", "prescription");
            reply.addProperty("price", Gateway.str(o, "price"));
            return reply;
        });
        s.route("/gateway/addPicturePrescription.action", r -> {
            String acct = r.get("patientAccountNo", r.get("fromAccountNo", ""));
            if (!st.patients.containsKey(acct)) return Gateway.fai("用户不存在");
            JsonArray pics = new JsonArray();
            for (String k : new String[]{"picPath", "picPath2", "picPath3"}) if (!r.get(k, "").isEmpty()) pics.add(r.get(k));
            if (pics.size() == 0) return Gateway.fai("请上传处方图片");
            JsonObject p = new JsonObject();
            p.addProperty("prescriptionId", st.next());
            p.add("pics", pics);
            p.add("items", new JsonArray());
            p.addProperty("drugType", "ZY");
            p.addProperty("qty", Integer.parseInt(r.get("qty", "1")));
            p.addProperty("processingWay", Integer.parseInt(r.get("processingWay", "0")));
            p.addProperty("memo", r.get("memo", ""));
            p.addProperty("totalPrice", "0");
            JsonObject o = Money.newOrder(st, acct, "prescription", "图片处方", "0");
            o.add("prescription", p);
            o.addProperty("doctorName", "药师审核中");
            Money.setStatus(o, "audit");
            st.prescriptions.put(p.get("prescriptionId").getAsString(), o);
            JsonObject reply = Gateway.ack();
            reply.addProperty("message", "处方已上传，药师审核后将通知您");
            return reply;
        });
        s.route("/gateway/getPatientAddresses.action", r -> {
            JsonObject o = Gateway.ack();
            o.add("addresses", Gateway.array(Store.list(st.addresses, r.get("patientAccountNo", ""))));
            return o;
        });
        s.route("/gateway/addPatientAddress.action", r -> {
            String acct = r.get("patientAccountNo", "");
            if (!st.patients.containsKey(acct)) return Gateway.fai("用户不存在");
            if (r.get("address", "").isEmpty() || r.get("contactName", "").isEmpty() || r.get("contactMobile", "").isEmpty()) return Gateway.fai("请填写完整的收货信息");
            List<JsonObject> list = Store.list(st.addresses, acct);
            boolean dflt = "true".equals(r.get("defaultAddress")) || list.isEmpty();
            if (dflt) for (JsonObject a : list) a.addProperty("defaultAddress", false);
            JsonObject a = new JsonObject();
            a.addProperty("addressId", st.next());
            a.addProperty("province", area(st, r.get("provinceId")));
            a.addProperty("city", area(st, r.get("cityId")));
            a.addProperty("county", area(st, r.get("countyId")));
            for (String k : new String[]{"provinceId", "cityId", "countyId", "address", "contactName", "contactMobile"}) a.addProperty(k, r.get(k));
            a.addProperty("defaultAddress", dflt);
            list.add(a);
            JsonObject o = Gateway.ack();
            o.addProperty("addressId", a.get("addressId").getAsString());
            return o;
        });
        s.route("/gateway/delPatientAddresses.action", r -> {
            for (List<JsonObject> list : st.addresses.values()) {
                for (JsonObject a : list) {
                    if (!a.get("addressId").getAsString().equals(r.get("addressId"))) continue;
                    list.remove(a);
                    if (a.get("defaultAddress").getAsBoolean() && !list.isEmpty()) list.get(0).addProperty("defaultAddress", true);
                }
            }
            return Gateway.ack();
        });
    }

    /** The order's price: drugs plus the inquiry, delivery and processing fees. */
    private static void reprice(JsonObject o) {
        BigDecimal price = Money.dec(Gateway.str(o.getAsJsonObject("prescription"), "totalPrice"));
        for (String k : new String[]{"inquiryFee", "deliveryFee", "processingCharges"}) price = price.add(Money.dec(Gateway.str(o, k)));
        o.addProperty("price", Money.plain(price));
    }

    private static String area(Store st, String id) {
        JsonObject areas = st.seed.getAsJsonObject("areas");
        return id != null && areas.has(id) ? areas.get(id).getAsString() : "";
    }
}
