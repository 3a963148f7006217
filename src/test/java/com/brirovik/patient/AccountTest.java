package com.brirovik.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;

import com.brirovik.patient.application.MyApplication;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The account: register from the login screen, a forgotten password, the profile and sign-out, the city, the update check. */
@RunWith(AppRunner.class)
public class AccountTest {

    private static SharedPreferences prefs() {
        return Phone.app().getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    private static Phone loginScreen() throws Exception {
        prefs().edit().putBoolean("newfirstuse", false).commit();
        return new Phone().launch();
    }

    /** The login screen's register or forgotten-password link, then the SMS code typed in with the password. */
    private static Phone validated(String link, String mobile, String password) throws Exception {
        Phone phone = loginScreen().run("tap " + link);
        assertEquals("ValidateCodeActivity", phone.topName());
        phone.run("type login_phone_no " + mobile).run("tap get_validate_btn").until(() -> phone.text("get_validate_btn").endsWith("秒后重新获取"));
        assertTrue(phone.text("get_validate_btn").endsWith("秒后重新获取"));
        return phone.run("type login_validate_code " + StubServer.ensureStarted().store.smsCode(mobile))
                .run("type login_secret_code " + password);
    }

    /** The profile screen of a new account, with everything but the picture and the invitation code filled in. */
    private static Phone profileFilled(String mobile) throws Exception {
        Phone phone = validated("login_tv_register", mobile, "pass01").run("tap register_btn_code_submit").untilTop("RegisterActivity");
        phone.run("type register_et_fullname 李四").run("tap register_sp_sex").run("row listview 1");
        phone.run("tap register_sp_marriage").run("row listview 1");
        phone.run("tap register_tv_birthday");
        ((WheelView) phone.find("id_year")).setCurrentItem(36);
        ((WheelView) phone.find("id_month")).setCurrentItem(2);
        ((WheelView) phone.find("id_date")).setCurrentItem(6);
        phone.run("tap btn_confirm").run("tap register_tv_location").run("tap btn_confirm");
        assertEquals("女", phone.text("register_sp_sex"));
        assertEquals("已婚", phone.text("register_sp_marriage"));
        assertEquals("1985-03-07", phone.text("register_tv_birthday"));
        assertEquals("湖北省 , 武汉市", phone.text("register_tv_location"));
        return phone;
    }

    @Test
    public void registerFromTheLoginScreen() throws Exception {
        String mobile = "13925000001";
        Phone phone = profileFilled(mobile);
        File png = new File(System.getProperty("java.io.tmpdir"), "avatar-" + mobile + ".png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        phone.run("tap account_iv_pic").run("tap gl_choose_img").run("reply " + png.getAbsolutePath());
        assertEquals("CropImageActivity", phone.topName());
        phone.run("tap gl_modify_avatar_save");
        assertNotNull(((ImageView) phone.find("account_iv_pic")).getDrawable());
        phone.run("type register_et_invitation RX2026").run("tap register_tv_submit");
        phone.untilTop("IndexActivity");
        assertEquals(1, shadowOf((NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE)).size());
        phone.untilToast("注册成功");

        JsonObject p = Phone.post("getPatient", "fromAccountNo=" + mobile);
        assertEquals("李四", p.get("fullName").getAsString());
        assertEquals("1985-03-07", p.get("birthday").getAsString());
        assertEquals("武汉市", p.get("cityName").getAsString());
        assertEquals("RX2026", p.get("invitationCode").getAsString());
        assertTrue(StubServer.ensureStarted().store.media.containsKey(p.get("pic").getAsString()));
        assertEquals("pass01", StubServer.ensureStarted().store.passwords.get(mobile));
    }

    @Test
    public void agreementOpensFromTheRegisterScreen() throws Exception {
        Phone phone = loginScreen().run("tap login_tv_register").run("tap login_tv_agreement").untilTop("AgreementActivity");
        phone.until(() -> phone.text("title_tv").length() > 0);
        assertEquals("用户协议", phone.text("title_tv"));
    }

    @Test
    public void wrongInvitationCodeStopsTheRegistration() throws Exception {
        String mobile = "13925000002";
        Phone phone = profileFilled(mobile);
        phone.run("type register_et_invitation NOPE").run("tap register_tv_submit");
        phone.untilToast("验证码无效,请重新输入");
        assertEquals("RegisterActivity", phone.topName());
        assertEquals("FAI", Phone.post("getPatient", "fromAccountNo=" + mobile).get("errorCode").getAsString());
    }

    @Test
    public void registerScreenRefusesWhatIsWrongOrMissing() throws Exception {
        Phone phone = loginScreen();
        Phone.register("13925000003", "pass03");
        phone.run("tap login_tv_register");
        phone.run("type login_phone_no 13925000003").run("tap get_validate_btn");
        phone.untilToast("该手机号已注册，请直接登录");
        phone.run("type login_phone_no 13925000004").run("tap get_validate_btn");
        phone.until(() -> StubServer.ensureStarted().store.smsCode("13925000004") != null);
        phone.run("type login_validate_code 123").run("type login_secret_code pass04").run("tap register_btn_code_submit");
        assertEquals("请输入6位验证码", ShadowToast.getTextOfLatestToast());
        phone.run("type login_secret_code pass").run("tap register_btn_code_submit");
        assertEquals("请设置不少于6位登录密码", ShadowToast.getTextOfLatestToast());
        String wrong = "000000".equals(StubServer.ensureStarted().store.smsCode("13925000004")) ? "111111" : "000000";
        phone.run("type login_validate_code " + wrong).run("type login_secret_code pass04").run("tap register_btn_code_submit");
        phone.untilToast("验证码错误");
        assertEquals("ValidateCodeActivity", phone.topName());

        phone.run("type login_validate_code " + StubServer.ensureStarted().store.smsCode("13925000004")).run("tap register_btn_code_submit").untilTop("RegisterActivity");
        phone.run("type register_et_fullname 王-五!").run("tap register_tv_submit");
        assertEquals("王五", phone.text("register_et_fullname"));
        assertEquals("请选择性别", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgottenPasswordIsReset() throws Exception {
        String mobile = "13925000005";
        StubServer.ensureStarted();
        Phone.register(mobile, "oldpw1");
        Phone phone = validated("login_tv_forget_password", mobile, "newpw1");
        assertEquals("重置密码", phone.text("title_tv"));
        phone.run("tap register_btn_code_submit").untilTop("IndexActivity");
        assertEquals(mobile, prefs().getString("loginname", ""));

        MyApplication.getInstance().logout(null);
        phone.launch().run("type login_accountno " + mobile).run("type login_password oldpw1").run("tap login_btn_submit");
        phone.until(() -> phone.text("login_tv_tip").length() > 0);
        assertEquals("LoginActivity", phone.topName());
        assertTrue(phone.text("login_tv_tip").contains("用户名或密码不正确"));
        phone.run("type login_password newpw1").run("tap login_btn_submit").untilTop("IndexActivity");
    }

    @Test
    public void forgottenPasswordOfAnUnknownNumberIsRefused() throws Exception {
        Phone phone = loginScreen().run("tap login_tv_forget_password");
        phone.run("type login_phone_no 13925000006").run("tap get_validate_btn");
        phone.untilToast("该手机号尚未注册");
        assertEquals("获取验证码", phone.text("get_validate_btn"));
    }

    @Test
    public void profileShowsThePatientAndExitSignsOut() throws Exception {
        String mobile = "13925000007";
        Phone phone = new Phone().signIn(mobile, "pass07").untilTop("IndexActivity").settle(300);
        // The profile that the loading and main screens fetch and send at start stays out of the log.
        for (String tag : new String[] {"获得患者个人信息", "请求"}) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) assertFalse(item.msg, item.msg.contains(mobile));
        }
        phone.run("tap 我的");
        assertEquals(mobile, phone.text("account_tv_account_no"));
        assertEquals("张三", phone.text("account_tv_fullname"));
        phone.run("tap account_rl").untilTop("AccountActivity").until(() -> phone.text("account_tv_fullname").length() > 0);
        assertEquals("张三", phone.text("account_tv_fullname"));
        assertEquals(mobile, phone.text("account_tv_account_no"));
        phone.run("tap account_button_exit");
        assertEquals("LoginActivity", phone.topName());
        assertEquals("LoginActivity", phone.run("launch").topName());
    }

    @Test
    public void choosingAnOpenCityStoresIt() throws Exception {
        Phone phone = new Phone().signIn("13925000008", "pass08").untilTop("IndexActivity");
        phone.run("tap 医生").untilTop("OpenCityActivity").until(() -> ((ListView) phone.find("open_city_lv")).getCount() > 0);
        phone.run("row open_city_lv 0");
        assertEquals("IndexActivity", phone.topName());
        assertEquals("1673", prefs().getString("cityId", ""));
        assertEquals("武汉", prefs().getString("cityName", ""));
        assertEquals("武汉", phone.text("doctorlist_tv_city"));
    }

    @Test
    public void updateCheckAsksOnlyForANewerVersionNotIgnoredAndDownloadsIt() throws Exception {
        JsonObject v = StubServer.ensureStarted().store.seed.getAsJsonObject("version");
        String current = v.get("version").getAsString();
        try {
            v.addProperty("version", "1.2.0");
            Phone phone = new Phone().signIn("13925000009", "pass09").untilTop("IndexActivity");
            phone.until(AccountTest::dialogShown);
            assertEquals("最新版本:1.2.0", phone.text("tv_main_newVersionCode"));
            phone.run("tap btn_main_update");
            phone.untilToast("下载完毕,请查看通知栏");
            String url = v.get("url").getAsString();
            assertTrue(new File(Environment.getExternalStorageDirectory(), url.substring(url.lastIndexOf('/') + 1)).length() > 0);
            // Not ignored: the next start asks again.
            phone.run("launch").until(AccountTest::dialogShown);
            phone.run("tap cb_main_isIgnore").run("tap btn_main_cancel");
            assertEquals("1.2.0", prefs().getString("ignoreVersion", ""));
            phone.run("launch").settle(1000);
            assertFalse(dialogShown());
            // A two-part version newer than the installed 1.0 is asked for as well.
            v.addProperty("version", "1.1");
            phone.run("launch").until(AccountTest::dialogShown);
            assertEquals("最新版本:1.1", phone.text("tv_main_newVersionCode"));
        } finally {
            v.addProperty("version", current);
        }
    }

    private static boolean dialogShown() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void laterStartSignedInGoesStraightToTheMainScreen() throws Exception {
        Phone phone = new Phone().signIn("13925000010", "pass10").untilTop("IndexActivity").run("launch").settle(1000);
        assertEquals("IndexActivity", phone.topName());
        assertFalse(dialogShown());
    }
}
