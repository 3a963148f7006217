package com.brirovik.patient;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The start: launched from the launcher, a first run shows the guide, then the login screen; a later run goes to login. */
@RunWith(AppRunner.class)
public class StartTest {

    @Test
    public void firstRunShowsTheGuideThenLogin() throws Exception {
        Phone phone = new Phone().launch();
        assertEquals("FirstUseActivity", phone.topName());
        phone.run("tap gotouse");
        assertEquals("LoginActivity", phone.topName());
    }

    @Test
    public void laterRunGoesToLogin() throws Exception {
        Phone.app().getSharedPreferences("data", Context.MODE_PRIVATE).edit().putBoolean("newfirstuse", false).commit();
        Phone phone = new Phone().launch();
        assertEquals("LoginActivity", phone.topName());
    }
}
