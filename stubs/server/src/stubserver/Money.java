// Part of the stub server (stand-in for the app's backend): orders and their payment (balance, coupons,
// outside payments), recharge, balance logs, withdraw, bank cards, coupons, sale coupons and their orders.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Keeps orders, balances, balance logs, coupons and bank cards in the shared Store and answers the
 * money paths from it. newOrder() opens each order as prepay, and refresh() moves it on with time,
 * so the list and payment paths call it first. Paying runs bill(), which caps the coupon at the
 * price and uses as much balance as the rest allows. For example, a price of 100, a coupon of 30
 * and a balance of 50 leave 20 to pay. A zero remainder settles at once; otherwise payNotify
 * settles the order later. Cancelling a paid order refunds the balance and outside money and frees
 * the coupon.
 */
final class Money {
    private static final long PAY_TIME = 30 * 60 * 1000L;

    static void register(StubServer s) {
        final Store st = s.store;
        s.route("/gateway/getPatientOrders.action", r -> {
            String acct = r.get("fromAccountNo", r.get("patientAccountNo", ""));
            String type = r.get("orderType", ""), search = r.get("searchStatus", "");
            List<JsonObject> out = new ArrayList<JsonObject>();
            for (JsonObject o : st.orders.values()) {
                refresh(o);
                if (!acct.equals(Gateway.str(o, "patientAccountNo")) || !(type.isEmpty() || type.equals(Gateway.str(o, "orderType")))) continue;
                String status = Gateway.str(o, "status");
                if (search.isEmpty() || search.equals(status) || ("expired".equals(search) && ("consume".equals(status) || "cancel".equals(status)))) out.add(o);
            }
            out.sort((a, b) -> b.get("orderDate").getAsString().compareTo(a.get("orderDate").getAsString()));
            JsonObject o = Gateway.ack();
            o.add("orders", Gateway.array(out));
            return o;
        });
        s.route("/gateway/cancelOrder.action", r -> {
            JsonObject o = st.orders.get(r.get("orderNo", ""));
            if (o == null || !Gateway.str(o, "patientAccountNo").equals(r.get("fromAccountNo"))) return Gateway.fai("订单不存在");
            synchronized (st) {
                refresh(o);
                String status = Gateway.str(o, "status");
                if (!"prepay".equals(status) && !"paid".equals(status)) return Gateway.fai("该订单当前不能取消");
                if ("paid".equals(status)) {
                    BigDecimal back = dec(Gateway.str(o, "usedAccountBalance")).add(dec(Gateway.str(o, "outsidePaid")));
                    if (back.signum() > 0) addBalance(st, Gateway.str(o, "patientAccountNo"), back, "退款-" + Gateway.str(o, "name"));
                    for (JsonObject c : Store.list(st.coupons, Gateway.str(o, "patientAccountNo"))) {
                        if (c.get("couponNo").getAsString().equals(Gateway.str(o, "couponNo"))) c.addProperty("couponStatus", "avail");
                    }
                }
                setStatus(o, "cancel");
            }
            return Gateway.ack();
        });
        s.route("/gateway/getPaymentDetail.action", r -> {
            JsonObject o = st.orders.get(r.get("orderNo", ""));
            if (o == null) return Gateway.fai("订单不存在");
            JsonObject reply = bill(st, o, r.get("couponNo", ""));
            if (!"prepay".equals(Gateway.str(o, "status"))) return Gateway.fai(notPayable(o));
            return reply;
        });
        s.route("/gateway/pay.action", r -> {
            JsonObject o = st.orders.get(r.get("orderNo", ""));
            if (o == null || !Gateway.str(o, "patientAccountNo").equals(r.get("fromAccountNo"))) return Gateway.fai("订单不存在");
            synchronized (st) {
                JsonObject bill = bill(st, o, r.get("couponNo", ""));
                if (!"prepay".equals(Gateway.str(o, "status"))) return Gateway.fai(notPayable(o));
                o.addProperty("couponNo", Gateway.str(bill, "couponNo"));
                o.addProperty("couponPrice", Gateway.str(bill, "couponPrice"));
                o.addProperty("usedAccountBalance", Gateway.str(bill, "usedAccountBalance"));
                String need = Gateway.str(bill, "needPayPrice"), way = r.get("payWay", "");
                JsonObject reply = Gateway.ack();
                if (need.equals("0")) {
                    settle(st, o, "balance");
                    reply.addProperty("payStatus", "paid");
                    return reply;
                }
                String orderNo = Gateway.str(o, "orderNo"), stamp = String.valueOf(System.currentTimeMillis() / 1000);
                reply.addProperty("payStatus", "prepay");
                reply.addProperty("payWay", way);
                if (way.equals("weixin")) {
                    reply.addProperty("partnerId", "stub-partner");
                    reply.addProperty("prepayId", "wx" + orderNo + stamp);
                    reply.addProperty("nonceStr", Long.toHexString(Double.doubleToLongBits(Math.random())));
                    reply.addProperty("timeStamp", stamp);
                    reply.addProperty("packageValue", "Sign=WXPay");
                    reply.addProperty("sign", sign(orderNo + need + stamp));
                } else if (way.equals("alipay")) {
                    reply.addProperty("payInfo", "partner=\"stub-partner\"&out_trade_no=\"" + orderNo + "\"&subject=\"" + Gateway.str(o, "name")
                            + "\"&total_fee=\"" + need + "\"&sign=\"" + sign(orderNo + need) + "\"");
                } else if (way.equals("bank")) {
                    reply.addProperty("tn", orderNo + stamp);
                } else {
                    return Gateway.fai("请选择支付方式");
                }
                o.addProperty("payWay", way);
                return reply;
            }
        });
        // The payment provider's notice that an outside payment went through (what Alipay, WeChat and
        // UnionPay send a backend); the SDK stand-ins answer unpaid, so only a test's own call sends it.
        s.route("/gateway/payNotify.action", r -> {
            JsonObject o = st.orders.get(r.get("orderNo", ""));
            if (o == null) return Gateway.fai("订单不存在");
            synchronized (st) {
                if (!"prepay".equals(Gateway.str(o, "status"))) return Gateway.fai("订单已支付或已取消");
                settle(st, o, r.get("payWay", Gateway.str(o, "payWay")));
            }
            return Gateway.ack();
        });
        s.route("/gateway/recharge.action", r -> {
            String acct = r.get("fromAccountNo", "");
            if (!st.patients.containsKey(acct)) return Gateway.fai("用户不存在");
            BigDecimal price;
            try {
                price = new BigDecimal(r.get("price", "0").trim());
            } catch (NumberFormatException e) {
                return Gateway.fai("请输入正确的金额");
            }
            if (price.signum() <= 0) return Gateway.fai("请输入正确的金额");
            JsonObject o = newOrder(st, acct, "recharge", "账户充值", plain(price));
            JsonObject reply = Gateway.ack();
            reply.addProperty("orderNo", Gateway.str(o, "orderNo"));
            reply.addProperty("orderType", "recharge");
            return reply;
        });
        s.route("/gateway/getPatientAccountBalance.action", r -> {
            String acct = r.get("fromAccountNo", "");
            if (!st.patients.containsKey(acct)) return Gateway.fai("用户不存在");
            String balance = st.balances.getOrDefault(acct, "0");
            JsonObject o = Gateway.ack();
            o.addProperty("accountBalance", balance);
            o.addProperty("availWithdraw", dec(balance).signum() > 0 ? 1 : 0);
            o.add("bankAccounts", Gateway.array(Store.list(st.bankAccounts, acct)));
            o.addProperty("withdrawTip", "提现将在3个工作日内到账");
            return o;
        });
        s.route("/gateway/getBalanceLogs.action", r -> {
            List<JsonObject> logs = new ArrayList<JsonObject>(Store.list(st.balanceLogs, r.get("fromAccountNo", "")));
            Collections.reverse(logs);
            int size = Math.max(1, Integer.parseInt(r.get("pageSize", "10"))), page = Math.max(1, Integer.parseInt(r.get("pageNumber", "1")));
            JsonObject o = Gateway.ack();
            o.add("balanceLogs", Gateway.array(logs.subList(Math.min(logs.size(), (page - 1) * size), Math.min(logs.size(), page * size))));
            o.addProperty("totalPages", (logs.size() + size - 1) / size);
            return o;
        });
        s.route("/gateway/saveWithdraw.action", r -> {
            String acct = r.get("fromAccountNo", "");
            BigDecimal price;
            try {
                price = new BigDecimal(r.get("price", "0"));
            } catch (NumberFormatException e) {
                return Gateway.fai("请输入正确的金额");
            }
            JsonObject card = null;
            for (JsonObject c : Store.list(st.bankAccounts, acct)) {
                if (c.get("bankAccountId").getAsString().equals(r.get("bankAccountId"))) card = c;
            }
            if (card == null) return Gateway.fai("请选择银行卡");
            synchronized (st) {
                if (price.signum() <= 0 || price.compareTo(dec(st.balances.getOrDefault(acct, "0"))) > 0) return Gateway.fai("取现金额超出账户余额");
                addBalance(st, acct, price.negate(), "提现");
                for (JsonObject c : Store.list(st.bankAccounts, acct)) c.addProperty("latest", c == card ? 1 : 0);
                JsonObject w = card.deepCopy();
                w.addProperty("accountNo", acct);
                w.addProperty("price", plain(price));
                w.addProperty("applyTime", Store.now());
                st.withdraws.add(w);
            }
            return Gateway.ack();
        });
        s.route("/gateway/getAvailBanks.action", r -> {
            JsonObject o = Gateway.ack();
            o.add("banks", st.seed.get("banks"));
            return o;
        });
        s.route("/gateway/addBankAccount.action", r -> {
            String acct = r.get("fromAccountNo", "");
            if (!st.patients.containsKey(acct)) return Gateway.fai("用户不存在");
            if (r.get("bankNo", "").isEmpty() || r.get("fullName", "").isEmpty()) return Gateway.fai("请填写银行卡信息");
            List<JsonObject> cards = Store.list(st.bankAccounts, acct);
            for (JsonObject c : cards) c.addProperty("latest", 0);
            JsonObject c = new JsonObject();
            c.addProperty("bankAccountId", Integer.parseInt(st.next()));
            for (String k : new String[]{"bankName", "bankNo", "branchName", "provinceName", "cityName", "fullName"}) c.addProperty(k, r.get(k));
            c.addProperty("latest", 1);
            c.addProperty("status", 1);
            cards.add(c);
            JsonObject o = Gateway.ack();
            o.addProperty("result", c.get("bankAccountId").getAsString());
            return o;
        });
        s.route("/gateway/getMyCoupons.action", r -> {
            boolean avail = "avail".equals(r.get("couponStatus", "avail"));
            List<JsonObject> out = new ArrayList<JsonObject>();
            for (JsonObject c : coupons(st, r.get("fromAccountNo", ""))) {
                if (avail == "avail".equals(Gateway.str(c, "couponStatus"))) out.add(c);
            }
            JsonObject o = Gateway.ack();
            o.add("coupons", Gateway.array(out));
            return o;
        });
        s.route("/gateway/getSaleCoupons.action", r -> {
            List<JsonObject> out = new ArrayList<JsonObject>();
            for (JsonObject c : st.find("saleCoupons", "cityId", r.get("cityId", ""))) out.add(saleCoupon(st, c, r.get("fromAccountNo", "")));
            JsonObject o = Gateway.ack();
            o.add("saleCoupons", Gateway.array(out));
            return o;
        });
        s.route("/gateway/getSaleCoupon.action", r -> {
            JsonObject c = st.first("saleCoupons", "saleCouponId", r.get("saleCouponId", ""));
            if (c == null) return Gateway.fai("活动不存在");
            JsonObject o = saleCoupon(st, c, r.get("fromAccountNo", ""));
            o.addProperty("errorCode", "ACK");
            return o;
        });
        s.route("/gateway/followSaleCoupon.action", r -> {
            String acct = r.get("fromAccountNo", "");
            if (!st.patients.containsKey(acct)) return Gateway.fai("请先登录");
            if (st.first("saleCoupons", "saleCouponId", r.get("saleCouponId", "")) == null) return Gateway.fai("活动不存在");
            List<String> ids = st.followed.computeIfAbsent(acct, k -> new java.util.concurrent.CopyOnWriteArrayList<String>());
            if (!ids.contains(r.get("saleCouponId"))) ids.add(r.get("saleCouponId"));
            return Gateway.ack();
        });
        s.route("/gateway/addActivityOrder.action", r -> {
            String acct = r.get("fromAccountNo", "");
            JsonObject c = st.first("saleCoupons", "saleCouponId", r.get("saleCouponId", ""));
            if (!st.patients.containsKey(acct) || c == null) return Gateway.fai("活动不存在");
            int qty;
            try {
                qty = Integer.parseInt(r.get("qty", "1"));
            } catch (NumberFormatException e) {
                qty = 0;
            }
            if (qty < 1) return Gateway.fai("请选择购买数量");
            JsonObject address = null;
            for (JsonObject a : Store.list(st.addresses, acct)) {
                if (a.get("addressId").getAsString().equals(r.get("addressId"))) address = a;
            }
            if ("1".equals(Gateway.str(c, "delivery")) && address == null) return Gateway.fai("请选择收货地址");
            JsonObject o = newOrder(st, acct, "activity", Gateway.str(c, "name"), plain(dec(Gateway.str(c, "price")).multiply(new BigDecimal(qty))));
            for (String k : new String[]{"saleCouponId", "pic", "address", "hospitalName", "startHour", "endHour", "startMin", "endMin"}) o.add(k, c.get(k));
            o.addProperty("startTime", Gateway.str(c, "startDate"));
            o.addProperty("endTime", Gateway.str(c, "endDate"));
            o.addProperty("qty", String.valueOf(qty));
            JsonObject me = st.patients.get(acct);
            o.addProperty("fullName", Gateway.str(me, "fullName"));
            o.addProperty("mobile", acct);
            o.addProperty("contactName", address == null ? Gateway.str(me, "fullName") : Gateway.str(address, "contactName"));
            o.addProperty("contactMobile", address == null ? acct : Gateway.str(address, "contactMobile"));
            o.addProperty("orderAddress", address == null ? "" : Gateway.str(address, "province") + Gateway.str(address, "city")
                    + Gateway.str(address, "county") + Gateway.str(address, "address"));
            o.addProperty("expressNo", "");
            o.addProperty("expressCompany", "");
            JsonArray items = new JsonArray();
            for (int i = 0; i < qty; i++) {
                JsonObject item = new JsonObject();
                item.addProperty("itemNo", Gateway.str(o, "orderNo") + (i + 1));
                items.add(item);
            }
            o.add("orderItems", items);
            setStatus(o, "prepay");
            JsonObject reply = Gateway.ack();
            reply.addProperty("orderNo", Gateway.str(o, "orderNo"));
            return reply;
        });
        s.route("/gateway/getActivityOrders.action", r -> {
            String acct = r.get("patientAccountNo", r.get("fromAccountNo", ""));
            List<JsonObject> out = new ArrayList<JsonObject>();
            for (JsonObject o : st.orders.values()) {
                refresh(o);
                if (acct.equals(Gateway.str(o, "patientAccountNo")) && "activity".equals(Gateway.str(o, "orderType"))) out.add(o);
            }
            out.sort((a, b) -> b.get("orderDate").getAsString().compareTo(a.get("orderDate").getAsString()));
            JsonObject o = Gateway.ack();
            o.add("orders", Gateway.array(out));
            return o;
        });
    }

    /** A new unpaid order of the patient. */
    static JsonObject newOrder(Store st, String acct, String type, String name, String price) {
        JsonObject o = new JsonObject();
        o.addProperty("orderNo", Store.now("yyyyMMdd") + st.next());
        o.addProperty("orderType", type);
        o.addProperty("name", name);
        o.addProperty("price", price);
        o.addProperty("patientAccountNo", acct);
        o.addProperty("orderDate", Store.now());
        o.addProperty("created", System.currentTimeMillis());
        setStatus(o, "prepay");
        st.orders.put(o.get("orderNo").getAsString(), o);
        return o;
    }

    static void setStatus(JsonObject o, String status) {
        String type = Gateway.str(o, "orderType");
        String name = status.equals("prepay") ? "待支付" : status.equals("paid") ? ("guahao".equals(type) ? "待就诊" : "已支付")
                : status.equals("consume") ? ("guahao".equals(type) ? "已就诊" : "已完成") : status.equals("unpay") ? "已过期"
                : status.equals("audit") ? "待审核" : "已取消";
        o.addProperty("status", status);
        o.addProperty("statusName", name);
        if (o.has("orderItems")) {
            for (JsonElement e : o.getAsJsonArray("orderItems")) {
                e.getAsJsonObject().addProperty("itemStatusName", status.equals("paid") ? "未使用" : name);
            }
        }
    }

    /** Time moves orders on: unpaid ones lapse (prescriptions after 3 days, others after 30 minutes), paid appointments are consumed after their day. */
    static void refresh(JsonObject o) {
        String status = Gateway.str(o, "status");
        boolean prescription = "prescription".equals(Gateway.str(o, "orderType"));
        if ("prepay".equals(status) && System.currentTimeMillis() > o.get("created").getAsLong() + payTime(o)) setStatus(o, prescription ? "unpay" : "cancel");
        if ("paid".equals(status) && "guahao".equals(Gateway.str(o, "orderType")) && Gateway.str(o, "workTime").compareTo(Store.now("yyyy-MM-dd")) < 0) setStatus(o, "consume");
    }

    private static String notPayable(JsonObject o) {
        String status = Gateway.str(o, "status");
        return "paid".equals(status) || "consume".equals(status) ? "订单已支付" : "audit".equals(status) ? "处方审核中" : "订单已取消或已过期";
    }

    private static long payTime(JsonObject o) {
        return "prescription".equals(Gateway.str(o, "orderType")) ? 72 * 3600 * 1000L : PAY_TIME;
    }

    /** What the order costs now: the coupon given (else a list to pick from), the balance used and what is left to pay. */
    private static JsonObject bill(Store st, JsonObject o, String couponNo) {
        refresh(o);
        String acct = Gateway.str(o, "patientAccountNo");
        boolean recharge = "recharge".equals(Gateway.str(o, "orderType"));
        BigDecimal price = dec(Gateway.str(o, "price")), couponPrice = BigDecimal.ZERO;
        List<JsonObject> avail = new ArrayList<JsonObject>();
        JsonObject used = null;
        if (!recharge && price.signum() > 0) {
            for (JsonObject c : coupons(st, acct)) {
                if (!"avail".equals(Gateway.str(c, "couponStatus"))) continue;
                avail.add(c);
                if (c.get("couponNo").getAsString().equals(couponNo)) used = c;
            }
        }
        if (used != null) couponPrice = dec(Gateway.str(used, "price")).min(price);
        BigDecimal balance = recharge ? BigDecimal.ZERO : dec(st.balances.getOrDefault(acct, "0")).max(BigDecimal.ZERO).min(price.subtract(couponPrice));
        JsonObject reply = Gateway.ack();
        reply.addProperty("orderNo", Gateway.str(o, "orderNo"));
        reply.addProperty("orderType", Gateway.str(o, "orderType"));
        reply.addProperty("name", Gateway.str(o, "name"));
        reply.addProperty("price", plain(price));
        reply.addProperty("expired", Math.max(0, o.get("created").getAsLong() + payTime(o) - System.currentTimeMillis()));
        reply.addProperty("couponNo", used == null ? "" : couponNo);
        reply.addProperty("couponPrice", plain(couponPrice));
        if (used == null) reply.add("coupons", Gateway.array(avail));
        reply.addProperty("usedAccountBalance", plain(balance));
        reply.addProperty("needPayPrice", plain(price.subtract(couponPrice).subtract(balance)));
        return reply;
    }

    /** The order is paid: balance and coupon are taken, the rest came from outside (way). */
    private static void settle(Store st, JsonObject o, String way) {
        String acct = Gateway.str(o, "patientAccountNo");
        BigDecimal price = dec(Gateway.str(o, "price")), coupon = dec(Gateway.str(o, "couponPrice")), balance = dec(Gateway.str(o, "usedAccountBalance"));
        if (balance.signum() > 0) addBalance(st, acct, balance.negate(), "支付-" + Gateway.str(o, "name"));
        for (JsonObject c : Store.list(st.coupons, acct)) {
            if (c.get("couponNo").getAsString().equals(Gateway.str(o, "couponNo"))) c.addProperty("couponStatus", "history");
        }
        BigDecimal outside = price.subtract(coupon).subtract(balance);
        o.addProperty("outsidePaid", plain(outside));
        o.addProperty("realPaidPrice", plain(price.subtract(coupon)));
        o.addProperty("payWay", way);
        o.addProperty("payTime", Store.now());
        if ("recharge".equals(Gateway.str(o, "orderType"))) {
            addBalance(st, acct, price, "账户充值");
            setStatus(o, "consume");
        } else {
            setStatus(o, "paid");
        }
    }

    static void addBalance(Store st, String acct, BigDecimal amount, String name) {
        BigDecimal now = dec(st.balances.getOrDefault(acct, "0")).add(amount);
        st.balances.put(acct, plain(now));
        JsonObject log = new JsonObject();
        log.addProperty("name", name);
        log.addProperty("optDate", Store.now());
        log.addProperty("optType", amount.signum() < 0 ? "minus" : "add");
        log.addProperty("price", plain(amount.abs()));
        log.addProperty("accountBalance", plain(now));
        Store.list(st.balanceLogs, acct).add(log);
    }

    /** Gives the patient a coupon made from the seed's template (name, price, hospitalName, days valid). */
    static void giveCoupon(Store st, String acct, JsonObject template) {
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, template.get("days").getAsInt());
        JsonObject c = new JsonObject();
        c.addProperty("couponNo", "C" + st.next());
        c.addProperty("name", Gateway.str(template, "name"));
        c.addProperty("price", Gateway.str(template, "price"));
        c.addProperty("hospitalName", Gateway.str(template, "hospitalName"));
        c.addProperty("endDate", new java.text.SimpleDateFormat("yyyy-MM-dd").format(end.getTime()));
        c.addProperty("couponStatus", "avail");
        Store.list(st.coupons, acct).add(c);
    }

    /** The patient's coupons, those past their end date moved to history. */
    private static List<JsonObject> coupons(Store st, String acct) {
        List<JsonObject> list = Store.list(st.coupons, acct);
        for (JsonObject c : list) {
            if (Gateway.str(c, "endDate").compareTo(Store.now("yyyy-MM-dd")) < 0) c.addProperty("couponStatus", "history");
        }
        return list;
    }

    private static JsonObject saleCoupon(Store st, JsonObject c, String acct) {
        JsonObject o = c.deepCopy();
        int followers = 0;
        for (List<String> ids : st.followed.values()) if (ids.contains(Gateway.str(c, "saleCouponId"))) followers++;
        List<String> mine = st.followed.get(acct);
        o.addProperty("followed", mine != null && mine.contains(Gateway.str(c, "saleCouponId")) ? "Y" : "N");
        o.addProperty("followQty", String.valueOf(Integer.parseInt(Gateway.str(c, "followQty")) + followers));
        int sold = 0;
        for (JsonObject x : st.orders.values()) {
            if (Gateway.str(c, "saleCouponId").equals(Gateway.str(x, "saleCouponId")) && "paid".equals(Gateway.str(x, "status"))) sold += Integer.parseInt(Gateway.str(x, "qty"));
        }
        o.addProperty("saleQty", String.valueOf(Integer.parseInt(Gateway.str(c, "saleQty")) + sold));
        return o;
    }

    static BigDecimal dec(String s) {
        return s == null || s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    static String plain(BigDecimal d) {
        return d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
    }

    private static String sign(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
