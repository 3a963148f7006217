/*
 * Robolectric tests that drive the app's doctor, booking, appointment and patient screens through
 * Phone command strings such as "tap", "row" and "type", then check the results against the
 * StubServer by posting to it directly. The helpers build on each other: signIn leads to
 * doctorTab, doctorTab leads to bookingForm, and fillPatient completes the form that a booking
 * opens. Each test signs in with a mobile number of its own, so its orders and patients on the
 * shared stub server stay apart from other tests. Tests that edit the server's seed doctors
 * restore them in a finally block, because every later test reads the same seed objects.
 */
package com.brirovik.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brirovik.patient.activity.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The doctor tab: doctors of a city by department and name, a doctor's page, booking a visit, the appointments and the people booked for. */
@RunWith(AppRunner.class)
public class DoctorsTest {

    /** Signs in and opens the doctor tab, choosing 武汉 in the city picker that a first visit opens. */
    private static Phone doctorTab(String mobile) throws Exception {
        // The tab is tapped only after signIn has waited for the main screen; the assertion fails
        // fast if the city picker did not open, instead of letting the row tap land on another
        // list.
        Phone phone = signIn(mobile);
        phone.run("tap 医生");
        assertEquals("OpenCityActivity", phone.topName());
        // Row 0 of open_city_lv is the city taken, and the settle lets the doctor list fill before
        // callers read the screen.
        return phone.run("row open_city_lv 0").settle(500);
    }

    /** Signs in; the main screen may come after the chat history loads. */
    private static Phone signIn(String mobile) throws Exception {
        Phone phone = new Phone().signIn(mobile, "secret1");
        // Polls at most 20 times at 100 each; after that the phone is returned anyway, and a
        // caller's later topName or screen assertion shows the failure.
        for (int i = 0; i < 20 && !phone.topName().equals("IndexActivity"); i++) phone.settle(100);
        return phone;
    }

    /** From the tab to the booking form of a doctor's row and work time n (list row n + 1, under the hospital's row). */
    private static Phone bookingForm(String mobile, int doctorRow, int n) throws Exception {
        // doctorRow indexes doctor_list on the tab, and the detail page's appoint button leads to
        // the list of work times.
        Phone phone = doctorTab(mobile).run("row doctor_list " + doctorRow).run("tap doctor_detail_btn_appoint").settle(500);
        assertEquals("DoctorAppointActivity", phone.topName());
        // The extra row is the hospital's, so work time n sits at list row n + 1 (for example, n =
        // 1 taps row 2); the last word names the view tapped inside that row.
        phone.run("row listview " + (n + 1) + " register_btn").settle(200);
        assertEquals("AppointActivity", phone.topName());
        return phone;
    }

    /** Fills the patient form that the booking opens: sex and birthday from their pickers. */
    private static void fillPatient(Phone phone) throws Exception {
        assertEquals("NewOutpatientActivity", phone.topName());
        // Only sex (row 0 of its list) and the birthday picker's preset date are chosen here;
        // callers that need another name or phone number type them before calling.
        phone.run("tap register_sp_sex").run("row listview 0").run("tap register_tv_birthday").run("tap btn_confirm");
        // Saving returns to whichever screen opened the form; callers assert which one that is.
        phone.run("tap save_tv").settle(800);
    }

    /**
     * Asks the server itself rather than the app, with the order type fixed to guahao; the tests
     * use the statuses "prepay" and "expired".
     */
    private static JsonArray orders(String mobile, String status) throws Exception {
        return Phone.post("getPatientOrders", "fromAccountNo=" + mobile + "&orderType=guahao&searchStatus=" + status).getAsJsonArray("orders");
    }

    /** Work time n of a doctor, as the server lists it. */
    private static JsonObject slot(String doctor, int n) throws Exception {
        // Only the first hospital is read, and its worktimes are in the same order as the booking
        // list rows below the hospital row; bookAVisitThenPay checks this by comparing the shown
        // time with slot 1.
        JsonObject h = Phone.post("getDoctorWorkTime", "doctorAccountNo=" + doctor).getAsJsonArray("hospitals").get(0).getAsJsonObject();
        return h.getAsJsonArray("worktimes").get(n).getAsJsonObject();
    }

    @Test
    public void cityDoctorsByDepartment() throws Exception {
        Phone phone = doctorTab("13921000001");
        String s = phone.screen();
        // The unfiltered list for the chosen city holds all three seed doctors plus a department
        // label with its separator.
        assertTrue(s, s.contains("李明") && s.contains("王芳") && s.contains("张伟") && s.contains("中医内科 |"));
        // Row 2 of the department picker is expected to be 针灸推拿; the list must then drop the
        // doctors of other departments.
        phone.run("tap doctorlist_ll_select_department").run("row ll_doctorListFragment_citys 2").settle(800);
        assertEquals("针灸推拿", phone.text("doctorlist_tv_select_department"));
        s = phone.screen();
        assertTrue(s, s.contains("王芳") && !s.contains("李明") && !s.contains("张伟"));
        // 王芳 takes no bookings: her page offers chat, not an appointment
        phone.run("row doctor_list 1");
        assertEquals("王芳", phone.text("doctor_detail_tv_fullname"));
        // A disabled appoint button with an enabled chat button is how the page shows a doctor who
        // takes no bookings.
        assertFalse(phone.find("doctor_detail_btn_appoint").isEnabled());
        assertTrue(phone.find("doctor_detail_btn_chat").isEnabled());
    }

    @Test
    public void doctorChangedOnTheServerKeepsTheChosenDepartment() throws Exception {
        JsonObject wang = null;
        // Looks the doctor up in the stub server's live seed, so edits to this object change what
        // the server answers; if the account is absent, wang stays null and the deepCopy throws.
        for (JsonElement e : StubServer.ensureStarted().store.seed.getAsJsonArray("doctors")) {
            if ("13800000002".equals(e.getAsJsonObject().get("accountNo").getAsString())) wang = e.getAsJsonObject();
        }
        // A deep copy keeps every original property, so the finally block can put them back even
        // though the test edits the object in place.
        JsonObject was = wang.deepCopy();
        try {
            // 王芳's picture name has no extension
            wang.addProperty("pic", "/media/account/13800000002");
            Phone phone = doctorTab("13921000010");
            String s = phone.screen();
            assertTrue(s, s.contains("王芳") && s.contains("张伟"));
            // her title is dropped on the server after the list was stored
            wang.addProperty("professional", "");
            phone.run("tap doctorlist_ll_select_department").run("row ll_doctorListFragment_citys 2");
            // Waits until the list stored in the "data" preferences carries the emptied
            // professional field, which proves the new fetch finished, before the screen is
            // checked.
            phone.until(() -> Phone.app().getSharedPreferences("data", Context.MODE_PRIVATE).getString("doctorlist1673", "").contains("\"professional\":\"\"")).settle(800);
            assertEquals("针灸推拿", phone.text("doctorlist_tv_select_department"));
            s = phone.screen();
            assertTrue(s, s.contains("王芳") && !s.contains("李明") && !s.contains("张伟"));
            ListView list = (ListView) phone.find("doctor_list");
            // Only rows on screen are children of the ListView; the doctor name sits in the
            // opencity_tv_cityname view, and the matching row must show an empty
            // doctorlist_tv_dep.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                TextView name = (TextView) row.findViewById(R.id.opencity_tv_cityname);
                if (name != null && name.getText().toString().startsWith("王芳")) {
                    assertEquals("", ((TextView) row.findViewById(R.id.doctorlist_tv_dep)).getText().toString());
                }
            }
        } finally {
            // Adding each saved key replaces the edited values of pic and professional, so later
            // tests see the seed doctor as it was.
            for (String k : was.keySet()) wang.add(k, was.get(k));
        }
    }

    @Test
    public void otherCityAndSearchByName() throws Exception {
        Phone phone = doctorTab("13921000002");
        // Row 1 of the city picker is expected to be 北京, whose list holds a different doctor and
        // not the 武汉 ones.
        phone.run("tap doctorlist_ll_select_where").run("row ll_doctorListFragment_citys 1").settle(800);
        assertEquals("北京", phone.text("doctorlist_tv_city"));
        String s = phone.screen();
        assertTrue(s, s.contains("陈静") && !s.contains("李明"));
        phone.run("tap doctorlist_ll_select_name").run("type doctorlist_et_select_name 赵");
        // A name that matches no doctor in the city shows the no-result text, not an empty list.
        assertEquals("没有找到相关医生", phone.text("tv_doctorlistfragment_noresult"));
        // Row 0 of the name results opens that doctor's page directly, which then shows hospital
        // and department together.
        phone.run("type doctorlist_et_select_name 陈").run("row ll_doctorListFragment_name 0");
        assertEquals("DoctorDetailActivity", phone.topName());
        assertEquals("北京中医药大学国医堂 中医妇科", phone.text("doctor_detail_tv_dep"));
    }

    @Test
    public void doctorPageFromTheChat() throws Exception {
        // Doctor row 1 here is one whose page opens a chat, and the chat's doctor picture links
        // back to the detail page.
        Phone phone = doctorTab("13921000003").run("row doctor_list 1").run("tap doctor_detail_btn_chat").settle(800);
        assertEquals("ChatActivity", phone.topName());
        phone.run("tap chat_iv_doctor_pic").settle(800);
        assertEquals("DoctorDetailActivity", phone.topName());
        assertEquals("李明", phone.text("doctor_detail_tv_fullname"));
        assertEquals("周一上午、周三下午", phone.text("doctor_detail_tv_worktime"));
    }

    @Test
    public void bookAVisitThenPay() throws Exception {
        Phone phone = bookingForm("13921000004", 1, 1);
        JsonObject w = slot("13800000001", 1);
        // The booking shows workTime, weekdayName and ampmName joined by single spaces, taken from
        // the same server slot.
        assertEquals(w.get("workTime").getAsString() + " " + w.get("weekdayName").getAsString() + " " + w.get("ampmName").getAsString(), phone.text("time"));
        // A new booking counts as a first visit and shows ￥30; choosing 复诊 in the times dialog
        // switches the price to ￥20.
        assertEquals("￥30元", phone.text("price"));
        phone.run("tap notice_rl");
        assertEquals("AppointNoticeActivity", phone.topName());
        phone.run("back").run("tap outpatient_rl");
        fillPatient(phone);
        assertEquals("张三", phone.text("account_tv_fullname"));
        phone.run("tap times_rl").run("tap bottom_btn");
        assertEquals("复诊", phone.text("times_tv"));
        assertEquals("￥20元", phone.text("price"));
        phone.run("tap submit_btn").settle(800);
        assertEquals("MyPayActivity", phone.topName());
        // Index 0 is read because this account's only prepay order is the one just submitted;
        // firstVisit "0" and price "20" confirm that the 复诊 choice reached the server.
        JsonObject o = orders("13921000004", "prepay").get(0).getAsJsonObject();
        assertEquals("李明", o.get("doctorName").getAsString());
        assertEquals("张三", o.get("fullName").getAsString());
        assertEquals("0", o.get("firstVisit").getAsString());
        assertEquals("20", o.get("price").getAsString());
    }

    @Test
    public void slotWithoutCooperationBooksNoOtherSlot() throws Exception {
        JsonObject li = null;
        for (JsonElement e : StubServer.ensureStarted().store.seed.getAsJsonArray("doctors")) {
            if ("13800000001".equals(e.getAsJsonObject().get("accountNo").getAsString())) li = e.getAsJsonObject();
        }
        // Only the schedule array is copied, because it is the only part of the doctor this test
        // replaces.
        JsonArray was = li.getAsJsonArray("schedule").deepCopy();
        try {
            // a consultation every morning, and Sunday afternoons with no cooperation type
            JsonArray schedule = new JsonArray();
            // Weekdays 0 to 6 get a morning slot marked as a consultation; a single weekday 0
            // afternoon slot is added with no cooperate key.
            for (int d = 0; d < 7; d++) {
                schedule.add(JsonParser.parseString("{\"weekday\":" + d + ",\"ampm\":\"am\",\"qty\":10,\"price\":\"20\",\"firstVisitPrice\":\"30\",\"cooperate\":\"consult\"}"));
            }
            schedule.add(JsonParser.parseString("{\"weekday\":0,\"ampm\":\"pm\",\"qty\":10,\"price\":\"20\",\"firstVisitPrice\":\"30\"}"));
            li.add("schedule", schedule);
            JsonArray slots = Phone.post("getDoctorWorkTime", "doctorAccountNo=13800000001").getAsJsonArray("hospitals").get(0).getAsJsonObject().getAsJsonArray("worktimes");
            int n = 0;
            // n ends as the index of the last slot with no cooperate value or a null one; for
            // example, if the afternoon slot is listed at index 1, n = 1 and list row 2 is the one
            // tapped.
            for (int i = 0; i < slots.size(); i++) if (!slots.get(i).getAsJsonObject().has("cooperate") || slots.get(i).getAsJsonObject().get("cooperate").isJsonNull()) n = i;
            Phone phone = doctorTab("13921000011").run("row doctor_list 1").run("tap doctor_detail_btn_appoint").settle(500);
            assertEquals("DoctorAppointActivity", phone.topName());
            // scrolled down the list, then to the Sunday afternoon
            phone.run("row listview 3 number").run("row listview " + (n + 1) + " register_btn").settle(200);
            // Staying on the appointment list means the tap opened no booking form for some other
            // slot.
            assertEquals("DoctorAppointActivity", phone.topName());
            // and its row shows the layout's look, not the consultation's that it was drawn for before
            ListView list = (ListView) phone.find("listview");
            // Child views cover only the visible rows, so list position n + 1 is shifted by the
            // first visible position to find its view.
            View row = list.getChildAt(n + 1 - list.getFirstVisiblePosition());
            assertEquals("挂号", ((Button) row.findViewById(R.id.register_btn)).getText().toString());
            // The time text must be back to the layout's black, proving that the recycled row
            // dropped the consultation slot's colour.
            assertEquals(Phone.app().getResources().getColor(R.color.black), ((TextView) row.findViewById(R.id.time_tv)).getCurrentTextColor());
        } finally {
            // Puts the saved schedule back for tests that book this doctor's slots.
            li.add("schedule", was);
        }
    }

    @Test
    public void bookingNeedsAPatientAndAFreeSlot() throws Exception {
        Phone phone = bookingForm("13921000005", 2, 0);
        // Submitting with no patient chosen must stop on the form and show the empty-patient
        // toast.
        phone.run("tap submit_btn");
        assertEquals("就诊人不能为空", ShadowToast.getTextOfLatestToast());
        phone.run("tap outpatient_rl");
        fillPatient(phone);
        // meanwhile others take every number of that slot
        String form = "fromAccountNo=13921000005&fullName=x&firstVisit=1&detailId=" + slot("13800000003", 0).get("detailId").getAsString();
        // Keeps booking until the server answers with an errorCode other than ACK, which is taken
        // to mean the slot is full; the loop is capped at 20 posts.
        for (int i = 0; i < 20 && "ACK".equals(Phone.post("addOrder", form).get("errorCode").getAsString()); i++) {
            // booked
        }
        phone.run("tap submit_btn").settle(800);
        // A full slot keeps the user on the form with the toast, rather than moving on to payment.
        assertEquals("AppointActivity", phone.topName());
        assertEquals("该时段已约满", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nextBookingOffersTheSavedPatients() throws Exception {
        Phone phone = bookingForm("13921000009", 1, 1);
        phone.run("tap outpatient_rl");
        fillPatient(phone);
        // Back returns to the work-time list; booking another row must prefill the patient saved
        // just before.
        phone.run("back");
        phone.run("row listview 1 register_btn").settle(200);
        assertEquals("张三", phone.text("account_tv_fullname"));
        phone.run("tap outpatient_rl");
        // Once a patient is saved, tapping outpatient_rl opens a picker of saved patients rather
        // than the empty form.
        assertEquals("BottomDialogActivity", phone.topName());
        assertTrue(phone.screen().contains("张三"));
        // The picker's bottom button opens a new-patient form, and the name and phone are typed
        // before fillPatient saves it.
        phone.run("tap bottom_btn").run("type register_et_fullname 李四").run("type register_tv_location 13700000002");
        fillPatient(phone);
        assertEquals("AppointActivity", phone.topName());
        assertEquals("李四", phone.text("account_tv_fullname"));
        // Both patients must be stored on the server for this account, not only shown on the
        // phone.
        String s = Phone.post("getActualPatients", "fromAccountNo=13921000009").toString();
        assertTrue(s, s.contains("张三") && s.contains("李四"));
        phone.run("tap submit_btn").settle(800);
        assertEquals("李四", orders("13921000009", "prepay").get(0).getAsJsonObject().get("fullName").getAsString());
    }

    @Test
    public void appointmentListDetailAndCancel() throws Exception {
        Phone phone = signIn("13921000006");
        // The order is created on the server before the list opens, with the name URL-encoded for
        // the form body.
        String orderNo = Phone.post("addOrder", "fromAccountNo=13921000006&fullName=" + java.net.URLEncoder.encode("张三", "UTF-8")
                + "&firstVisit=1&detailId=" + slot("13800000004", 0).get("detailId").getAsString()).get("orderNo").getAsString();
        phone.run("tap 我的").run("tap appoint_rl").settle(500);
        assertEquals("AppointListActivity", phone.topName());
        // The list's first tab does not show this order; the radio1 tab shows it with its pay
        // button.
        assertFalse(phone.screen().contains("陈静"));
        phone.run("tap radio1").settle(500);
        assertTrue(phone.screen().contains("立即支付"));
        phone.run("row listview 0");
        assertEquals("AppointDetailActivity", phone.topName());
        assertEquals(orderNo, phone.text("order_no"));
        assertEquals("待支付", phone.text("order_status"));
        assertEquals("1号", phone.text("order_number"));
        // Only the length of the secret is checked, because its value comes from the server.
        assertEquals(6, phone.text("secret").length());
        // Cancelling needs the confirmation dialog's btn_true; the result dialog's confirm then
        // leads back to the list.
        phone.run("tap cancel_btn").run("tap btn_true").settle(800);
        assertEquals("订单取消成功！", phone.text("tv_msg"));
        phone.run("tap btn_confirm").settle(800);
        assertEquals("AppointListActivity", phone.topName());
        assertFalse(phone.screen().contains("立即支付"));
        // A cancelled order leaves the prepay results and is listed as the first expired order
        // with status cancel.
        assertEquals(0, orders("13921000006", "prepay").size());
        assertEquals("cancel", orders("13921000006", "expired").get(0).getAsJsonObject().get("status").getAsString());
    }

    @Test
    public void cancelledAppointmentUnderTheThirdTab() throws Exception {
        Phone phone = signIn("13921000012");
        String orderNo = Phone.post("addOrder", "fromAccountNo=13921000012&fullName=" + java.net.URLEncoder.encode("张三", "UTF-8")
                + "&firstVisit=1&detailId=" + slot("13800000004", 0).get("detailId").getAsString()).get("orderNo").getAsString();
        // Cancelled on the server, so the screen only needs to show it under radio2.
        Phone.post("cancelOrder", "orderNo=" + orderNo + "&fromAccountNo=13921000012");
        phone.run("tap 我的").run("tap appoint_rl").settle(500).run("tap radio2").settle(500);
        assertTrue(phone.screen(), phone.screen().contains("陈静"));
    }

    @Test
    public void patientsAddAndDelete() throws Exception {
        Phone phone = signIn("13921000007");
        phone.run("tap 我的").run("tap patient_rl").settle(500);
        assertEquals("OutpatientListActivity", phone.topName());
        assertTrue(phone.screen().contains("张三"));
        phone.run("tap add_tv").run("type register_et_fullname 李四").run("type register_tv_location 13700000001");
        fillPatient(phone);
        assertEquals("OutpatientListActivity", phone.topName());
        String s = phone.screen();
        assertTrue(s, s.contains("李四") && s.contains("13700000001"));
        phone.run("longrow listview 1").run("tap btn_true").settle(500);
        assertFalse(phone.screen().contains("李四"));
        assertFalse(Phone.post("getActualPatients", "fromAccountNo=13921000007").toString().contains("李四"));
    }

    @Test
    public void patientFormChecksEachField() throws Exception {
        Phone phone = signIn("13921000008");
        phone.run("tap 我的").run("tap patient_rl").run("tap add_tv");
        phone.run("tap save_tv");
        assertEquals("就诊人姓名不能为空", ShadowToast.getTextOfLatestToast());
        phone.run("type register_et_fullname 王五").run("tap save_tv");
        assertEquals("就诊人性别不能为空", ShadowToast.getTextOfLatestToast());
        phone.run("tap register_sp_sex").run("row listview 1").run("tap save_tv");
        assertEquals("就诊人年龄不能为空", ShadowToast.getTextOfLatestToast());
        phone.run("tap register_tv_birthday").run("tap btn_confirm").run("type register_tv_location 1370000000").run("tap save_tv");
        assertEquals("请输入11位手机号码", ShadowToast.getTextOfLatestToast());
        phone.run("type register_tv_location 23700000001").run("tap save_tv");
        assertEquals("请输入以“1”开头的11位手机号码", ShadowToast.getTextOfLatestToast());
        assertEquals("NewOutpatientActivity", phone.topName());
        assertFalse(Phone.post("getActualPatients", "fromAccountNo=13921000008").toString().contains("王五"));
    }

    @Test
    public void doctorPictureThatIsNoPictureLeavesAppointmentAndPrescriptionListsRunning() throws Exception {
        // doctors of their own (one per list), so that no earlier test has their pictures in the app's cache
        JsonArray doctors = StubServer.ensureStarted().store.seed.getAsJsonArray("doctors");
        // Each added doctor is a copy of seed doctor 0 with a new account, so one feeds the
        // appointment list and one the prescription list.
        List<JsonObject> added = new ArrayList<JsonObject>();
        for (String acct : new String[] {"13800000088", "13800000089"}) {
            JsonObject doctor = doctors.get(0).getAsJsonObject().deepCopy();
            doctor.addProperty("accountNo", acct);
            doctor.addProperty("pic", "/media/account/" + acct + ".png");
            // The picture path serves bytes that cannot be decoded as an image.
            StubServer.ensureStarted().store.media.put("/media/account/" + acct + ".png", "not a picture".getBytes("UTF-8"));
            doctors.add(doctor);
            added.add(doctor);
        }
        try {
            Phone phone = signIn("13921000013");
            Phone.post("addOrder", "fromAccountNo=13921000013&fullName=" + java.net.URLEncoder.encode("张三", "UTF-8")
                    + "&firstVisit=1&detailId=" + slot("13800000088", 0).get("detailId").getAsString());
            Phone.post("addPrescription", "doctorAccountNo=13800000089&patientAccountNo=13921000013&drugType=XY&items=1:10");
            ShadowBitmapFactory.setAllowInvalidImageData(false);
            // The longer settle gives the picture loads time to fail while the list is still on
            // screen.
            phone.run("tap 我的").run("tap appoint_rl").settle(500).run("tap radio1").settle(1500);
            assertTrue(phone.screen(), phone.screen().contains("立即支付"));
            phone.run("back").run("tap priscription_rl").settle(500).run("tap radio1").settle(1500);
            assertTrue(phone.screen(), phone.screen().contains("立即支付"));
        } finally {
            // Only the doctors are removed; the media entries stay in the stub store.
            for (JsonObject doctor : added) doctors.remove(doctor);
        }
        // Checked after the finally block, so it runs only if both lists kept showing their pay
        // buttons.
        assertEquals(0, Phone.crashReports());
    }
}
