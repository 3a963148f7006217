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
import android.widget.TextView;

import com.brirovik.patient.application.MyApplication;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The account: register from the login screen, a forgotten password, the profile and sign-out, the city, the update check. */
@RunWith(AppRunner.class)
public class AccountTest {

    private static String top(Phone phone) {
        return phone.top().getClass().getSimpleName();
    }


    private static Phone until(Phone phone, String activity) throws Exception {
        phone.until(() -> activity.equals(top(phone)));
        assertEquals(activity, top(phone));
        return phone;
    }

    private static void toast(Phone phone, String text) throws Exception {
        phone.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private static SharedPreferences prefs() {
        return Phone.app().getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    private static Phone loginScreen() throws Exception {
        prefs().edit().putBoolean("newfirstuse", false).commit();
        return new Phone().launch();
    }

    private static String text(Phone phone, String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    /** The login screen's register or forgotten-password link, then the SMS code typed in with the password. */
    private static Phone validated(String link, String mobile, String password) throws Exception {
        Phone phone = loginScreen().run("tap " + link);
        assertEquals("ValidateCodeActivity", top(phone));
        phone.run("type login_phone_no " + mobile).run("tap get_validate_btn").until(() -> text(phone, "get_validate_btn").endsWith("秒后重新获取"));
        assertTrue(text(phone, "get_validate_btn").endsWith("秒后重新获取"));
        return phone.run("type login_validate_code " + StubServer.ensureStarted().store.smsCode(mobile))
                .run("type login_secret_code " + password);
    }

    /** The profile screen of a new account, with everything but the picture and the invitation code filled in. */
    private static Phone profileFilled(String mobile) throws Exception {
        Phone phone = until(validated("login_tv_register", mobile, "pass01").run("tap register_btn_code_submit"), "RegisterActivity");
        phone.run("type register_et_fullname 李四").run("tap register_sp_sex").run("row listview 1");
        phone.run("tap register_sp_marriage").run("row listview 1");
        phone.run("tap register_tv_birthday");
        ((WheelView) phone.find("id_year")).setCurrentItem(36);
        ((WheelView) phone.find("id_month")).setCurrentItem(2);
        ((WheelView) phone.find("id_date")).setCurrentItem(6);
        phone.run("tap btn_confirm").run("tap register_tv_location").run("tap btn_confirm");
        assertEquals("女", text(phone, "register_sp_sex"));
        assertEquals("已婚", text(phone, "register_sp_marriage"));
        assertEquals("1985-03-07", text(phone, "register_tv_birthday"));
        assertEquals("湖北省 , 武汉市", text(phone, "register_tv_location"));
        return phone;
    }

    @Test
    public void registerFromTheLoginScreen() throws Exception {
        String mobile = "13925000001";
        Phone phone = profileFilled(mobile);
        File png = new File(System.getProperty("java.io.tmpdir"), "avatar-" + mobile + ".png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        phone.run("tap account_iv_pic").run("tap gl_choose_img").run("reply " + png.getAbsolutePath());
        assertEquals("CropImageActivity", top(phone));
        phone.run("tap gl_modify_avatar_save");
        assertNotNull(((ImageView) phone.find("account_iv_pic")).getDrawable());
        phone.run("type register_et_invitation RX2026").run("tap register_tv_submit");
        until(phone, "IndexActivity");
        assertEquals(1, shadowOf((NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE)).size());
        toast(phone, "注册成功");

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
        Phone phone = until(loginScreen().run("tap login_tv_register").run("tap login_tv_agreement"), "AgreementActivity");
        phone.until(() -> text(phone, "title_tv").length() > 0);
        assertEquals("用户协议", text(phone, "title_tv"));
    }

    @Test
    public void wrongInvitationCodeStopsTheRegistration() throws Exception {
        String mobile = "13925000002";
        Phone phone = profileFilled(mobile);
        phone.run("type register_et_invitation NOPE").run("tap register_tv_submit");
        toast(phone, "验证码无效,请重新输入");
        assertEquals("RegisterActivity", top(phone));
        assertEquals("FAI", Phone.post("getPatient", "fromAccountNo=" + mobile).get("errorCode").getAsString());
    }

    @Test
    public void registerScreenRefusesWhatIsWrongOrMissing() throws Exception {
        Phone phone = loginScreen();
        Phone.register("13925000003", "pass03");
        phone.run("tap login_tv_register");
        phone.run("type login_phone_no 13925000003").run("tap get_validate_btn");
        toast(phone, "该手机号已注册，请直接登录");
        phone.run("type login_phone_no 13925000004").run("tap get_validate_btn");
        phone.until(() -> StubServer.ensureStarted().store.smsCode("13925000004") != null);
        phone.run("type login_validate_code 123").run("type login_secret_code pass04").run("tap register_btn_code_submit");
        assertEquals("请输入6位验证码", ShadowToast.getTextOfLatestToast());
        phone.run("type login_secret_code pass").run("tap register_btn_code_submit");
        assertEquals("请设置不少于6位登录密码", ShadowToast.getTextOfLatestToast());
        String wrong = "000000".equals(StubServer.ensureStarted().store.smsCode("13925000004")) ? "111111" : "000000";
        phone.run("type login_validate_code " + wrong).run("type login_secret_code pass04").run("tap register_btn_code_submit");
        toast(phone, "验证码错误");
        assertEquals("ValidateCodeActivity", top(phone));

        until(phone.run("type login_validate_code " + StubServer.ensureStarted().store.smsCode("13925000004")).run("tap register_btn_code_submit"), "RegisterActivity");
        phone.run("type register_et_fullname 王-五!").run("tap register_tv_submit");
        assertEquals("王五", text(phone, "register_et_fullname"));
        assertEquals("请选择性别", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgottenPasswordIsReset() throws Exception {
        String mobile = "13925000005";
        StubServer.ensureStarted();
        Phone.register(mobile, "oldpw1");
        Phone phone = validated("login_tv_forget_password", mobile, "newpw1");
        assertEquals("重置密码", text(phone, "title_tv"));
        until(phone.run("tap register_btn_code_submit"), "IndexActivity");
        assertEquals(mobile, prefs().getString("loginname", ""));

        MyApplication.getInstance().logout(null);
        phone.launch().run("type login_accountno " + mobile).run("type login_password oldpw1").run("tap login_btn_submit");
        phone.until(() -> text(phone, "login_tv_tip").length() > 0);
        assertEquals("LoginActivity", top(phone));
        assertTrue(text(phone, "login_tv_tip").contains("用户名或密码不正确"));
        until(phone.run("type login_password newpw1").run("tap login_btn_submit"), "IndexActivity");
    }

    @Test
    public void forgottenPasswordOfAnUnknownNumberIsRefused() throws Exception {
        Phone phone = loginScreen().run("tap login_tv_forget_password");
        phone.run("type login_phone_no 13925000006").run("tap get_validate_btn");
        toast(phone, "该手机号尚未注册");
        assertEquals("获取验证码", text(phone, "get_validate_btn"));
    }

    @Test
    public void profileShowsThePatientAndExitSignsOut() throws Exception {
        String mobile = "13925000007";
        Phone phone = until(new Phone().signIn(mobile, "pass07"), "IndexActivity").settle(300);
        phone.run("tap 我的");
        assertEquals(mobile, text(phone, "account_tv_account_no"));
        assertEquals("张三", text(phone, "account_tv_fullname"));
        until(phone.run("tap account_rl"), "AccountActivity").until(() -> text(phone, "account_tv_fullname").length() > 0);
        assertEquals("张三", text(phone, "account_tv_fullname"));
        assertEquals(mobile, text(phone, "account_tv_account_no"));
        phone.run("tap account_button_exit");
        assertEquals("LoginActivity", top(phone));
        assertEquals("LoginActivity", top(phone.run("launch")));
    }

    @Test
    public void choosingAnOpenCityStoresIt() throws Exception {
        Phone phone = until(new Phone().signIn("13925000008", "pass08"), "IndexActivity");
        until(phone.run("tap 医生"), "OpenCityActivity").until(() -> ((ListView) phone.find("open_city_lv")).getCount() > 0);
        phone.run("row open_city_lv 0");
        assertEquals("IndexActivity", top(phone));
        assertEquals("1673", prefs().getString("cityId", ""));
        assertEquals("武汉", prefs().getString("cityName", ""));
        assertEquals("武汉", text(phone, "doctorlist_tv_city"));
    }

    @Test
    public void updateCheckAsksOnlyForANewerVersionNotIgnoredAndDownloadsIt() throws Exception {
        JsonObject v = StubServer.ensureStarted().store.seed.getAsJsonObject("version");
        String current = v.get("version").getAsString();
        try {
            v.addProperty("version", "1.2.0");
            Phone phone = until(new Phone().signIn("13925000009", "pass09"), "IndexActivity");
            phone.until(AccountTest::dialogShown);
            assertEquals("最新版本:1.2.0", text(phone, "tv_main_newVersionCode"));
            phone.run("tap btn_main_update");
            toast(phone, "下载完毕,请查看通知栏");
            String url = v.get("url").getAsString();
            assertTrue(new File(Environment.getExternalStorageDirectory(), url.substring(url.lastIndexOf('/') + 1)).length() > 0);
            // Not ignored: the next start asks again.
            phone.run("launch").until(AccountTest::dialogShown);
            phone.run("tap cb_main_isIgnore").run("tap btn_main_cancel");
            assertEquals("1.2.0", prefs().getString("ignoreVersion", ""));
            phone.run("launch").settle(1000);
            assertFalse(dialogShown());
        } finally {
            v.addProperty("version", current);
        }
    }

    private static boolean dialogShown() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void laterStartSignedInGoesStraightToTheMainScreen() throws Exception {
        Phone phone = until(new Phone().signIn("13925000010", "pass10"), "IndexActivity").run("launch").settle(1000);
        assertEquals("IndexActivity", top(phone));
        assertFalse(dialogShown());
    }
}
