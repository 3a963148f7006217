/*
 * Drives the app's payment screens through Phone and checks each outcome twice: on screen, and by
 * asking the stub server directly with Phone.post. Every case signs in its own account from
 * mobile(n), so balances, coupons and orders on the server never carry over from one case to
 * another. The helpers read a list's rows as '|'-joined text, wait for a view's text, book an
 * appointment, top up a balance and look up order and coupon states on the server. Cases that add
 * to the server's seed data take their additions out again in a finally block.
 */
package com.brirovik.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.brirovik.patient.activity.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.uppay.PayActivity;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;
import stubserver.Store;

/**
 * Paying: an appointment with balance and coupon, a picked coupon, the outside providers (unpaid unless a
 * test says otherwise), recharge, the balance log, withdraw to a new or a saved card, the coupon list,
 * and sale coupons from the discover tab through their order, payment, order list and detail.
 */
@RunWith(AppRunner.class)
public class PayTest {

    /**
     * One password for every account signed in here; the accounts differ only by their number.
     */
    private static final String PWD = "secret1";

    /**
     * Pads n to two digits after a nine-digit prefix, so the number has 11 digits while n stays
     * below 100: mobile(1) gives 13924000001 and mobile(16) gives 13924000016.
     */
    private static String mobile(int n) {
        return "139240000" + (n < 10 ? "0" : "") + n;
    }

    /**
     * untilTop fails the case if the main screen is not on top within 10 s, so every later step
     * starts there.
     */
    private static Phone signIn(String mobile) throws Exception {
        return new Phone().signIn(mobile, PWD).untilTop("IndexActivity");
    }

    /**
     * phone.text throws IllegalArgumentException while no visible view has that id, as before a
     * screen has loaded, so the wait counts that as not yet. After the 10 s of until, the
     * assertion reports the last text or the missing view.
     */
    private static Phone untilText(Phone phone, String id, String text) throws Exception {
        phone.until(() -> {
            try {
                return text.equals(phone.text(id));
            } catch (IllegalArgumentException e) {
                return false;
            }
        });
        assertEquals(text, phone.text(id));
        return phone;
    }

    /**
     * Every adapter row is built anew with getView(i, null, lv), off-screen rows included, and
     * starts with a newline. Each visible TextView inside adds its text and a '|', so a row with
     * texts A and B reads as a newline followed by A|B|. The list is the first visible view named
     * listview, and dialog and pop-up are searched before the activity.
     */
    private static String rows(Phone phone) {
        StringBuilder sb = new StringBuilder();
        ListView lv = (ListView) phone.find("listview");
        for (int i = 0; i < lv.getAdapter().getCount(); i++) rowText(lv.getAdapter().getView(i, null, lv), sb.append('\n'));
        return sb.toString();
    }

    /**
     * An invisible view stops the walk, so texts inside hidden parts of a row never reach the row
     * string.
     */
    private static void rowText(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) rowText(((android.view.ViewGroup) v).getChildAt(i), sb);
        }
    }

    /**
     * Gives the drawable resource id Robolectric recorded for the image. The cases compare it with
     * R.drawable values to tell a checked icon from an unchecked one and a filled heart from an
     * empty one.
     */
    private static int icon(Phone phone, String id) {
        return shadowOf(((ImageView) phone.find(id)).getDrawable()).getCreatedFromResId();
    }

    /** Books tomorrow morning with doctor 13800000001 (20 yuan) as the booking screen does. */
    private static JsonObject book(String acct) throws Exception {
        // The detailId joins the doctor's number, tomorrow's date as yyyyMMdd from the local
        // clock, and am, with underscores. The name is URL-encoded because it goes in the form
        // body. The answer's orderNo and price feed openPay and the status checks.
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + 86400000L));
        return Phone.post("addOrder", "fromAccountNo=" + acct + "&detailId=13800000001_" + day + "_am&fullName="
                + URLEncoder.encode("张三", "UTF-8") + "&firstVisit=0");
    }

    /** The appointment list's unpaid tab, showing the booking's 立即支付. */
    private static Phone unpaidAppointments(Phone phone) throws Exception {
        // radio1 switches the list to its unpaid tab. The wait ends when any row shows the pay
        // button's text, which means the server's list has arrived.
        phone.run("tap 我的").run("tap appoint_rl");
        phone.untilTop("AppointListActivity").run("tap radio1").until(() -> rows(phone).contains("立即支付"));
        return phone;
    }

    /** Opens the pay screen for the booking by its 立即支付 in the appointment list. */
    private static Phone openPay(Phone phone, JsonObject booking) throws Exception {
        // The command taps the pay text inside row 0, so the booking must be the first unpaid row.
        // The pay screen is accepted only when price_tv shows the booking's price plus the yuan
        // sign; for example, price 20 gives 20元.
        unpaidAppointments(phone).run("row listview 0 立即支付");
        return untilText(phone.untilTop("MyPayActivity"), "price_tv", booking.get("price").getAsString() + "元");
    }

    /** The row of the list that shows the text. */
    private static int rowWith(Phone phone, String text) {
        // substring(1) drops the leading newline, so index 0 is the first adapter row, the number
        // the row command takes on a list without headers. When no row matches, the error lists
        // all rows.
        String[] rows = rows(phone).substring(1).split("\n");
        for (int i = 0; i < rows.length; i++) if (rows[i].contains(text)) return i;
        throw new AssertionError("no row with " + text + ": " + rows(phone));
    }

    /** Money on the account, paid in from outside (the provider's notice). */
    private static void topUp(String acct, String price) throws Exception {
        // Follows the app's recharge in order: it makes a recharge order, asks to pay it, then
        // sends the provider's notice. After that, the balance cases expect the amount on the
        // account; for example, a top-up of 15 followed by a 10 yuan payment from balance leaves
        // 5.
        String orderNo = Phone.post("recharge", "fromAccountNo=" + acct + "&price=" + price).get("orderNo").getAsString();
        Phone.post("pay", "orderNo=" + orderNo + "&fromAccountNo=" + acct + "&payWay=alipay");
        Phone.post("payNotify", "orderNo=" + orderNo);
    }

    private static String balance(String acct) throws Exception {
        // The balance comes back as the server's string, so the cases compare against text such as
        // "5".
        return Phone.post("getPatientAccountBalance", "fromAccountNo=" + acct).get("accountBalance").getAsString();
    }

    private static JsonObject order(String acct, String orderNo) throws Exception {
        // Searches the account's whole order list by orderNo, and fails the case when the server
        // has no such order.
        for (com.google.gson.JsonElement e : Phone.post("getPatientOrders", "fromAccountNo=" + acct).getAsJsonArray("orders")) {
            if (orderNo.equals(e.getAsJsonObject().get("orderNo").getAsString())) return e.getAsJsonObject();
        }
        throw new AssertionError("no order " + orderNo);
    }

    private static String status(String acct, String orderNo) throws Exception {
        return order(acct, orderNo).get("status").getAsString();
    }

    private static String couponStatus(String acct, String couponNo) throws Exception {
        // Checks the avail list before history and answers with the name of the list holding the
        // coupon, or null when it is in neither.
        for (String s : new String[]{"avail", "history"}) {
            for (com.google.gson.JsonElement e : Phone.post("getMyCoupons", "fromAccountNo=" + acct + "&couponStatus=" + s).getAsJsonArray("coupons")) {
                if (couponNo.equals(e.getAsJsonObject().get("couponNo").getAsString())) return s;
            }
        }
        return null;
    }

    private static String payingOrder(Phone phone) {
        // Orders the app made itself, a recharge or a sale coupon, have no booking JSON in the
        // case, so their number is read from the pay screen's orderNo extra.
        return phone.top().getIntent().getStringExtra("orderNo");
    }

    /**
     * Worked numbers: the booking costs 20, the best coupon takes 10, and the 15 topped up covers
     * the other 10. So the screen shows 0 to pay and 10 from balance. Afterwards the server has
     * the order paid, the balance at 15 - 10 = 5, and the coupon in history.
     */
    @Test
    public void appointmentPaidWithCouponAndBalanceOpensTheAppointmentList() throws Exception {
        String acct = mobile(1);
        Phone phone = signIn(acct);
        topUp(acct, "15");
        JsonObject booking = book(acct);
        openPay(phone, booking);
        untilText(phone, "pay_amount", "0元");
        assertEquals("优惠券抵扣10元", phone.text("coupon_tv"));
        assertEquals("10元", phone.text("account_tv_fullname"));
        // doctor_detail_btn_chat is the id of the submit button on the pay and recharge screens,
        // which these cases tap to pay.
        phone.run("tap doctor_detail_btn_chat");
        phone.until(() -> phone.screen().contains("支付成功！"));
        phone.run("tap 确定");
        phone.untilTop("AppointListActivity");
        // The list reloads after paying, so the wait holds until the booking's doctor shows in its
        // rows before they are asserted.
        phone.until(() -> rows(phone).contains("李明"));
        assertTrue(rows(phone), rows(phone).contains("李明"));
        String orderNo = booking.get("orderNo").getAsString();
        assertEquals("paid", status(acct, orderNo));
        assertEquals("5", balance(acct));
        assertEquals("history", couponStatus(acct, order(acct, orderNo).get("couponNo").getAsString()));
    }

    /**
     * With no balance, the 20 yuan booking first takes the 10 yuan coupon, with the green check on
     * wx_check_icon. Picking row 1 in the coupon picker swaps in a 5 yuan coupon, leaving 20 - 5 =
     * 15 to pay.
     */
    @Test
    public void pickedCouponReplacesTheBestOne() throws Exception {
        String acct = mobile(2);
        Phone phone = signIn(acct);
        openPay(phone, book(acct));
        untilText(phone, "coupon_tv", "优惠券抵扣10元");
        assertEquals(R.drawable.selected_green, icon(phone, "wx_check_icon"));
        assertEquals(R.drawable.unselected, icon(phone, "zfb_check_icon"));
        phone.run("tap coupon_tv");
        phone.untilTop("CouponPickActivity");
        assertTrue(rows(phone), rows(phone).contains("新用户药费券"));
        phone.run("row listview 1");
        phone.untilTop("MyPayActivity");
        untilText(phone, "coupon_tv", "优惠券抵扣5元");
        assertEquals("15元", phone.text("pay_amount"));
    }

    /**
     * There is no balance, so 20 less the 10 yuan coupon leaves 10 for an outside provider. The
     * providers' library classes answer unpaid unless a case sets otherwise, and all three paths
     * must leave the order at prepay and the coupon available.
     */
    @Test
    public void outsideProvidersAnswerUnpaidAndTheOrderStaysUnpaid() throws Exception {
        String acct = mobile(3);
        Phone phone = signIn(acct);
        JsonObject booking = book(acct);
        String orderNo = booking.get("orderNo").getAsString();
        openPay(phone, booking);
        untilText(phone, "pay_amount", "10元");
        // WeChat (the default): its answer screen says cancelled, and the pay screen stays.
        phone.run("tap doctor_detail_btn_chat");
        phone.untilTop("WXPayEntryActivity");
        assertTrue(phone.screen().contains("支付取消!"));
        phone.run("tap 确定");
        phone.untilTop("MyPayActivity");
        // Alipay: a failure toast.
        phone.run("tap zfb_rl");
        // Tapping zfb_rl moves the green check to zfb_check_icon before paying.
        assertEquals(R.drawable.selected_green, icon(phone, "zfb_check_icon"));
        phone.run("tap doctor_detail_btn_chat");
        phone.untilToast("支付失败");
        // UnionPay: a failure dialog.
        phone.run("tap card_rl").run("tap doctor_detail_btn_chat");
        phone.until(() -> phone.screen().contains("支付失败!"));
        assertTrue(phone.screen().contains("支付结果通知"));
        phone.run("tap 确定");
        assertEquals("MyPayActivity", phone.topName());
        assertEquals("prepay", status(acct, orderNo));
        assertEquals("avail", couponStatus(acct, order(acct, orderNo).get("couponNo").getAsString()));
    }

    @Test
    public void alipayPaidAppointmentOpensTheAppointmentList() throws Exception {
        String acct = mobile(4);
        Phone phone = signIn(acct);
        JsonObject booking = book(acct);
        openPay(phone, booking).run("tap zfb_rl");
        untilText(phone, "pay_amount", "10元");
        // setNextResultStatus sets what the next PayTask call returns, here the success code, and
        // it must be set before the pay button is tapped.
        PayTask.setNextResultStatus("9000");
        phone.run("tap doctor_detail_btn_chat");
        phone.until(() -> phone.screen().contains("支付成功！"));
        // The order's paid status is checked only after this notice, sent here as the provider
        // would send it.
        Phone.post("payNotify", "orderNo=" + booking.get("orderNo").getAsString());
        phone.run("tap 确定");
        phone.untilTop("AppointListActivity");
        assertEquals("paid", status(acct, booking.get("orderNo").getAsString()));
        assertEquals("alipay", order(acct, booking.get("orderNo").getAsString()).get("payWay").getAsString());
    }

    /**
     * A new account has balance 0, a disabled withdraw_ll and an empty log. Recharge refuses an
     * empty amount with a toast; then 50 opens the pay screen without the coupon row.
     */
    @Test
    public void rechargeByWeChatShowsInBalanceAndItsLog() throws Exception {
        String acct = mobile(5);
        Phone phone = signIn(acct);
        phone.run("tap 我的").run("tap mct_balance");
        untilText(phone.untilTop("BalanceActivity"), "balance_tv", "￥ 0");
        assertFalse(phone.find("withdraw_ll").isEnabled());
        phone.run("tap tst_detail");
        phone.untilTop("BalanceDetailActivity");
        phone.until(() -> phone.find("empty_rl").getVisibility() == View.VISIBLE);
        phone.run("back").run("tap recharge_ll").run("tap doctor_detail_btn_chat");
        phone.untilToast("金额不能为空,请重新输入");
        phone.run("type amount_et 50").run("tap doctor_detail_btn_chat");
        untilText(phone.untilTop("MyPayActivity"), "price_tv", "50元");
        assertEquals(View.GONE, phone.top().findViewById(R.id.coupon_rl).getVisibility());
        String orderNo = payingOrder(phone);
        // setNextPayErrCode(0) makes the next pay answer through WXAPIFactory a success, so the
        // answer screen shows the success text.
        WXAPIFactory.setNextPayErrCode(0);
        phone.run("tap doctor_detail_btn_chat");
        phone.untilTop("WXPayEntryActivity");
        assertTrue(phone.screen().contains("支付成功!"));
        Phone.post("payNotify", "orderNo=" + orderNo);
        phone.run("tap 确定");
        // After the answer screen the app returns to the main screen, and balance and log are read
        // afresh: balance 50 and a recharge row with +50.
        phone.untilTop("IndexActivity");
        phone.run("tap mct_balance");
        untilText(phone.untilTop("BalanceActivity"), "balance_tv", "￥ 50");
        phone.run("tap tst_detail");
        phone.until(() -> rows(phone).contains("+50"));
        assertTrue(rows(phone), rows(phone).contains("账户充值|"));
    }

    /**
     * The new-card form checks its fields in a fixed order, with one toast per missing field:
     * city, bank, branch, card number, holder. The city wheel confirmed untouched gives its first
     * province and city. Withdrawing 20 of 50 leaves 30, and the server keeps the branch entered.
     */
    @Test
    public void withdrawToANewCardAfterItsChecks() throws Exception {
        String acct = mobile(6);
        Phone phone = signIn(acct);
        topUp(acct, "50");
        phone.run("tap 我的").run("tap mct_balance");
        untilText(phone.untilTop("BalanceActivity"), "balance_tv", "￥ 50");
        phone.run("tap withdraw_ll");
        // settle(500) gives the new screen at least 500 ms, then 400 ms of quiet, before the first
        // tap.
        phone.untilTop("NewBankActivity").settle(500);
        phone.run("tap btn_submit");
        phone.untilToast("请选择开户行所在省市");
        phone.run("tap bank_city_rl").run("tap btn_confirm");
        assertEquals("湖北省 , 武汉市", phone.text("bank_city_tv"));
        phone.run("tap btn_submit");
        phone.untilToast("请选择开户行");
        phone.run("tap bank_name_rl");
        assertEquals("请选择开户行", phone.text("title_tv"));
        phone.run("row listview 1");
        assertEquals("中国建设银行", phone.text("bank_name_tv"));
        phone.run("tap btn_submit");
        phone.untilToast("请输入开户支行名称");
        phone.run("type subbranch 光谷支行").run("tap btn_submit");
        phone.untilToast("请输入银行卡号");
        phone.run("type account_et 6222020000001234").run("tap btn_submit");
        phone.untilToast("请输入开户人姓名");
        phone.run("type name_et 张三").run("tap btn_submit");
        // The card shows as the bank name with the last four digits of its number, 1234 here.
        untilText(phone.untilTop("WithdrawActivity"), "bankcard_tv", "中国建设银行(1234)");
        phone.run("type price_et 20").run("tap withdraw_btn");
        phone.untilTop("BalanceActivity");
        phone.untilToast("取现成功");
        untilText(phone, "balance_tv", "￥ 30");
        JsonArray cards = Phone.post("getPatientAccountBalance", "fromAccountNo=" + acct).getAsJsonArray("bankAccounts");
        assertEquals("光谷支行", cards.get(0).getAsJsonObject().get("branchName").getAsString());
    }

    /**
     * Two saved cards are added on the server, and the withdraw screen preselects the second. The
     * chooser lists both in order followed by the new-card row, which is row 2. Withdrawing 80
     * against a balance of 50 is refused, while the full 50 to a newly entered card leaves 0.
     */
    @Test
    public void withdrawToAChosenSavedCardIsRefusedBeyondTheBalance() throws Exception {
        String acct = mobile(7);
        Phone phone = signIn(acct);
        for (String bank : new String[]{"中国银行:6222000011112222", "招商银行:6222000011113333"}) {
            Phone.post("addBankAccount", "fromAccountType=patient&fromAccountNo=" + acct + "&provinceName=" + URLEncoder.encode("湖北省", "UTF-8")
                    + "&cityName=" + URLEncoder.encode("武汉市", "UTF-8") + "&branchName=x&bankName=" + URLEncoder.encode(bank.split(":")[0], "UTF-8")
                    + "&bankNo=" + bank.split(":")[1] + "&fullName=x");
        }
        topUp(acct, "50");
        phone.run("tap 我的").run("tap mct_balance");
        untilText(phone.untilTop("BalanceActivity"), "balance_tv", "￥ 50");
        phone.run("tap withdraw_ll");
        untilText(phone.untilTop("WithdrawActivity"), "bankcard_tv", "招商银行(3333)");
        phone.run("tap bankcard_tv");
        phone.untilTop("BankcardChooseActivity");
        assertTrue(rows(phone), rows(phone).endsWith("\n中国银行(2222)|\n招商银行(3333)|\n使用新卡提现|"));
        phone.run("row listview 0");
        untilText(phone.untilTop("WithdrawActivity"), "bankcard_tv", "中国银行(2222)");
        phone.run("type price_et 80").run("tap withdraw_btn");
        phone.untilToast("取现金额超出账户余额");
        phone.run("tap bankcard_tv").run("row listview 2");
        phone.untilTop("NewBankActivity").settle(500);
        phone.run("tap bank_city_rl").run("tap btn_confirm").run("tap bank_name_rl").run("row listview 0");
        phone.run("type subbranch x").run("type account_et 6222000011115678").run("type name_et x").run("tap btn_submit");
        // A card entered on the new-card form is selected at once on return, shown as its bank
        // with the last four digits.
        untilText(phone.untilTop("WithdrawActivity"), "bankcard_tv", "中国工商银行(5678)");
        phone.run("type price_et 50").run("tap withdraw_btn");
        phone.untilTop("BalanceActivity");
        untilText(phone, "balance_tv", "￥ 0");
    }

    /**
     * The saved card has a known number and holder name, so every log line written during the
     * withdrawal can be searched for them.
     */
    @Test
    public void withdrawLogsNeitherTheCardNumberNorItsHolderNorTheAccount() throws Exception {
        String acct = mobile(16);
        Phone phone = signIn(acct);
        Phone.post("addBankAccount", "fromAccountType=patient&fromAccountNo=" + acct + "&provinceName=" + URLEncoder.encode("湖北省", "UTF-8")
                + "&cityName=" + URLEncoder.encode("武汉市", "UTF-8") + "&branchName=x&bankName=" + URLEncoder.encode("中国银行", "UTF-8")
                + "&bankNo=6222000011112222&fullName=" + URLEncoder.encode("王五", "UTF-8"));
        topUp(acct, "10");
        phone.run("tap 我的").run("tap mct_balance");
        untilText(phone.untilTop("BalanceActivity"), "balance_tv", "￥ 10");
        phone.run("tap withdraw_ll");
        untilText(phone.untilTop("WithdrawActivity"), "bankcard_tv", "中国银行(2222)");
        // other screens log the account under the same tag; the withdrawal adds no such line
        long accountLines = ShadowLog.getLogsForTag("fromAccountNo").stream().filter(l -> l.msg.contains(acct)).count();
        phone.run("type price_et 10").run("tap withdraw_btn");
        phone.untilToast("取现成功");
        // Equal counts before and after mean the withdrawal added no fromAccountNo-tagged line
        // containing the account.
        assertEquals(accountLines, ShadowLog.getLogsForTag("fromAccountNo").stream().filter(l -> l.msg.contains(acct)).count());
        for (ShadowLog.LogItem l : ShadowLog.getLogs()) {
            assertFalse(l.tag + ": " + l.msg, l.msg.contains("6222000011112222") || l.msg.contains("王五"));
        }
    }

    /**
     * Pays the booking on the server with the second available coupon and an empty payWay, against
     * the 20 topped up. The avail tab must then show the other coupon and the general-use note,
     * and the history tab (radio1) must show only the coupon just spent.
     */
    @Test
    public void couponsListedByStateWithTheirNotice() throws Exception {
        String acct = mobile(8);
        Phone phone = signIn(acct);
        topUp(acct, "20");
        JsonObject booking = book(acct);
        String drugCoupon = Phone.post("getMyCoupons", "fromAccountNo=" + acct + "&couponStatus=avail").getAsJsonArray("coupons")
                .get(1).getAsJsonObject().get("couponNo").getAsString();
        Phone.post("pay", "orderNo=" + booking.get("orderNo").getAsString() + "&fromAccountNo=" + acct + "&payWay=&couponNo=" + drugCoupon);
        phone.run("tap 我的").run("tap mct_voucher");
        phone.untilTop("CouponsActivity");
        phone.until(() -> rows(phone).contains("新用户挂号券"));
        assertTrue(rows(phone), rows(phone).contains("(全场通用)"));
        assertFalse(rows(phone), rows(phone).contains("新用户药费券"));
        phone.run("tap radio1");
        phone.until(() -> rows(phone).contains("新用户药费券"));
        assertFalse(rows(phone), rows(phone).contains("新用户挂号券"));
        phone.run("tap help_tv");
        phone.untilTop("CouponUseNoticeActivity");
    }

    /**
     * welcome is the live seed array the server gives out at registration, so it is emptied and
     * refilled in place rather than replaced. The copy in was restores it in finally, even when
     * signIn fails, so later accounts get the usual coupons.
     */
    @Test
    public void couponWithoutNameShowsNoOtherCouponsName() throws Exception {
        JsonArray welcome = StubServer.ensureStarted().store.seed.getAsJsonArray("welcomeCoupons");
        JsonArray was = welcome.deepCopy();
        Phone phone;
        try {
            JsonArray given = new JsonArray();
            // A coupon with no name and one already expired (days -1) come before the usual ones,
            // so the expired one lands in the history tab.
            given.add(com.google.gson.JsonParser.parseString("{\"price\":\"5\",\"hospitalName\":\"\",\"days\":30}"));
            given.add(com.google.gson.JsonParser.parseString("{\"name\":\"过期券\",\"price\":\"5\",\"hospitalName\":\"\",\"days\":-1}"));
            given.addAll(was);
            while (welcome.size() > 0) welcome.remove(0);
            welcome.addAll(given);
            phone = signIn(mobile(17));
        } finally {
            while (welcome.size() > 0) welcome.remove(0);
            welcome.addAll(was);
        }
        phone.run("tap 我的").run("tap mct_voucher");
        phone.untilTop("CouponsActivity");
        phone.until(() -> rows(phone).contains("新用户挂号券"));
        phone.run("tap radio1");
        phone.until(() -> rows(phone).contains("过期券"));
        phone.run("tap radio0");
        // Going to history and back makes the list redraw the avail tab after showing a named row,
        // and settle(300) lets the rows be laid out. Row 0 is then the nameless coupon, whose name
        // view must stay empty rather than show a name from before.
        phone.until(() -> rows(phone).contains("新用户挂号券")).settle(300);
        ListView lv = (ListView) phone.find("listview");
        assertEquals("", ((TextView) lv.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }

    /**
     * The buy link carries saleCouponId row + 1, so list row N must be seed coupon N + 1. The wait
     * looks for that link line as screen() prints it for the web page, and the link command then
     * hands the URL to the page's WebViewClient.
     */
    private static Phone orderScreen(Phone phone, int row) throws Exception {
        phone.run("tap 发现").run("tap activity_rl");
        phone.untilTop("SalesCouponListActivity");
        phone.until(() -> rows(phone).contains("公益义诊"));
        phone.run("row listview " + row);
        phone.untilTop("WebViewActivity2");
        String buy = "https://im.clinic.example/addActivityOrder.action?saleCouponId=" + (row + 1);
        phone.until(() -> phone.screen().contains("link " + buy + " \"立即购买\""));
        phone.run("link " + buy);
        return phone.untilTop("SalesCouponOrderActivity");
    }

    /**
     * Each unit costs 39; plus_iv raises the quantity to 2, and the screen shows 78.0 as a
     * decimal. The pay screen then asks 68, ten less, and setNextPayResult makes the card provider
     * answer success.
     */
    @Test
    public void saleCouponOrderedFromDiscoverPaidByUnionPayListsItsOrder() throws Exception {
        String acct = mobile(9);
        Phone phone = signIn(acct);
        orderScreen(phone, 0);
        assertEquals("39元", phone.text("pay_amount"));
        phone.run("tap plus_iv");
        assertEquals("2", phone.text("amount_et"));
        assertEquals("78.0元", phone.text("pay_amount"));
        phone.run("tap buy_btn");
        untilText(phone.untilTop("MyPayActivity"), "pay_amount", "68元");
        String orderNo = payingOrder(phone);
        PayActivity.setNextPayResult("success");
        phone.run("tap card_rl").run("tap doctor_detail_btn_chat");
        phone.until(() -> phone.screen().contains("支付成功！"));
        Phone.post("payNotify", "orderNo=" + orderNo);
        phone.run("tap 确定");
        phone.untilTop("SalesCouponOrderListActivity");
        phone.until(() -> rows(phone).contains("已支付"));
        assertTrue(rows(phone), rows(phone).contains("中医体质辨识|已支付|"));
        phone.run("row listview 0");
        phone.untilTop("SalesCouponOrderDetailActivity");
        assertEquals("2份", phone.text("order_amount"));
        assertEquals("未使用", phone.text("status"));
        assertEquals("paid", status(acct, orderNo));
    }

    /**
     * The order made on the server stays unpaid, and a free coupon bought through the screens
     * leads to the order list, where rowWith finds the unpaid row. Its detail shows the first 16
     * characters of the server's orderDate and opens the pay screen at 39. It also follows the
     * coupon's activity with the heart and cancels the order through a confirm dialog.
     */
    @Test
    public void orderDetailCancelsAnUnpaidOrderAndFollowsItsActivity() throws Exception {
        String acct = mobile(10);
        Phone phone = signIn(acct);
        String orderNo = Phone.post("addActivityOrder", "fromAccountNo=" + acct + "&saleCouponId=1&qty=1").get("orderNo").getAsString();
        // a free sale coupon, paid at once, leads to the order list
        orderScreen(phone, 2).run("tap buy_btn");
        phone.until(() -> phone.screen().contains("支付成功！"));
        phone.run("tap 确定");
        phone.untilTop("SalesCouponOrderListActivity");
        phone.until(() -> rows(phone).contains("待支付"));
        phone.run("row listview " + rowWith(phone, "待支付"));
        phone.untilTop("SalesCouponOrderDetailActivity");
        assertEquals("中医体质辨识", phone.text("title"));
        assertEquals(order(acct, orderNo).get("orderDate").getAsString().substring(0, 16), phone.text("order_date"));
        phone.run("tap submit_btn");
        untilText(phone.untilTop("MyPayActivity"), "price_tv", "39元");
        phone.run("back").run("tap sales_coupon_rl");
        phone.untilTop("SalesCouponDetailActivity");
        phone.run("tap collect_iv");
        phone.until(() -> icon(phone, "collect_iv") == R.drawable.heart_solid);
        assertEquals(R.drawable.heart_solid, icon(phone, "collect_iv"));
        assertEquals("Y", Phone.post("getSaleCoupon", "saleCouponId=1&fromAccountNo=" + acct).get("followed").getAsString());
        phone.run("back").run("tap cancel_tv");
        assertTrue(phone.screen().contains("确定要取消该订单吗?"));
        phone.run("tap btn_true");
        phone.until(() -> phone.screen().contains("订单取消成功！"));
        phone.run("tap btn_confirm");
        phone.untilTop("SalesCouponOrderListActivity");
        phone.until(() -> rows(phone).contains("已取消"));
        assertEquals("cancel", status(acct, orderNo));
    }

    /**
     * Row 2 is free and goes straight to the success dialog without a pay screen. Row 1 needs a
     * delivery address, so buying without one stays on the order screen with a toast.
     */
    @Test
    public void freeSaleCouponIsPaidAtOnceAndDeliveryNeedsAnAddress() throws Exception {
        String acct = mobile(11);
        Phone phone = signIn(acct);
        orderScreen(phone, 2).run("tap buy_btn");
        phone.until(() -> phone.screen().contains("支付成功！"));
        phone.run("tap 确定");
        phone.untilTop("SalesCouponOrderListActivity");
        phone.until(() -> rows(phone).contains("公益义诊|已支付|"));
        phone.run("back");
        orderScreen(phone, 1).run("tap buy_btn");
        phone.untilToast("请选择收货地址");
        assertEquals("SalesCouponOrderActivity", phone.topName());
    }

    /**
     * A copy of the free coupon under id 88 points at two media entries whose bytes are not an
     * image. It is walked through list, page, order, order list, order detail and coupon detail,
     * and no crash report may appear. The copied coupon is removed in finally; the media entries
     * stay.
     */
    @Test
    public void saleCouponPicturesThatAreNoPicturesLeaveListOrderAndDetailRunning() throws Exception {
        Phone phone = signIn(mobile(18));
        // a free sale coupon of its own, so that no earlier test has its pictures in the app's cache
        JsonArray coupons = StubServer.ensureStarted().store.seed.getAsJsonArray("saleCoupons");
        JsonObject coupon = coupons.get(2).getAsJsonObject().deepCopy();
        coupon.addProperty("saleCouponId", "88");
        coupon.addProperty("name", "坏图义诊");
        coupon.addProperty("pic", "/media/activity/coupon88.png");
        coupon.addProperty("bigPic", "/media/activity/coupon88_big.png");
        Map<String, byte[]> media = StubServer.ensureStarted().store.media;
        media.put("/media/activity/coupon88.png", "not a picture".getBytes("UTF-8"));
        media.put("/media/activity/coupon88_big.png", "not a picture".getBytes("UTF-8"));
        coupons.add(coupon);
        try {
            // setAllowInvalidImageData(false) makes Robolectric's bitmap decoding fail on bytes
            // that are not an image.
            ShadowBitmapFactory.setAllowInvalidImageData(false);
            phone.run("tap 发现").run("tap activity_rl");
            phone.untilTop("SalesCouponListActivity");
            phone.until(() -> rows(phone).contains("坏图义诊")).settle(1000);
            phone.run("row listview " + rowWith(phone, "坏图义诊"));
            String buy = "https://im.clinic.example/addActivityOrder.action?saleCouponId=88";
            phone.untilTop("WebViewActivity2").until(() -> phone.screen().contains("link " + buy + " "));
            phone.run("link " + buy);
            phone.untilTop("SalesCouponOrderActivity").run("tap buy_btn");
            phone.until(() -> phone.screen().contains("支付成功！"));
            phone.run("tap 确定");
            phone.untilTop("SalesCouponOrderListActivity");
            phone.until(() -> rows(phone).contains("坏图义诊"));
            phone.run("row listview 0");
            phone.untilTop("SalesCouponOrderDetailActivity").settle(1000).run("tap sales_coupon_rl");
            phone.untilTop("SalesCouponDetailActivity").settle(1500);
        } finally {
            coupons.remove(coupon);
        }
        assertEquals(0, Phone.crashReports());
    }

    /**
     * Backing out of the city picker keeps the first city. Choosing row 1 switches the label to
     * the second city, and the list must reload with only that city's coupons.
     */
    @Test
    public void saleCouponListFollowsTheChosenCity() throws Exception {
        Phone phone = signIn(mobile(13));
        phone.run("tap 发现").run("tap activity_rl");
        phone.untilTop("SalesCouponListActivity");
        phone.until(() -> rows(phone).contains("中医体质辨识"));
        phone.run("tap doctorlist_tv_city");
        phone.untilTop("OpenCityActivity").run("back");
        assertEquals("SalesCouponListActivity", phone.topName());
        assertEquals("武汉", phone.text("doctorlist_tv_city"));
        phone.run("tap doctorlist_tv_city");
        phone.untilTop("OpenCityActivity");
        phone.until(() -> ((ListView) phone.find("open_city_lv")).getAdapter().getCount() > 1);
        phone.run("row open_city_lv 1");
        untilText(phone.untilTop("SalesCouponListActivity"), "doctorlist_tv_city", "北京");
        phone.until(() -> rows(phone).contains("针灸体验"));
        assertFalse(rows(phone), rows(phone).contains("中医体质辨识"));
    }

    /**
     * Eleven top-ups of 1 to 11 yuan give 66 in all. The log's first page holds 10 rows, newest
     * first, so +11 with balance 66 is on it and +1 is not. Selecting row 9, the last, brings the
     * next page and the 11th row: +1 with balance 1.
     */
    @Test
    public void balanceLogLoadsItsNextPageAtTheBottom() throws Exception {
        String acct = mobile(14);
        Phone phone = signIn(acct);
        for (int i = 1; i <= 11; i++) topUp(acct, String.valueOf(i));
        phone.run("tap 我的").run("tap mct_balance").run("tap tst_detail");
        phone.untilTop("BalanceDetailActivity");
        ListView lv = (ListView) phone.find("listview");
        phone.until(() -> lv.getAdapter().getCount() == 10);
        assertTrue(rows(phone), rows(phone).startsWith("\n账户充值|") && rows(phone).contains("|+11|余额：￥66|"));
        lv.setSelection(9);
        phone.until(() -> lv.getAdapter().getCount() == 11);
        assertTrue(rows(phone), rows(phone).endsWith("|+1|余额：￥1|"));
    }

    /**
     * The server's order map is private in Store, so reflection reaches it, and setting created to
     * 0 makes the order look long past its time. This is done after the unpaid list has loaded, so
     * the pay button still shows and only the pay screen finds the order lapsed; its dialog then
     * leads back to the list.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void lapsedOrderIsRefusedOnThePayScreen() throws Exception {
        String acct = mobile(12);
        Phone phone = signIn(acct);
        JsonObject booking = book(acct);
        Field f = Store.class.getDeclaredField("orders");
        f.setAccessible(true);
        unpaidAppointments(phone);
        ((Map<String, JsonObject>) f.get(StubServer.ensureStarted().store)).get(booking.get("orderNo").getAsString()).addProperty("created", 0L);
        phone.run("row listview 0 立即支付");
        phone.untilTop("MyPayActivity");
        phone.until(() -> phone.screen().contains("订单已取消或已过期"));
        phone.run("tap 确定");
        phone.untilTop("AppointListActivity");
    }
}
