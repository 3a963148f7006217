/*
 * Drives the patient app's prescription flows end to end. Server-side helpers use Phone.post
 * against the stub server to create prescriptions, addresses and payments. A signed-in Phone then
 * taps through the screens, and each test checks both the views and what the server stored. Each
 * test signs in with its own account number, so the orders and addresses it reads back are only
 * its own. A tap that opens a screen or reaches the server is followed by settle with a wait in
 * milliseconds before anything is read.
 */
package com.brirovik.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.brirovik.patient.activity.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.Store;

/**
 * Prescriptions: the list and its tabs, the unpaid and the paid detail, the drug order with its address,
 * decoction and invoice choices and the pay screen it opens, the address list, confirming a prescription
 * and uploading a picture prescription.
 */
@RunWith(AppRunner.class)
public class PrescriptionsTest {

    /**
     * Doctor account number sent as doctorAccountNo with every prescription these tests create.
     */
    private static final String DOCTOR = "13800000001";

    /** The doctor's side prescribes (drug 1 at 0.5/g, drug 2 at 0.3/g): 3 doses of 10 g + 5 g = 19.5 for ZY. */
    private static JsonObject prescribe(String patient, String drugType) throws Exception {
        // Uses processingWay 0. The pill test passes 1 through the overload below.
        return prescribe(patient, drugType, 0);
    }

    private static JsonObject prescribe(String patient, String drugType, int processingWay) throws Exception {
        // Posts the prescription as form data. The Chinese diagnosis, usage and dosage are
        // URL-encoded as UTF-8, qty=3 is the number of doses and items lists drug:grams pairs. The
        // reply carries the orderNo that the payment, update and lapse helpers take.
        return Phone.post("addPrescription", "doctorAccountNo=" + DOCTOR + "&patientAccountNo=" + patient
                + "&diagnosis=" + URLEncoder.encode("风寒感冒", "UTF-8") + "&usage=" + URLEncoder.encode("水煎服", "UTF-8")
                + "&dosage=" + URLEncoder.encode("每日一剂", "UTF-8") + "&drugType=" + drugType + "&qty=3&processingWay=" + processingWay + "&items=1:10,2:5");
    }

    private static String addAddress(String patient, String name) throws Exception {
        // Creates an address marked default, so the drug order fills it in without a visit to the
        // address screen. The returned addressId is what updatePrescriptionOrder takes.
        return Phone.post("addPatientAddress", "patientAccountNo=" + patient + "&provinceId=110000&cityId=110100&countyId=110105&address="
                + URLEncoder.encode("建国路1号", "UTF-8") + "&contactMobile=13711112222&contactName=" + URLEncoder.encode(name, "UTF-8")
                + "&defaultAddress=true").get("addressId").getAsString();
    }

    private static void payOutside(String patient, String orderNo) throws Exception {
        // Pays from outside the app by calling pay and then payNotify, so the order becomes paid
        // without the pay screen being used.
        Phone.post("pay", "orderNo=" + orderNo + "&fromAccountNo=" + patient + "&payWay=alipay");
        Phone.post("payNotify", "orderNo=" + orderNo);
    }

    private static JsonObject order(String patient) throws Exception {
        // Returns only the first prescription order. Callers create exactly one order for their
        // account, so index 0 is that order.
        JsonArray orders = Phone.post("getPatientOrders", "fromAccountNo=" + patient + "&orderType=prescription").getAsJsonArray("orders");
        return orders.get(0).getAsJsonObject();
    }

    @SuppressWarnings("unchecked")
    private static void lapse(String orderNo) throws Exception {
        // Reaches the private orders map of the running stub server's Store by reflection and sets
        // the order's created time to 0. The app then treats the order as expired in the list, in
        // the detail and at buy.
        Field f = Store.class.getDeclaredField("orders");
        f.setAccessible(true);
        ((Map<String, JsonObject>) f.get(StubServer.ensureStarted().store)).get(orderNo).addProperty("created", 0L);
    }

    /** Taps the main screen's tab, then its row. */
    private static Phone open(Phone phone, String tab, String row) throws Exception {
        // Taps by view name, then waits 800 ms for the opened screen to load.
        return phone.run("tap " + tab).run("tap " + row).settle(800);
    }

    private static Phone openList(Phone phone) throws Exception {
        return open(phone, "我的", "priscription_rl");
    }

    private static int rows(Phone phone) {
        // Counts rows through the adapter, so rows scrolled off screen still count.
        return ((ListView) phone.find("listview")).getAdapter().getCount();
    }

    /** The pay screen is handed the order with the amount that the drug order showed, and the server bills that amount. */
    private static void assertPayOpens(Phone phone, String amount) throws Exception {
        // The checks run in order: the screen on top, the order type and the price inside the
        // intent's content JSON, the price the server bills for the intent's orderNo, and finally
        // the pay screen's label after a 500 ms settle.
        assertEquals("MyPayActivity", phone.topName());
        Intent i = phone.top().getIntent();
        assertEquals("prescription", i.getStringExtra("orderType"));
        assertTrue(i.getStringExtra("content"), i.getStringExtra("content").contains("\"price\":\"" + amount + "\""));
        assertEquals(amount, Phone.post("getPaymentDetail", "orderNo=" + i.getStringExtra("orderNo")).get("price").getAsString());
        assertEquals(amount + "元", phone.settle(500).text("price_tv"));
    }

    @Test
    public void listShowsOrdersUnderTheirTabs() throws Exception {
        // Creates one unpaid ZY order and one ZCY order paid outside the app. The first tab shows
        // only the paid one, radio1 only the unpaid one with its pay action, and radio2 none,
        // since nothing has lapsed.
        Phone phone = new Phone().signIn("13923000001", "secret1").settle(500);
        prescribe("13923000001", "ZY");
        payOutside("13923000001", prescribe("13923000001", "ZCY").get("orderNo").getAsString());
        openList(phone);
        assertEquals("PrescribeListActivity", phone.topName());
        assertEquals(1, rows(phone));
        assertTrue(phone.screen(), phone.screen().contains("李明") && phone.screen().contains("已支付"));
        phone.run("tap radio1").settle(500);
        assertEquals(1, rows(phone));
        assertTrue(phone.screen().contains("立即支付"));
        phone.run("tap radio2").settle(500);
        assertEquals(0, rows(phone));
    }

    @Test
    public void detailShowsThePrescriptionAndLeadsToTheDrugOrder() throws Exception {
        Phone phone = new Phone().signIn("13923000002", "secret1").settle(500);
        prescribe("13923000002", "ZY");
        // The first row under radio1 is the unpaid order, and tapping it opens the unpaid detail.
        openList(phone).run("tap radio1").settle(500).run("row listview 0").settle(800);
        assertEquals("PrescriptionDetailActivity", phone.topName());
        String s = phone.screen();
        assertTrue(s, s.contains("当归 | 10克") && s.contains("黄芪 | 5克"));
        assertEquals("3付", phone.text("amount_tv"));
        assertEquals("水煎服", phone.text("usage_tv"));
        assertEquals("风寒感冒", phone.text("diagnosis_tv"));
        assertEquals("10元", phone.text("inquiry_fee_tv"));
        assertTrue(((ImageView) phone.find("buy_btn")).getDrawable() != null); // the doctor's signature
        phone.run("tap submit_btn").settle(800);
        assertEquals("DrugOrderActivity", phone.topName());
        assertEquals("19.5\u5143", phone.text("drug_fee_tv"));
        assertEquals("15\u5143", phone.text("boil_fee_tv"));
        assertEquals("8\u5143", phone.text("delivery_fee_tv"));
        // The fees add up to 19.5 for drugs + 15 for boiling + 8 for delivery + the 10 inquiry fee
        // shown on the detail, which is 52.5.
        assertTrue(phone.text("total_fee_tv").contains("52.5"));
        // no address yet: buying is refused
        phone.run("tap buy_btn").settle(500);
        assertEquals("\u8bf7\u9009\u62e9\u6536\u8d27\u5730\u5740", ShadowToast.getTextOfLatestToast());
        assertEquals("DrugOrderActivity", phone.topName());
    }

    @Test
    public void drugOrderWithTheDefaultAddressOpensPayWithItsTotal() throws Exception {
        Phone phone = new Phone().signIn("13923000003", "secret1").settle(500);
        String orderNo = prescribe("13923000003", "ZY").get("orderNo").getAsString();
        addAddress("13923000003", "王五");
        openList(phone).run("tap radio1").settle(500);
        // The row's own pay button skips the detail and opens the drug order directly, already
        // filled from the default address added above.
        phone.run("row listview 0 pay_btn").settle(200);
        assertEquals("DrugOrderActivity", phone.topName());
        assertTrue(phone.text("mail_address_tv").contains("王五"));
        assertTrue(phone.text("address_info").contains("朝阳区建国路1号"));
        // Choosing to boil it oneself drops the 15 boiling fee, so the total is 52.5 − 15 = 37.5.
        // toggle_btn is what makes the server record needInvoice as Y.
        phone.run("tap boil_self_rl").run("tap toggle_btn");
        assertEquals("0\u5143", phone.text("boil_fee_tv"));
        assertTrue(phone.text("total_fee_tv").contains("37.5"));
        // The server's copy of the order is read only after buying, because the chosen contact and
        // invoice are checked there.
        phone.run("tap buy_btn").settle(1500);
        assertPayOpens(phone, "37.5");
        JsonObject o = order("13923000003");
        assertEquals(orderNo, o.get("orderNo").getAsString());
        assertEquals("Y", o.get("needInvoice").getAsString());
        assertEquals("王五", o.get("contactName").getAsString());
    }

    @Test
    public void selfPickupLeavesOutTheDeliveryFee() throws Exception {
        Phone phone = new Phone().signIn("13923000004", "secret1").settle(500);
        prescribe("13923000004", "XY");
        // The XY prescription shows a boiling fee of 0 before any choice is made.
        openList(phone).run("tap radio1").settle(500).run("row listview 0").settle(800).run("tap submit_btn").settle(800);
        assertEquals("0\u5143", phone.text("boil_fee_tv"));
        // Choosing self pickup on the address screen returns straight to the drug order with
        // delivery at 0. It also stores the pickup text as the order address.
        phone.run("tap address_rl").settle(500).run("tap self_pickup_ll").settle(500);
        assertEquals("DrugOrderActivity", phone.topName());
        assertEquals("0\u5143", phone.text("delivery_fee_tv"));
        assertTrue(phone.text("total_fee_tv").contains("16.5"));
        phone.run("tap buy_btn").settle(1500);
        assertPayOpens(phone, "16.5");
        assertEquals("门诊自取", order("13923000004").get("orderAddress").getAsString());
    }

    @Test
    public void addressesAreAddedChosenAndDeleted() throws Exception {
        Phone phone = new Phone().signIn("13923000005", "secret1").settle(500);
        prescribe("13923000005", "ZY");
        openList(phone).run("tap radio1").settle(500);
        phone.run("row listview 0 pay_btn").settle(200);
        phone.run("tap address_rl").settle(500);
        assertEquals("AddressActivity", phone.topName());
        assertEquals(0, rows(phone));
        // Adds two addresses through the form. Only the second has default_rl tapped, so the
        // server's second address is the default.
        for (String who : new String[] {"李四", "赵六"}) {
            phone.run("tap add_address_ll").settle(500);
            phone.run("type register_et_fullname " + who).run("type mobile_et 13912345678").run("type register_tv_location 长安街1号");
            // Confirming the region picker fills city_tv with the region asserted below, which
            // also shows in the list rows.
            phone.run("tap location_rl").settle(300).run("tap btn_confirm");
            assertEquals("北京市  北京市  东城区", phone.text("city_tv"));
            if (who.equals("赵六")) phone.run("tap default_rl");
            phone.run("tap save_tv").settle(800);
        }
        assertEquals("AddressActivity", phone.topName());
        assertEquals(2, rows(phone));
        assertTrue(Phone.post("getPatientAddresses", "patientAccountNo=13923000005").getAsJsonArray("addresses").get(1)
                .getAsJsonObject().get("defaultAddress").getAsBoolean());
        assertTrue(phone.screen().contains("北京市北京市东城区长安街1号"));
        // Tapping a row here chooses that address and returns to the drug order. Row 0 is the
        // first address added.
        phone.run("row listview 0").settle(1000);
        assertEquals("DrugOrderActivity", phone.topName());
        assertTrue(phone.text("mail_address_tv").contains("李四"));
        phone.run("tap address_rl").settle(500);
        // The row's delete button asks for confirmation, and the address is removed only after 确定.
        // The default address is then the only one left, both on screen and on the server.
        phone.run("row listview 0 rl_adapter_delete").settle(200);
        phone.run("tap 确定").settle(500);
        assertEquals(1, rows(phone));
        JsonArray left = Phone.post("getPatientAddresses", "patientAccountNo=13923000005").getAsJsonArray("addresses");
        assertEquals(1, left.size());
        assertEquals("赵六", left.get(0).getAsJsonObject().get("contactName").getAsString());
    }

    @Test
    public void newAddressChecksItsFields() throws Exception {
        Phone phone = new Phone().signIn("13923000006", "secret1").settle(500);
        prescribe("13923000006", "ZY");
        openList(phone).run("tap radio1").settle(500);
        phone.run("row listview 0 pay_btn").settle(200);
        phone.run("tap address_rl").settle(500).run("tap add_address_ll").settle(500);
        // Each step types into one field, except save_tv, which types nothing, and then taps save.
        // The toast names the first check still failing, so the steps follow the order in which
        // the form checks its fields.
        String[][] steps = {{"save_tv", "收货人姓名不能为空"}, {"register_et_fullname 李四", "收货人手机号不能为空"},
            {"mobile_et 1391234", "请输入11位手机号码"}, {"mobile_et 23912345678", "请输入以“1”开头的11位手机号码"},
            {"mobile_et 13912345678", "请选择所在地区"}};
        for (String[] step : steps) {
            if (!step[0].equals("save_tv")) phone.run("type " + step[0]);
            phone.run("tap save_tv");
            assertEquals(step[1], ShadowToast.getTextOfLatestToast());
        }
        // A region is chosen but no street is typed, so the last check fails and the server still
        // holds no address.
        phone.run("tap location_rl").settle(300).run("tap btn_confirm").run("tap save_tv");
        assertEquals("请输入详细收件地址", ShadowToast.getTextOfLatestToast());
        assertEquals("NewAddressActivity", phone.topName());
        assertEquals(0, Phone.post("getPatientAddresses", "patientAccountNo=13923000006").getAsJsonArray("addresses").size());
    }

    @Test
    public void paidPrescriptionShowsWhatWasPaid() throws Exception {
        Phone phone = new Phone().signIn("13923000007", "secret1").settle(500);
        String orderNo = prescribe("13923000007", "ZY").get("orderNo").getAsString();
        String addressId = addAddress("13923000007", "钱七");
        // Sets the address, jianyao=0, needInvoice=1 and a memo on the order through the server
        // before paying, so the paid detail can be compared with them.
        Phone.post("updatePrescriptionOrder", "orderNo=" + orderNo + "&addressId=" + addressId + "&jianyao=0&needInvoice=1&orderMemo="
                + URLEncoder.encode("尽快发货", "UTF-8"));
        payOutside("13923000007", orderNo);
        openList(phone).run("row listview 0").settle(800);
        assertEquals("PaidPrescriptionDetailActivity", phone.topName());
        assertEquals("￥19.5", phone.text("p_total_tv"));
        assertEquals("￥15", phone.text("p_process_fee_tv"));
        assertEquals("￥8", phone.text("p_delivety_fee_tv"));
        // 19.5 + 15 + 8 + the 10 inquiry fee gives 52.5 with no discount. The amount paid is shown
        // with two decimals.
        assertEquals("总计 ￥52.5,优惠 ￥0", phone.text("p_total_text_tv"));
        assertEquals("实付 ￥52.50", phone.text("p_real_pay_tv"));
        assertEquals("钱七", phone.text("contact_name_tv"));
        assertEquals("北京市北京市朝阳区建国路1号", phone.text("address_tv"));
        assertEquals("是", phone.text("post_invoice_tv"));
        assertEquals("尽快发货", phone.text("c_remarks_tv"));
        phone.run("tap consult_service").settle(500);
        assertEquals("ChatActivity", phone.topName());
    }

    @Test
    public void paidPrescriptionWithoutAnInquiryFeeShowsItsTotal() throws Exception {
        Phone phone = new Phone().signIn("13923000014", "secret1").settle(500);
        // The fee table lives in the stub server's shared seed. The inquiry fee is therefore
        // removed only while this one prescription is made, and finally puts it back even if the
        // call fails, so later tests keep their fee.
        JsonObject fees = StubServer.ensureStarted().store.seed.getAsJsonObject("fees");
        String fee = fees.get("inquiryFee").getAsString();
        String orderNo;
        try {
            fees.remove("inquiryFee");
            orderNo = prescribe("13923000014", "ZY").get("orderNo").getAsString();
        } finally {
            fees.addProperty("inquiryFee", fee);
        }
        payOutside("13923000014", orderNo);
        openList(phone).run("row listview 0").settle(800);
        assertEquals("PaidPrescriptionDetailActivity", phone.topName());
        // Without the 10 inquiry fee, the total falls from 52.5 to 42.5.
        assertEquals("总计 ￥42.5,优惠 ￥0", phone.text("p_total_text_tv"));
        assertEquals("实付 ￥42.50", phone.text("p_real_pay_tv"));
    }

    @Test
    public void expiredPrescriptionCannotBePaid() throws Exception {
        Phone phone = new Phone().signIn("13923000008", "secret1").settle(500);
        lapse(prescribe("13923000008", "ZY").get("orderNo").getAsString());
        // A lapsed order is listed under radio2 and marked as expired. Its detail button shows the
        // expired text, and tapping it leaves the detail open.
        openList(phone).run("tap radio2").settle(500);
        assertTrue(phone.screen().contains("已过期"));
        phone.run("row listview 0").settle(800);
        assertEquals("订单已过期", phone.text("submit_btn"));
        phone.run("tap submit_btn").settle(500);
        assertEquals("PrescriptionDetailActivity", phone.topName());
    }

    @Test
    public void pillsAreProcessedAndALapsedOrderIsRefusedAtBuy() throws Exception {
        Phone phone = new Phone().signIn("13923000012", "secret1").settle(500);
        // processingWay 1 makes the drug order show pill processing and hide the boiling-fee row,
        // yet the total is still 52.5.
        String orderNo = prescribe("13923000012", "ZY", 1).get("orderNo").getAsString();
        addAddress("13923000012", "孙八");
        openList(phone).run("tap radio1").settle(500).run("row listview 0").settle(800).run("tap submit_btn").settle(800);
        assertEquals("\u4e38\u836f", phone.text("need_process_tv"));
        assertEquals(View.GONE, phone.top().findViewById(R.id.boil_pay_rl).getVisibility());
        assertTrue(phone.text("total_fee_tv").contains("52.5"));
        // The order lapses while the drug order is already open, so the refusal comes only when
        // buy is tapped: a toast appears and the screen stays.
        lapse(orderNo);
        phone.run("tap buy_btn").settle(800);
        assertEquals("订单已支付或已过期", ShadowToast.getTextOfLatestToast());
        assertEquals("DrugOrderActivity", phone.topName());
    }

    private static File png() throws Exception {
        // Writes a blank 8x8 RGB PNG to a new temp file, so the album picker can be answered with
        // a real image path.
        File f = File.createTempFile("rxpic", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    @Test
    public void pictureprescriptionIsUploaded() throws Exception {
        Phone phone = new Phone().signIn("13923000010", "secret1").settle(500);
        open(phone, "发现", "upload_prescription_rl");
        assertEquals("PicPrescriptionActivity", phone.topName());
        // add_iv opens the chooser, btn_album picks the album, and reply answers the picker with
        // the temp file's path. The visible delete icon proves the picture was added.
        phone.run("tap add_iv").run("tap btn_album").run("reply " + png().getPath()).settle(500);
        assertEquals("PicPrescriptionActivity", phone.topName());
        assertEquals(View.VISIBLE, phone.find("delete_iv").getVisibility());
        // The second processing option is stored on the server as processingWay 1, as checked
        // below.
        phone.run("tap processingway_rl").run("tap process_way_2");
        assertEquals("丸药", phone.text("processingway_tv"));
        // The memo is typed into a dialog field and confirmed, after which memo_tv shows it.
        phone.run("type amount_et 2").run("tap memo_rl").run("type register_et_validate_code 饭后服").run("tap register_btn_code_submit");
        assertEquals("饭后服", phone.text("memo_tv"));
        phone.run("tap btn_submit").settle(1500);
        assertTrue(phone.screen(), phone.screen().contains("处方已上传"));
        // Confirming the success dialog returns to IndexActivity.
        phone.run("tap 确定").settle(300);
        assertEquals("IndexActivity", phone.topName());
        JsonObject p = order("13923000010").getAsJsonObject("prescription");
        assertEquals(1, p.getAsJsonArray("pics").size());
        assertEquals(1, p.get("processingWay").getAsInt());
        assertEquals(2, p.get("qty").getAsInt());
        assertEquals("饭后服", p.get("memo").getAsString());
    }

    @Test
    public void pictureprescriptionNeedsDosesAndAPicture() throws Exception {
        Phone phone = new Phone().signIn("13923000011", "secret1").settle(500);
        open(phone, "发现", "upload_prescription_rl");
        // Doses are checked before pictures, so with both missing the dose message comes first.
        // Each message is dismissed with 确定 before the next step.
        phone.run("tap btn_submit");
        assertTrue(phone.screen().contains("请输入处方付数"));
        phone.run("tap 确定").run("type amount_et 1").run("tap btn_submit");
        assertTrue(phone.screen().contains("请添加至少一张图片"));
        phone.run("tap 确定");
        // Three pictures reach the limit, and a fourth tap on add_iv only shows the limit message.
        // Nothing was ever sent, so no order exists.
        for (int i = 0; i < 3; i++) phone.run("tap add_iv").run("tap btn_album").run("reply " + png().getPath());
        phone.run("tap add_iv");
        assertTrue(phone.screen().contains("最多只能添加三张图片"));
        assertEquals("PicPrescriptionActivity", phone.topName());
        assertEquals(0, Phone.post("getPatientOrders", "fromAccountNo=13923000011&orderType=prescription").getAsJsonArray("orders").size());
    }

    @Test
    public void pictureprescriptionSentAgainCarriesOnlyItsOwnPictures() throws Exception {
        Phone phone = new Phone().signIn("13923000013", "secret1").settle(500);
        open(phone, "发现", "upload_prescription_rl");
        for (int i = 0; i < 3; i++) phone.run("tap add_iv").run("tap btn_album").run("reply " + png().getPath());
        phone.run("type amount_et 1").run("tap btn_submit").settle(1500);
        assertTrue(phone.screen(), phone.screen().contains("处方已上传"));
        // The dialog closed with back leaves the screen open: one picture less, sent again.
        phone.run("back").run("tap delete_iv").run("tap btn_submit").settle(1500);
        assertTrue(phone.screen(), phone.screen().contains("处方已上传"));
        JsonArray orders = Phone.post("getPatientOrders", "fromAccountNo=13923000013&orderType=prescription").getAsJsonArray("orders");
        assertEquals(2, orders.size());
        // Summing both orders' pictures avoids depending on their list order: 3 from the first
        // send plus 2 from the second make 5. Pictures carried over from the first send would push
        // the sum above 5.
        assertEquals(5, orders.get(0).getAsJsonObject().getAsJsonObject("prescription").getAsJsonArray("pics").size()
                + orders.get(1).getAsJsonObject().getAsJsonObject("prescription").getAsJsonArray("pics").size());
    }
}
