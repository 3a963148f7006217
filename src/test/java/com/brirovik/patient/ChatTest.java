/*
 * Drives the patient app under Robolectric through Phone and checks chat behaviour from both ends:
 * the app's screens, the IM SDK's conversations, and the stub server's IM endpoints that the
 * doctor's side uses. The helpers at the top sign a patient in and wait for the first history
 * load, make a doctor write through sendAs, wait for a send to finish, and read what reached a
 * doctor through fetch. Each test signs in with its own patient number, so doctorReceives, which
 * filters by patient, never sees another test's messages. Waits go through phone.until and settle
 * because polling, sending and uploads finish asynchronously.
 */
package com.brirovik.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brirovik.patient.activity.ChatActivity;
import com.brirovik.patient.activity.R;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.VoiceMessageBody;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubServer;

/** Chat with doctors and the service team: the chat list, a chat's messages, its menus, and what reaches the other side. */
@RunWith(AppRunner.class)
public class ChatTest {
    /**
     * Two doctor accounts from the stub server's seed data; tests that need two conversations have
     * DOCTOR2 write after DOCTOR.
     */
    private static final String DOCTOR = "13800000001", DOCTOR2 = "13800000002";

    /** The IM side of the stub server, as the doctor's side uses it. */
    static JsonObject im(String path, String form) throws Exception {
        // Every call is a form POST: setDoOutput makes HttpURLConnection send the body with POST,
        // and the exchange completes when getInputStream is read.
        HttpURLConnection c = (HttpURLConnection) new URL("http://im.example/im/" + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            // The reply must be a JSON object; an HTTP error status makes getInputStream throw,
            // and the calling test fails with it.
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }


    /** Waits until the screen shows the text, and returns the screen. */
    static String shown(Phone phone, String text) throws Exception {
        // Returns a fresh rendering after the wait, so callers can assert on more of the screen
        // than the text they waited for.
        phone.until(() -> phone.screen().contains(text));
        return phone.screen();
    }

    /** Signed in, on the main screen, once the first loading of the chat history is over. */
    static Phone signedIn(String mobile) throws Exception {
        return loaded(new Phone().signIn(mobile, "secret1"));
    }

    static Phone loaded(Phone phone) throws Exception {
        // Ready means IndexActivity is on top and not finishing, and the app's "reload" preference
        // is false; a missing key counts as still loading because the default is true. settle(500)
        // then lets pending UI work run.
        return phone.until(() -> phone.top() != null && "IndexActivity".equals(phone.topName()) && !phone.top().isFinishing()
                && !Phone.app().getSharedPreferences("data", Context.MODE_PRIVATE).getBoolean("reload", true)).settle(500);
    }

    /** A doctor (or the team) writes to the patient; the app's poll brings it within about a second. */
    static void doctorWrites(Phone phone, String from, String to, String text) throws Exception {
        // The text is URL-encoded because messages are Chinese and may hold commas or spaces; from
        // and to are account ids that need no encoding.
        im("sendAs", "from=" + from + "&to=" + to + "&text=" + URLEncoder.encode(text, "UTF-8"));
        // Waits on the SDK's conversation with the sender rather than on the screen, so it works
        // whether the chat list or a chat is open; the body's string form only has to contain the
        // text.
        phone.until(() -> lastMessage(from) != null && lastMessage(from).getBody().toString().contains(text)).settle(300);
    }

    /** Waits until the last message to the user has gone out or failed. */
    static void sent(Phone phone, String user) throws Exception {
        // Either final status ends the wait, so a test that needs success still asserts the status
        // afterwards.
        phone.until(() -> lastMessage(user) != null && (lastMessage(user).status == EMMessage.Status.SUCCESS
                || lastMessage(user).status == EMMessage.Status.FAIL)).settle(300);
    }

    /** The messages from the patient that reached the doctor's side. */
    static JsonArray doctorReceives(String doctor, String patient) throws Exception {
        JsonArray out = new JsonArray();
        // fetch returns the events queued for the doctor; only "msg" events whose inner msg came
        // from this patient are kept, in the server's order. The delivered mark checked in
        // sendTextReachesTheDoctorAndTheReplyShowsInTheChat appears after this call.
        for (com.google.gson.JsonElement e : im("fetch", "user=" + doctor).getAsJsonArray("events")) {
            JsonObject o = e.getAsJsonObject();
            if ("msg".equals(o.get("kind").getAsString()) && patient.equals(o.getAsJsonObject("msg").get("from").getAsString())) {
                out.add(o.getAsJsonObject("msg"));
            }
        }
        return out;
    }

    /** Signed in, on the chat tab, with one message from the doctor waiting. */
    static Phone withMessage(String mobile, String doctor, String text) throws Exception {
        Phone phone = signedIn(mobile);
        doctorWrites(phone, doctor, mobile, text);
        // Waiting for the text on screen as well ensures the chat list row has been drawn, not
        // only that the SDK stored the message.
        shown(phone, text);
        return phone;
    }

    static EMMessage lastMessage(String user) {
        // Gives null for a conversation with no messages, which the waiting helpers check before
        // reading status or body, and which the offline test asserts.
        return EMChatManager.getInstance().getConversation(user).getLastMessage();
    }

    @Test
    public void doctorsReplyShowsUnreadOnTheChatListUntilOpened() throws Exception {
        Phone phone = withMessage("13926000001", DOCTOR, "您好，请问哪里不舒服？");
        String list = phone.screen();
        // A rendered row reads "row N: " followed by its texts joined by " | ": the doctor's name
        // and department, the message, an unread count of 1, then the delete action.
        assertTrue(list, list.contains("row 0: 李明 中医内科 |") && list.contains("您好，请问哪里不舒服？ | 1 | 删除"));
        // The tab badge totals unread messages across conversations: 1 here, 2 with two doctors in
        // swipeDeletesAConversation.
        assertEquals("1", ((TextView) phone.find("unread_msg_number")).getText().toString());
        phone.run("row open_city_lv 0");
        assertEquals("ChatActivity", phone.topName());
        assertEquals("李明中医内科", ((TextView) phone.find("chat_tv_tousername")).getText().toString());
        assertTrue(phone.screen().contains("您好，请问哪里不舒服？"));
        // A reply that comes while the chat is open is read there: back on the list nothing counts unread.
        doctorWrites(phone, DOCTOR, "13926000001", "多喝水");
        // The reply lands as row 1 under the first message, and is read at once because its chat
        // is open.
        assertTrue(phone.screen().contains("row 1: 多喝水"));
        phone.run("tap toback");
        list = phone.screen();
        assertTrue(list, list.contains("多喝水 | 删除") && !list.contains("unread_msg_number"));
    }

    @Test
    public void sendTextReachesTheDoctorAndTheReplyShowsInTheChat() throws Exception {
        Phone phone = withMessage("13926000002", DOCTOR, "请描述症状");
        phone.run("row open_city_lv 0");
        // With the input still empty the send button is invisible; typing makes it tappable.
        assertEquals(View.INVISIBLE, phone.top().findViewById(R.id.btn_send).getVisibility());
        phone.run("type et_sendmessage 头疼两天了").run("tap btn_send");
        sent(phone, DOCTOR);
        // A successful send clears the input box.
        assertEquals("", ((TextView) phone.find("et_sendmessage")).getText().toString());
        assertTrue(phone.screen().contains("row 1: 头疼两天了"));
        assertEquals(EMMessage.Status.SUCCESS, lastMessage(DOCTOR).status);
        JsonArray got = doctorReceives(DOCTOR, "13926000002");
        // Exactly one event: the message that opened the chat came from the doctor, so the patient
        // filter leaves it out.
        assertEquals(1, got.size());
        assertEquals("头疼两天了", got.get(0).getAsJsonObject().get("text").getAsString());
        // The doctor's side has fetched it: the row says so.
        String screen = shown(phone, "已送达");
        assertTrue(screen, screen.contains("row 1: 已送达 | 头疼两天了"));
        doctorWrites(phone, DOCTOR, "13926000002", "多喝水，注意休息");
        assertTrue(shown(phone, "多喝水，注意休息").contains("row 2: 多喝水，注意休息"));
    }

    @Test
    public void sendPicturePickedFromTheAlbum() throws Exception {
        Phone phone = withMessage("13926000003", DOCTOR, "发张照片看看");
        phone.run("row open_city_lv 0").run("tap chat_iv_camera");
        assertEquals("SelectPicPopupWindow", phone.topName());
        // The picture goes in the app's own cache dir so the path handed back to the app names a
        // file it can read.
        File png = new File(phone.top().getCacheDir(), "tongue.png");
        Bitmap b = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        // A solid colour (red 0xcc, green and blue 0x33) lets the check below recognise the
        // picture after upload and re-encoding.
        b.eraseColor(0xffcc3333);
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        phone.run("tap btn_pick_photo").run("reply " + png.getPath());
        // Waits for the image message to exist first; until then lastMessage is the doctor's text,
        // whose final status would end sent() at once.
        phone.until(() -> lastMessage(DOCTOR).getType() == EMMessage.Type.IMAGE);
        sent(phone, DOCTOR);
        assertEquals("ChatActivity", phone.topName());
        EMMessage sent = lastMessage(DOCTOR);
        assertEquals(EMMessage.Type.IMAGE, sent.getType());
        assertEquals(EMMessage.Status.SUCCESS, sent.status);
        JsonArray got = doctorReceives(DOCTOR, "13926000003");
        assertEquals("IMAGE", got.get(0).getAsJsonObject().get("type").getAsString());
        // The doctor's side fetches the uploaded file: the picture that was picked.
        String url = got.get(0).getAsJsonObject().get("remote").getAsString();
        try (InputStream in = new URL("http://im.example" + url).openStream()) {
            BufferedImage img = ImageIO.read(in);
            int rgb = img.getRGB(img.getWidth() / 2, img.getHeight() / 2);
            // The centre pixel is checked with margins so compression can shift it: 0xcc is 204,
            // above 160, and 0x33 is 51, below 100.
            assertTrue(Integer.toHexString(rgb), (rgb >> 16 & 0xff) > 160 && (rgb >> 8 & 0xff) < 100 && (rgb & 0xff) < 100);
        }
        // A tap on the picture shows it large.
        phone.run("row formclient_listview 1 iv_sendPicture");
        assertEquals("ShowImageActivity", phone.topName());
    }

    @Test
    public void prescriptionMessageOpensThePrescription() throws Exception {
        Phone phone = signedIn("13926000004");
        // Creates the prescription on the server first; its prescriptionId and orderNo ride on the
        // IM message so the app can open it from the chat.
        JsonObject p = Phone.post("addPrescription", "doctorAccountNo=" + DOCTOR + "&patientAccountNo=13926000004&items=1:10,2:5&diagnosis="
                + URLEncoder.encode("脾胃虚弱", "UTF-8") + "&qty=3");
        im("sendAs", "from=" + DOCTOR + "&to=13926000004&text=" + URLEncoder.encode("已为您开具处方", "UTF-8")
                + "&patientPrescriptionId=" + p.get("prescriptionId").getAsString() + "&orderNo=" + p.get("orderNo").getAsString() + "&drugType=ZY");
        // On the chat list a prescription message shows as the tag rather than its text, with an
        // unread count of 1.
        String list = shown(phone, "[处方] | 1");
        assertTrue(list, list.contains("row 0: 李明 中医内科 |"));
        phone.run("row open_city_lv 0");
        assertTrue(phone.screen().contains("处方（点击查看） | 已为您开具处方"));
        phone.run("row formclient_listview 0 tv_chatcontent");
        // The detail page loads from the server, so the test waits for a drug name from the
        // prescription's items before checking the diagnosis.
        String screen = shown(phone, "当归");
        assertEquals("PrescriptionDetailActivity", phone.topName());
        assertTrue(screen, screen.contains("当归") && screen.contains("脾胃虚弱"));
        phone.run("back");
        assertEquals("ChatActivity", phone.topName());
    }

    @Test
    public void longPressCopiesAndDeletesAMessage() throws Exception {
        Phone phone = withMessage("13926000005", DOCTOR, "每日三次");
        phone.run("row open_city_lv 0").run("type et_sendmessage 好的").run("tap btn_send");
        sent(phone, DOCTOR);
        // Row 0 is the doctor's message; the patient's reply is row 1.
        phone.run("longrow formclient_listview 0 tv_chatcontent");
        assertEquals("ContextMenu", phone.topName());
        phone.run("tap 复制消息");
        ClipboardManager cm = (ClipboardManager) Phone.app().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts just the message text on the clipboard.
        assertEquals("每日三次", cm.getText().toString());
        phone.run("longrow formclient_listview 0 tv_chatcontent").run("tap 删除消息");
        String screen = phone.screen();
        // After deleting the doctor's message only the reply is left, now in row 0.
        assertTrue(screen, screen.contains("row 0:") && screen.contains("好的") && !screen.contains("每日三次") && !screen.contains("row 1:"));
        // The delete reaches the SDK conversation too, not only the list.
        assertEquals(1, EMChatManager.getInstance().getConversation(DOCTOR).getAllMessages().size());
    }

    @Test
    public void swipeDeletesAConversation() throws Exception {
        Phone phone = withMessage("13926000006", DOCTOR, "复诊时间到了");
        doctorWrites(phone, DOCTOR2, "13926000006", "针灸约在周五");
        String list = shown(phone, "row 1:");
        // The conversation with the newer message is listed first, so the second doctor takes row
        // 0.
        assertTrue(list, list.contains("row 0: 王芳") && list.contains("row 1: 李明"));
        // Two conversations with one unread message each.
        assertEquals("2", ((TextView) phone.find("unread_msg_number")).getText().toString());
        swipeAndDelete(phone, 0);
        list = phone.screen();
        assertTrue(list, list.contains("row 0: 李明") && !list.contains("王芳") && !list.contains("row 1:"));
        assertEquals("1", ((TextView) phone.find("unread_msg_number")).getText().toString());
        // Deleting the row removes the whole conversation from the SDK.
        assertFalse(EMChatManager.getInstance().getAllConversations().containsKey(DOCTOR2));
    }

    /** Swipes row n of the chat list to the left and taps its 删除. */
    static void swipeAndDelete(Phone phone, int n) throws Exception {
        ListView lv = (ListView) phone.find("open_city_lv");
        View r = lv.getChildAt(n);
        long t = android.os.SystemClock.uptimeMillis();
        // Starts 10 px inside the right edge at the row's vertical centre; the moves below drag
        // 130 px left in two steps with rising event times, as a finger would.
        float y = r.getTop() + r.getHeight() / 2f, x = lv.getWidth() - 10;
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - 60, y, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x - 130, y, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x - 130, y, 0));
        phone.settle(300);
        // A positive scrollX means the row slid open and its delete area is showing.
        assertTrue(r.getScrollX() > 0);
        phone.run("row open_city_lv " + n + " item_right").settle(200);
    }

    @Test
    public void searchFiltersByAccountAndSwipeDeleteWorksAfterClearingIt() throws Exception {
        Phone phone = withMessage("13926000013", DOCTOR, "复诊");
        doctorWrites(phone, DOCTOR2, "13926000013", "针灸");
        shown(phone, "row 1:");
        // The search matches account numbers: typing the second doctor's number leaves only that
        // row.
        phone.run("tap 搜索").run("type doctorlist_et_select_name " + DOCTOR2);
        String list = phone.screen();
        assertTrue(list, list.contains("row 0: 王芳") && !list.contains("row 1:"));
        // Typing nothing clears the filter and both rows come back.
        phone.run("type doctorlist_et_select_name ");
        assertTrue(phone.screen().contains("row 1: 李明"));
        // Deletes row 1 after the filter is cleared, so the row index must map to the full list
        // again and remove the first doctor.
        swipeAndDelete(phone, 1);
        list = phone.screen();
        assertTrue(list, list.contains("row 0: 王芳") && !list.contains("李明"));
        assertFalse(EMChatManager.getInstance().getAllConversations().containsKey(DOCTOR));
    }

    @Test
    public void doctorWhosePictureHasNoExtensionIsListed() throws Exception {
        JsonObject wang = null;
        // Edits the running stub server's seed in place; the finally block puts the old pic back
        // so later tests see the seed unchanged.
        for (com.google.gson.JsonElement e : StubServer.ensureStarted().store.seed.getAsJsonArray("doctors")) {
            // If the seed has no DOCTOR2 the lookup stays null and the next line throws.
            if (DOCTOR2.equals(e.getAsJsonObject().get("accountNo").getAsString())) wang = e.getAsJsonObject();
        }
        String pic = wang.get("pic").getAsString();
        try {
            wang.addProperty("pic", "/media/account/" + DOCTOR2);
            Phone phone = withMessage("13926000017", DOCTOR2, "针灸约在周五");
            String list = shown(phone, "row 0: 王芳");
            assertTrue(list, list.contains("row 0: 王芳") && list.contains("针灸约在周五"));
        } finally {
            wang.addProperty("pic", pic);
        }
    }

    @Test
    public void customerServiceRowOpensTheTeamChat() throws Exception {
        Phone phone = signedIn("13926000007");
        phone.run("tap 我的").run("tap 联系客服");
        assertEquals("ChatActivity", phone.topName());
        assertTrue(shown(phone, "客服客服中心").contains("TextView #chat_tv_tousername \"客服客服中心\""));
        // The team has no doctor page: its avatar is hidden.
        assertEquals(View.GONE, phone.top().findViewById(R.id.chat_iv_doctor_pic).getVisibility());
        phone.run("type et_sendmessage 优惠券怎么用").run("tap btn_send");
        // The team's conversation is keyed by the account "serviceteam" in the SDK and on the
        // server alike.
        sent(phone, "serviceteam");
        assertEquals("优惠券怎么用", doctorReceives("serviceteam", "13926000007").get(0).getAsJsonObject().get("text").getAsString());
        doctorWrites(phone, "serviceteam", "13926000007", "下单时选择即可");
        assertTrue(shown(phone, "下单时选择即可").contains("row 1: 下单时选择即可"));
    }

    @Test
    public void doctorDetailPageOpensTheChat() throws Exception {
        Phone phone = signedIn("13926000008");
        // Opens the first row of the doctor tab's list, then row 1 of the doctor list that
        // follows.
        phone.run("tap 医生").run("row open_city_lv 0");
        shown(phone, "李明  | 武汉市中医医院");
        phone.run("row doctor_list 1");
        assertTrue(shown(phone, "从医三十年").contains("TextView #doctor_detail_tv_fullname \"李明\""));
        phone.run("tap 在线问诊");
        assertTrue(shown(phone, "李明中医内科").contains("TextView #chat_tv_tousername \"李明中医内科\""));
        assertEquals("ChatActivity", phone.topName());
        phone.run("type et_sendmessage 想咨询失眠").run("tap btn_send");
        sent(phone, DOCTOR);
        assertEquals(1, doctorReceives(DOCTOR, "13926000008").size());
        // The doctor's avatar leads back to the doctor's page.
        phone.run("tap chat_iv_doctor_pic").settle(800);
        assertEquals("DoctorDetailActivity", phone.topName());
        // Back leaves the detail page, toback leaves the chat, and the messages tab must now list
        // the new conversation.
        phone.run("back").run("tap toback").run("tap 消息");
        String list = shown(phone, "row 0:");
        assertTrue(list, list.contains("row 0: 李明 中医内科 |"));
    }

    @Test
    public void voiceRecordingSendsOnlyPressesOfThreeSecondsOrMoreAndPlays() throws Exception {
        Phone phone = withMessage("13926000009", DOCTOR, "可以发语音");
        phone.run("row open_city_lv 0").run("tap ivPopUp");
        // A short press: "too short", nothing sent.
        phone.run("hold btn_rcd 300");
        // A 300 ms hold shows the too-short hint.
        assertEquals(View.VISIBLE, phone.top().findViewById(R.id.voice_rcd_hint_tooshort).getVisibility());
        // settle(600) lets anything scheduled after the release run before the count is checked;
        // the doctor's message must still be the only one.
        phone.settle(600);
        assertEquals(1, EMChatManager.getInstance().getConversation(DOCTOR).getAllMessages().size());
        // A long press: recorded and sent.
        phone.run("hold btn_rcd 3500");
        phone.until(() -> lastMessage(DOCTOR).getType() == EMMessage.Type.VOICE);
        sent(phone, DOCTOR);
        EMMessage voice = lastMessage(DOCTOR);
        assertEquals(EMMessage.Status.SUCCESS, voice.status);
        int length = ((VoiceMessageBody) voice.getBody()).getLength();
        // The voice row shows the length in seconds followed by a double quote, e.g. 3" for a
        // three-second clip.
        assertTrue(length >= 3 && phone.screen().contains("row 1: " + length + "\""));
        assertEquals("VOICE", doctorReceives(DOCTOR, "13926000009").get(0).getAsJsonObject().get("type").getAsString());
        // A tap plays it to its end.
        phone.run("row formclient_listview 1 iv_voice");
        // playMsgId holds the id of the message being played and goes back to null once playback
        // ends.
        assertEquals(voice.getMsgId(), ((ChatActivity) phone.top()).playMsgId);
        phone.until(() -> ((ChatActivity) phone.top()).playMsgId == null);
        assertNull(((ChatActivity) phone.top()).playMsgId);
    }

    @Test
    public void anotherDoctorsMessageStaysOutOfTheOpenChat() throws Exception {
        Phone phone = withMessage("13926000010", DOCTOR, "第一条");
        phone.run("row open_city_lv 0");
        doctorWrites(phone, DOCTOR2, "13926000010", "我是王芳");
        // doctorWrites returns only after the SDK holds the message, so the open chat has had its
        // chance to show it.
        assertFalse(phone.screen().contains("我是王芳"));
        phone.run("tap toback");
        String list = shown(phone, "row 0: 王芳");
        // Back on the list the other doctor's conversation comes first, with one unread.
        assertTrue(list, list.contains("row 0: 王芳 针灸推拿 |") && list.contains("我是王芳 | 1 |"));
    }

    @Test
    public void offlineSendIsRefusedAndAnEmptyListShowsNoRows() throws Exception {
        Phone phone = signedIn("13926000011");
        // A new account with no history gives a chat list with no rows.
        assertFalse(phone.screen().contains("row 0:"));
        ConnectivityManager cm = (ConnectivityManager) Phone.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the connectivity manager reports no network, which the chat
        // shows as a tip.
        shadowOf(cm).setActiveNetworkInfo(null);
        phone.run("tap 我的").run("tap 联系客服");
        assertEquals("当前网络不可用，请检查您的网络配置", ((TextView) phone.find("tv_network_unavailable_tip")).getText().toString());
        phone.run("type et_sendmessage 在吗").run("tap btn_send");
        // The send is refused with a toast before any message is created, so the team conversation
        // has no last message.
        assertTrue(phone.screen().contains("toast: 请检查网络"));
        assertNull(lastMessage("serviceteam"));
    }

    @Test
    public void aFailedSendIsMarkedAndSentAgainOnConfirm() throws Exception {
        Phone phone = signedIn("13926000014");
        phone.run("tap 我的").run("tap 联系客服").settle(500);
        // The IM server can't be reached for this send.
        String port = System.setProperty("stub.port", "1");
        try {
            phone.run("type et_sendmessage 收到了吗").run("tap btn_send");
            sent(phone, "serviceteam");
        } finally {
            if (port == null) System.clearProperty("stub.port"); else System.setProperty("stub.port", port);
        }
        assertEquals(EMMessage.Status.FAIL, lastMessage("serviceteam").status);
        ListView lv = (ListView) phone.find("formclient_listview");
        // The failed message is the last row, and its status icon is shown.
        assertEquals(View.VISIBLE, lv.getChildAt(lv.getChildCount() - 1).findViewById(R.id.msg_status).getVisibility());
        // Row 0 is that failed message, the only one in this chat; tapping its icon asks to
        // resend, and confirming sends it again.
        phone.run("row formclient_listview 0 msg_status").run("tap 确定");
        sent(phone, "serviceteam");
        assertEquals(EMMessage.Status.SUCCESS, lastMessage("serviceteam").status);
        assertEquals("收到了吗", doctorReceives("serviceteam", "13926000014").get(0).getAsJsonObject().get("text").getAsString());
    }

    @Test
    public void historyFromTheServerFillsTheChatListOnSignIn() throws Exception {
        Phone phone = new Phone();
        // The account and a prescription exist on the server before the app ever signs in, so the
        // chat list can only be filled from history loaded at sign-in.
        Phone.register("13926000015", "secret1");
        Phone.post("addPrescription", "doctorAccountNo=" + DOCTOR + "&patientAccountNo=13926000015&items=1:10&diagnosis=" + URLEncoder.encode("失眠", "UTF-8"));
        loaded(phone.launch().run("type login_accountno 13926000015").run("type login_password secret1").run("tap login_btn_submit"));
        String list = shown(phone, "row 0:");
        assertTrue(list, list.contains("row 0: 李明 中医内科 |") && list.contains("[处方] | 删除"));
        phone.run("row open_city_lv 0");
        // The message from history carries the prescription tag and the diagnosis.
        assertTrue(phone.screen().contains("处方（点击查看） | [处方] 失眠"));
    }

    @Test
    public void pullingForOlderMessagesKeepsTheChat() throws Exception {
        Phone phone = signedIn("13926000016");
        phone.run("tap 我的").run("tap 联系客服");
        // An empty chat: nothing to load, the list stays.
        pull(phone);
        assertEquals("ChatActivity", phone.topName());
        doctorWrites(phone, "serviceteam", "13926000016", "您好");
        // With one message there is nothing older to load, and the pull must neither duplicate nor
        // drop it.
        pull(phone);
        String screen = phone.screen();
        assertTrue(screen, screen.contains("row 0: ") && screen.contains("您好") && !screen.contains("row 1:"));
    }

    /** Pulls the chat's message list down and lets go. */
    static void pull(Phone phone) {
        ListView lv = (ListView) phone.find("formclient_listview");
        long t = android.os.SystemClock.uptimeMillis();
        // Starts near the top at y=5 and drags 245 px down in two moves before lifting, pulling
        // the list past its top.
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 5, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 250, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 250, 0));
        phone.settle(300);
    }
}
