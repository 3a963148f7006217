// Part of the stub server (stand-in for the app's backend): the web pages that the app's web screens
// show (e-mall, sale-coupon pages, order payment, user agreement), the update file, the update package and media files.
package stubserver;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Pages {
    /** The host that the web screens compare links against. */
    private static final String WEB = "https://im.clinic.example";

    static void register(StubServer s) {
        final Store st = s.store;
        s.prefix("/media/", r -> st.media.get(r.path));
        s.prefix("/download/", r -> r.path.equals(URI.create(Gateway.str(st.seed.getAsJsonObject("version"), "url")).getPath())
                ? updatePackage() : st.media.get(r.path));
        s.route("/download/patient/update.xml", r -> {
            JsonObject v = st.seed.getAsJsonObject("version");
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?><info><version>" + esc(Gateway.str(v, "version")) + "</version><url>"
                    + esc(Gateway.str(v, "url")) + "</url><description>" + esc(Gateway.str(v, "description")) + "</description></info>";
        });
        s.route("/emall.action", r -> {
            String acct = r.get("patientAccountNo", "");
            JsonObject me = st.patients.get(acct);
            StringBuilder b = new StringBuilder("<h3>活动</h3><ul>");
            for (JsonObject c : st.find("saleCoupons", "cityId", me != null && me.has("cityId") ? Gateway.str(me, "cityId") : "1673")) {
                b.append("<li><a href=\"").append(WEB).append("/activityIndex.action?activityId=").append(Gateway.str(c, "saleCouponId"))
                        .append("&partner=APP\">").append(esc(Gateway.str(c, "name"))).append("</a> ￥").append(Gateway.str(c, "price")).append("</li>");
            }
            b.append("</ul><h3>待支付订单</h3><ul>");
            for (JsonObject o : st.orders.values()) {
                Money.refresh(o);
                if (!acct.equals(Gateway.str(o, "patientAccountNo")) || !"activity".equals(Gateway.str(o, "orderType")) || !"prepay".equals(Gateway.str(o, "status"))) continue;
                b.append("<li><a href=\"").append(WEB).append("/order/payOrder.action?orderNo=").append(Gateway.str(o, "orderNo")).append("\">")
                        .append(esc(Gateway.str(o, "name"))).append(" ￥").append(Gateway.str(o, "price")).append(" 去支付</a></li>");
            }
            return page("商城", b.append("</ul>").toString());
        });
        s.route("/activityIndex.action", r -> {
            JsonObject c = st.first("saleCoupons", "saleCouponId", r.get("activityId", ""));
            if (c == null) return page("活动", "<p>活动不存在</p>");
            return page(Gateway.str(c, "name"), "<img src=\"" + Gateway.str(c, "bigPic") + "\" width=\"100%\"><h3>" + esc(Gateway.str(c, "title"))
                    + "</h3><p>￥" + Gateway.str(c, "price") + " <s>￥" + Gateway.str(c, "originalPrice") + "</s></p><p>" + esc(Gateway.str(c, "content"))
                    + "</p><p>" + esc(Gateway.str(c, "hospitalName")) + " " + esc(Gateway.str(c, "address")) + "</p><p>" + Gateway.str(c, "startDate") + " 至 "
                    + Gateway.str(c, "endDate") + "</p><p><a href=\"" + WEB + "/addActivityOrder.action?saleCouponId=" + Gateway.str(c, "saleCouponId")
                    + "\">立即购买</a></p>");
        });
        s.route("/article.action", r -> {
            JsonObject a = st.first("articles", "articleId", r.get("articleId", ""));
            if (a != null) return page(Gateway.str(a, "title"), "<h3>" + esc(Gateway.str(a, "title")) + "</h3><p>" + esc(Gateway.str(a, "content")) + "</p>");
            StringBuilder b = new StringBuilder("<h3>健康资讯</h3><ul>");
            for (JsonObject x : st.find("articles", null, null)) {
                b.append("<li><a href=\"/article.action?articleId=").append(Gateway.str(x, "articleId")).append("\">")
                        .append(esc(Gateway.str(x, "title"))).append("</a></li>");
            }
            return page("健康资讯", b.append("</ul>").toString());
        });
        s.route("/addActivityOrder.action", r -> page("下单", "<p>正在下单……</p>"));
        s.route("/order/payOrder.action", r -> {
            JsonObject o = st.orders.get(r.get("orderNo", ""));
            return page("支付", o == null ? "<p>订单不存在</p>" : "<p>" + esc(Gateway.str(o, "name")) + " ￥" + Gateway.str(o, "price") + " "
                    + Gateway.str(o, "statusName") + "</p>");
        });
        s.route("/user-agreement.jsp", r -> page("用户协议", "<h3>用户协议</h3><p>欢迎使用本应用。注册即表示您同意：</p><ol>"
                + "<li>您提供的个人信息真实有效，仅用于预约挂号、问诊和处方服务。</li>"
                + "<li>在线问诊的建议不能代替面诊，急症请立即就医。</li>"
                + "<li>订单在30分钟内未支付将自动取消；已支付的订单可申请取消，款项退回账户余额。</li>"
                + "<li>我们保护您的隐私，不会向第三方出售您的信息。</li></ol>"));
    }

    /** The package at the version's url: a plain placeholder (a zip with one note), not a build of the app. */
    private static byte[] updatePackage() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(b)) {
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write("Placeholder update package served by the stub server.\n".getBytes(StandardCharsets.UTF_8));
        }
        return b.toByteArray();
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>" + body + "</body></html>";
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
