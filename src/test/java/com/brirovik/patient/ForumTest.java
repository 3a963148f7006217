/*
 * Drives the signed-in app through Robolectric with the Phone helper, against a stub server, and
 * checks both what the screens show and what the server recorded. Each test uses its own mobile
 * numbers. Topics are seeded with Phone.post and found again by their content, so each seeded text
 * is unique. List assertions never use view ids inside rows: every adapter view is inflated and
 * its TextViews are flattened to one string, which is matched with contains. The stub server has
 * to be running before any test body calls it.
 */
package com.brirovik.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The discover tab and what it opens: the forum (topics, replies, mentions, posting with pictures),
 * forum messages, the tips list, split answers and the article and e-mall pages.
 */
@RunWith(AppRunner.class)
public class ForumTest {

    /**
     * The password for every account these tests sign in with or register.
     */
    private static final String PWD = "secret1";

    @Before
    public void server() throws Exception {
        // Every test reaches the server through Phone, so this runs before each one.
        StubServer.ensureStarted();
    }

    private static Phone discover(String mobile) throws Exception {
        Phone p = new Phone().signIn(mobile, PWD);
        // Sign-in reaches the home screen later, so this polls up to 40 times at 100 ms, about
        // four seconds. If IndexActivity never appears, the loop just ends and the tap is still
        // tried, so the failure shows up later as a missing view.
        for (int i = 0; i < 40 && !"IndexActivity".equals(p.topName()); i++) p.settle(100);
        return p.run("tap 发现");
    }

    /** The row of a list whose texts contain text, or -1. */
    private static int rowOf(Phone p, String list, String text) {
        // Counts all rows the adapter holds, not only the visible ones, because row() builds each
        // view from the adapter. The first match wins, so the earliest row containing the text is
        // returned.
        int n = ((AdapterView<?>) p.find(list)).getAdapter().getCount();
        for (int i = 0; i < n; i++) {
            if (row(p, list, i).contains(text)) return i;
        }
        return -1;
    }

    /** The texts of row i of a list. */
    private static String row(Phone p, String list, int i) {
        AdapterView<?> av = (AdapterView<?>) p.find(list);
        // Passing no convertView makes the adapter build a fresh view, so rows scrolled off screen
        // can be read as well.
        return texts(((ListAdapter) av.getAdapter()).getView(i, null, av));
    }

    private static String texts(View v) {
        // Flattens the view depth-first: each TextView adds its text and a "|", and groups recurse
        // into their children in order. For example, a row holding "A" and "1评论" reads "A|1评论|".
        // Views that are not TextViews add nothing.
        StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private static JsonObject topic(String content) throws Exception {
        // Fetches up to 1000 topics in one page and returns the first whose content equals the
        // text exactly. Returns null when none matches, and callers dereference the result without
        // a check.
        for (JsonElement e : Phone.post("getTopics", "pageSize=1000").getAsJsonArray("topics")) {
            if (e.getAsJsonObject().get("content").getAsString().equals(content)) return e.getAsJsonObject();
        }
        return null;
    }

    private static String addTopic(String mobile, String content) throws Exception {
        // Content is URL-encoded because it holds Chinese text and punctuation. The new topic's id
        // is then learned by looking the content up again.
        Phone.post("addTopicV2", "fromAccountNo=" + mobile + "&content=" + URLEncoder.encode(content, "UTF-8"));
        return topic(content).get("topicId").getAsString();
    }

    private static String toast() {
        // The latest toast stays the latest until another is shown, so each check follows the
        // action that should raise it.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void discoverTabOpensTheForumAndShowsItsLatestTopic() throws Exception {
        Phone p = discover("13922000001");
        // The tab's unread marker must already show before any broadcast is sent. The "topic"
        // broadcast then lights the forum row's own marker.
        assertTrue(p.find("unread_iv").isShown());
        Phone.app().sendBroadcast(new Intent("action.unRead").putExtra("pushType", "topic"));
        p.settle(200);
        assertTrue(p.find("iv_community_unread").isShown());

        p.run("tap community_rl");
        assertEquals("ForumListActivity", p.topName());
        assertTrue(rowOf(p, "listview", "秋冬季节如何养胃？少吃生冷，规律三餐。") >= 0);
        // Row 0 is taken as the newest topic. After going back, the tab's summary text must appear
        // inside that row's flattened texts.
        String latest = row(p, "listview", 0);

        p.run("tap toback");
        assertEquals("IndexActivity", p.topName());
        assertTrue(latest.contains(((TextView) p.find("community_message")).getText()));
        assertFalse(p.top().findViewById(com.brirovik.patient.activity.R.id.unread_iv).isShown());
        // Opening the message list and coming back is what clears the forum row's marker.
        p.run("tap new_message_rl").run("tap toback");
        assertFalse(p.top().findViewById(com.brirovik.patient.activity.R.id.iv_community_unread).isShown());
    }

    @Test
    public void replyShowsUnderTheTopicAndInTheList() throws Exception {
        String id = addTopic("13800000001", "多喝热水真的有用吗？回复测试");
        Phone p = discover("13922000002").run("tap community_rl");
        p.run("row listview " + rowOf(p, "listview", "多喝热水真的有用吗？回复测试"));
        assertEquals("ForumDetailActivity", p.topName());

        // An empty reply is refused with a toast, and nothing is sent.
        p.run("tap send_btn");
        assertEquals("回复内容不能为空", toast());
        // settle(800) gives the send and the list refresh time to finish before the toast and rows
        // are read.
        p.run("type send_content 有用，但要适量").run("tap send_btn").settle(800);
        assertEquals("发表评论成功", toast());
        // The check is > 0 because row 0 of the detail list is the topic itself, so the reply must
        // come after it.
        assertTrue(rowOf(p, "listview", "有用，但要适量") > 0);
        assertEquals("", ((TextView) p.find("send_content")).getText().toString());
        // The topic was just created, so its only reply, first on page 1, must be this one.
        JsonObject detail = Phone.post("getTopicDetail", "topicId=" + id + "&pageSize=10&pageNumber=1");
        assertEquals("有用，但要适量", detail.getAsJsonArray("replies").get(0).getAsJsonObject().get("content").getAsString());

        p.run("tap toback").settle(500);
        assertEquals("ForumListActivity", p.topName());
        // The row is looked up again by its content rather than reused, and its texts must show
        // the count of one reply.
        assertTrue(row(p, "listview", rowOf(p, "listview", "多喝热水真的有用吗？回复测试")).contains("1评论"));
    }

    @Test
    public void mentionTellsTheMentionedPatient() throws Exception {
        // The replier is registered first, so the seeded reply comes from an existing account.
        Phone.register("13922000004", PWD);
        String id = addTopic("13800000001", "感冒了能吃海鲜吗？提及测试");
        Phone.post("addReplyV2", "topicId=" + id + "&fromAccountNo=13922000004&content=" + URLEncoder.encode("最好别吃", "UTF-8"));
        Phone p = discover("13922000003").run("tap community_rl");
        p.run("row listview " + rowOf(p, "listview", "感冒了能吃海鲜吗？提及测试"));

        // a tapped reply puts its poster in front; the mention alone is no reply
        p.run("row listview 1");
        // Row 1 is the first reply, since row 0 is the topic. Only the shape of the prefix is
        // checked, an "@" and a trailing space, because the name comes from the server.
        String head = ((TextView) p.find("send_content")).getText().toString();
        assertTrue(head.startsWith("@") && head.endsWith(" "));
        p.run("tap send_btn");
        assertEquals("回复内容不能为空", toast());
        p.run("type send_content " + head + "同意").run("tap send_btn").settle(800);
        assertEquals("发表评论成功", toast());

        // "@" picks a poster from the topic (the author first, then the repliers)
        p.run("type send_content @");
        // Two entries means the topic author plus the one replier, so row 1 is the replier.
        // Picking them must give the same prefix as tapping their reply.
        assertEquals(2, ((AdapterView<?>) p.find("listview")).getAdapter().getCount());
        p.run("row listview 1");
        String picked = ((TextView) p.find("send_content")).getText().toString();
        assertEquals(head, picked);
        p.run("type send_content " + picked + "谢谢").run("tap send_btn").settle(800);

        // Both sends mentioned the replier, so exactly two of that account's push messages must
        // end with the mention wording.
        int mentions = 0;
        for (JsonElement m : Phone.post("getPushMessages", "fromAccountNo=13922000004").getAsJsonArray("messages")) {
            if (m.getAsJsonObject().get("title").getAsString().endsWith("在回复中提到了您")) mentions++;
        }
        assertEquals(2, mentions);
    }

    @Test
    public void postWithoutPictureChecksItsLength() throws Exception {
        // post_tv is tapped twice: in the list it opens the editor, and in the editor it submits.
        Phone p = discover("13922000005").run("tap community_rl").run("tap post_tv");
        assertEquals("ForumPostActivity", p.topName());
        p.run("tap post_tv");
        assertEquals("发帖内容不能为空", toast());
        // The length rule counts characters. "太短了" is 3, and the accepted text is 15.
        p.run("type content_et 太短了").run("tap post_tv");
        assertEquals("发帖内容不得少于10个字符", toast());
        p.run("type content_et 最近总是头痛，该挂哪个科？无图").run("tap post_tv").settle(800);
        assertEquals("ForumListActivity", p.topName());
        assertTrue(rowOf(p, "listview", "最近总是头痛，该挂哪个科？无图") >= 0);
        JsonObject t = topic("最近总是头痛，该挂哪个科？无图");
        assertEquals("13922000005", t.get("accountNo").getAsString());
        // A topic without pictures may come back with pic1 either absent or JSON null, and both
        // are accepted.
        assertTrue(t.get("pic1") == null || t.get("pic1").isJsonNull());
    }

    @Test
    public void patientWithoutFullNameRepliesAndPostsAsSir() throws Exception {
        String mobile = "13922000013";
        Phone.register(mobile, PWD);
        // The full name is emptied on the server before sign-in, so the app has no name to post
        // under.
        Phone.post("updatePatient", "mobile=" + mobile + "&fullName=");
        addTopic("13800000001", "没有姓名也能回复吗？昵称测试");
        Phone p = new Phone().launch().run("type login_accountno " + mobile).run("type login_password " + PWD).run("tap login_btn_submit");
        p.untilTop("IndexActivity").run("tap 发现").run("tap community_rl");
        p.run("row listview " + rowOf(p, "listview", "没有姓名也能回复吗？昵称测试"));
        // untilToast waits for the success toast instead of settling for a fixed time.
        p.run("type send_content 能，昵称是先生").run("tap send_btn").untilToast("发表评论成功");
        p.run("tap toback").run("tap post_tv").run("type content_et 没有姓名的患者也能发帖。昵称测试").run("tap post_tv").settle(800);
        assertEquals("ForumListActivity", p.topName());
        // With no full name, the topic is stored with the nickname "先生".
        assertEquals("先生", topic("没有姓名的患者也能发帖。昵称测试").get("nickName").getAsString());
    }

    @Test
    public void listGrowsAtItsEndAgainAfterAPost() throws Exception {
        // Eleven new topics make the total larger than the first page of 10. all is the server's
        // count at this moment.
        for (int i = 0; i < 11; i++) addTopic("13800000001", "分页测试话题第" + i + "条");
        int all = Phone.post("getTopics", "pageSize=1000").getAsJsonArray("topics").size();
        Phone p = discover("13922000012").run("tap community_rl");
        // The first load shows 10 rows, and each scrollDown brings in the next page until every
        // topic is loaded.
        assertEquals(10, rows(p));
        while (rows(p) < all) scrollDown(p);
        // After posting, the list loads from its first page again, so it has to grow through
        // paging once more. Up to four scrolls are tried until it passes all.
        p.run("tap post_tv").run("type content_et 分页测试：发帖后列表从头加载").run("tap post_tv").settle(800);
        for (int i = 0; i < 4 && rows(p) <= all; i++) scrollDown(p);
        // For example, with 30 topics before the post, the list must reach 31, which shows paging
        // still works at its end after the reload.
        assertEquals(all + 1, rows(p));
    }

    @Test
    public void avatarThatIsNoPictureLeavesTheListAndTopicRunning() throws Exception {
        Phone.register("13922000015", PWD);
        // Points the patient's avatar at a media path, then stores bytes there that are not an
        // image.
        Phone.post("updatePatient", "mobile=13922000015&pic=/media/account/13922000015.png");
        StubServer.ensureStarted().store.media.put("/media/account/13922000015.png", "not a picture".getBytes("UTF-8"));
        addTopic("13922000015", "头像打不开的帖子");
        // Makes Robolectric refuse invalid image data, so decoding the avatar fails instead of
        // producing a bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Phone p = discover("13922000016").run("tap community_rl").settle(1500);
        p.run("row listview " + rowOf(p, "listview", "头像打不开的帖子")).untilTop("ForumDetailActivity").settle(1500);
        // The list and the detail both had time to load the avatar, and no crash may have been
        // reported meanwhile.
        assertEquals(0, Phone.crashReports());
    }

    private static int rows(Phone p) {
        // Counts the rows loaded so far, not the rows visible.
        return ((AdapterView<?>) p.find("listview")).getAdapter().getCount();
    }

    private static void scrollDown(Phone p) {
        // Selects the last loaded row to make the list fetch its next page, then polls up to 20
        // times at 100 ms for the count to change. If it never changes, the method returns anyway.
        int before = rows(p);
        ((AdapterView<?>) p.find("listview")).setSelection(before - 1);
        for (int i = 0; i < 20 && rows(p) == before; i++) p.settle(100);
    }

    @Test
    public void postWithPicturesFromGalleryAndCameraUploadsThem() throws Exception {
        File png = new File("target/forum-test.png");
        // Writes a 40×30 PNG with ImageIO so there is a real file to pick. Its byte length later
        // shows whether the upload arrived whole.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        Phone p = discover("13922000006").run("tap community_rl").run("tap post_tv");
        // The gallery and the camera both answer through "reply" with the same file's path.
        p.run("tap add_iv").run("tap gl_choose_img").run("reply " + png.getAbsolutePath());
        p.run("tap add_iv").run("tap gl_choose_phone").run("reply " + png.getAbsolutePath()); // the camera's photo
        // Two pictures leave three children in pic_ll, and a third add is refused with a toast.
        assertEquals(3, ((ViewGroup) p.find("pic_ll")).getChildCount());
        p.run("tap add_iv");
        assertEquals("最多只能添加两张图片", toast());

        p.run("type content_et 晒晒今天的体检报告，有图").run("tap post_tv").settle(1500);
        assertEquals("ForumListActivity", p.topName());
        JsonObject t = topic("晒晒今天的体检报告，有图");
        // Each picture path must lie under /media/topic/. Its bytes are fetched back, and their
        // count must equal the PNG file's length.
        for (String pic : new String[] {"pic1", "pic2"}) {
            String path = t.get(pic).getAsString();
            assertTrue(path, path.startsWith("/media/topic/"));
            try (InputStream in = new URL("http://image.forum-host.example" + path).openStream()) {
                assertEquals(png.length(), in.readAllBytes().length);
            }
        }

        // the detail shows the first picture once downloaded; tapping it opens it whole
        p.run("row listview " + rowOf(p, "listview", "晒晒今天的体检报告，有图"));
        // The picture appears only after it has downloaded, so this waits until the first visible
        // row shows pic_iv_1, then taps that view in row 0.
        p.until(() -> {
            View first = ((ViewGroup) p.find("listview")).getChildAt(0);
            return first != null && first.findViewById(com.brirovik.patient.activity.R.id.pic_iv_1).isShown();
        }).run("row listview 0 pic_iv_1");
        assertEquals("ShowImageActivity", p.topName());
        // The image screen gets a local file path, and that file must exist.
        assertTrue(new File(p.top().getIntent().getStringExtra("imageFilePath")).exists());
    }

    @Test
    public void forumMessageOpensItsTopic() throws Exception {
        // The signed-in user is the topic's author, so the other account's reply becomes a message
        // for them.
        Phone p = discover("13922000007");
        Phone.register("13922000008", PWD);
        String id = addTopic("13922000007", "孩子发烧38度要去医院吗？消息测试");
        Phone.post("addReplyV2", "topicId=" + id + "&fromAccountNo=13922000008&content=" + URLEncoder.encode("先物理降温", "UTF-8"));

        p.run("tap new_message_rl");
        assertEquals("ForumMessageActivity", p.topName());
        // The reply is the first message and carries the reply-to-topic wording. Opening it shows
        // the topic in row 0 and the reply in row 1.
        assertEquals(0, rowOf(p, "listview", "先物理降温"));
        assertTrue(rowOf(p, "listview", "回复了您的话题") == 0);
        p.run("row listview 0").settle(500);
        assertEquals("ForumDetailActivity", p.topName());
        assertTrue(rowOf(p, "listview", "孩子发烧38度要去医院吗？消息测试") == 0);
        assertEquals(1, rowOf(p, "listview", "先物理降温"));
        // Opening the message marks it read on the server: the newest message, at index 0, has
        // readStatus "Y".
        JsonObject m = Phone.post("getPushMessages", "fromAccountNo=13922000007").getAsJsonArray("messages").get(0).getAsJsonObject();
        assertEquals("Y", m.get("readStatus").getAsString());
    }

    @Test
    public void tipListShowsItsTabs() throws Exception {
        Phone p = discover("13922000009").run("tap article_rl");
        assertEquals("TipListActivity", p.topName());
        int rows = ((AdapterView<?>) p.find("listview")).getAdapter().getCount();
        // The rows must match the server's coupon lists for the same account: "avail" on the first
        // tab and "history" after radio1.
        assertEquals(Phone.post("getMyCoupons", "fromAccountNo=13922000009&couponStatus=avail").getAsJsonArray("coupons").size(), rows);
        p.run("tap radio1");
        assertEquals(Phone.post("getMyCoupons", "fromAccountNo=13922000009&couponStatus=history").getAsJsonArray("coupons").size(),
                ((AdapterView<?>) p.find("listview")).getAdapter().getCount());
        p.run("tap toback");
        assertEquals("IndexActivity", p.topName());
    }

    @Test
    public void splitAnswersOpenAndClose() throws Exception {
        Phone p = discover("13922000010").run("tap btn_fenanswer");
        assertEquals("SplitAnswerActivity", p.topName());
        // The split-answer list must hold exactly four entries.
        assertEquals(4, ((AdapterView<?>) p.find("lv_splitanswer_allanswer")).getAdapter().getCount());
        p.run("tap toback");
        assertEquals("IndexActivity", p.topName());
    }

    @Test
    public void articleAndEmallPagesFollowTheirLinks() throws Exception {
        Phone p = discover("13922000011").run("tap information_rl");
        assertEquals("WebViewActivity", p.topName());
        // the browser's title reaches the title bar; the screen shows the page and its links
        String screen = ChatTest.shown(p, "TextView #title_tv \"健康资讯\"");
        // ChatTest.shown gives the screen as text. It must name the article page opened with the
        // patient's number and list that page's links.
        assertTrue(screen, screen.contains("page https://im.patient-app.example/article.action?patientAccountNo=13922000011"));
        // Captures the first article link's address and its text. Following the link must load
        // that page and show that text in the title bar.
        Matcher a = Pattern.compile("link (https://im.patient-app.example/article.action\\?articleId=\\d+) \"(.+)\"").matcher(screen);
        assertTrue(screen, a.find());
        p.run("link " + a.group(1));
        assertTrue(ChatTest.shown(p, "page " + a.group(1)).contains("TextView #title_tv \"" + a.group(2) + "\""));
        p.run("back");

        // An activity order is created first so the e-mall page lists a pay link for it. \S*
        // accepts any address in front of the pay path.
        String orderNo = Phone.post("addActivityOrder", "fromAccountNo=13922000011&saleCouponId=1&qty=1").get("orderNo").getAsString();
        p.run("tap emall_rl");
        Matcher pay = Pattern.compile("link (\\S*/order/payOrder.action\\?orderNo=" + orderNo + ") ").matcher(ChatTest.shown(p, "orderNo=" + orderNo));
        assertTrue(pay.find());
        // Following the pay link leaves the web page for MyPayActivity, which receives the order
        // number and the type "activity".
        p.run("link " + pay.group(1));
        assertEquals("MyPayActivity", p.topName());
        assertEquals(orderNo, p.top().getIntent().getStringExtra("orderNo"));
        assertEquals("activity", p.top().getIntent().getStringExtra("orderType"));
    }

    @Test
    public void payLinkWithoutAnOrderNoStaysOnThePage() throws Exception {
        Phone p = discover("13922000055").run("tap information_rl");
        // A pay link without an order number is not turned into a payment screen. The web view
        // stays on top, still showing the article page.
        p.run("link https://im.clinic.example/order/payOrder.action");
        assertEquals("WebViewActivity", p.topName());
        String page = "page https://im.patient-app.example/article.action?patientAccountNo=13922000055";
        assertTrue(ChatTest.shown(p, page).contains(page));
    }
}
