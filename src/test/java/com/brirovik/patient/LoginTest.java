/*
 * Signs in through the login screen as a user would, using Phone to make the account on the
 * server, launch the app and type. One case waits for the main activity; the other types a wrong
 * password and expects to stay on the login screen with a tip shown.
 */
package com.brirovik.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Sign in: the right password opens the app, a wrong one is refused on the login screen. */
@RunWith(AppRunner.class)
public class LoginTest {

    @Test
    public void rightPasswordOpensTheMainScreen() throws Exception {
        Phone phone = new Phone().signIn("13900000001", "secret1");
        assertEquals("IndexActivity", phone.settle(3000).topName());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Phone phone = new Phone();
        // register makes the account without launching, so the wrong password can be typed by hand
        // instead of through signIn.
        Phone.register("13900000002", "secret2");
        phone.launch();
        phone.run("type login_accountno 13900000002").run("type login_password wrong99").run("tap login_btn_submit").settle(1500);
        assertEquals("LoginActivity", phone.topName());
        assertTrue(((TextView) phone.find("login_tv_tip")).getText().length() > 0);
    }
}
