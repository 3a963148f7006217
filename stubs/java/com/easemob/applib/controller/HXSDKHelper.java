// Stand-in for the Easemob demo's SDK helper: starts the SDK stand-in and keeps the signed-in IM account.
package com.easemob.applib.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;

public class HXSDKHelper {
    private static HXSDKHelper me;
    protected Context appContext;

    public HXSDKHelper() {
        me = this;
    }

    public static HXSDKHelper getInstance() {
        return me;
    }

    public synchronized boolean onInit(Context context) {
        appContext = context.getApplicationContext();
        EMChatManager.getInstance().init(appContext);
        return true;
    }

    private SharedPreferences prefs() {
        return appContext.getSharedPreferences("easemob", Context.MODE_PRIVATE);
    }

    /** Signed in, here or in an earlier run of the app. */
    public boolean isLogined() {
        return EMChatManager.getInstance().isLoggedIn();
    }

    public String getHXId() {
        return prefs().getString("hxid", EMChatManager.getInstance().getCurrentUser());
    }

    public void setHXId(String hxId) {
        prefs().edit().putString("hxid", hxId).commit();
    }

    public String getPassword() {
        return prefs().getString("pwd", null);
    }

    public void setPassword(String password) {
        prefs().edit().putString("pwd", password).commit();
    }

    public void logout(EMCallBack callback) {
        EMChatManager.getInstance().logout();
        if (callback != null) callback.onSuccess();
    }
}
