/*
 * On launch, opens the local database with this activity as its upgrade listener, then picks the
 * next screen and always finishes itself. On first use it creates a home-screen shortcut, clears
 * the first-use flag and opens the first-use screen. Otherwise, if the chat SDK reports a login
 * whose id contains the stored login name, it hands the launching intent to IndexActivity. In
 * every other case it opens the login screen. The handler and gotoLogin give further routes: one
 * driven by message codes, one by a per-user first-login flag.
 */
package com.brirovik.patient.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chat.LoadingActivity;
import com.brirovik.patient.application.MyApplication;
import com.brirovik.util.NetworkUtil;
import com.brirovik.util.ShortcutUtils;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class SplashActivity extends BaseActivity implements FinalDb.DbUpdateListener {
    private final int SPLASH_DISPLAY_LENGHT = 2000;
    private Context context;
    private String loginName, loginPassword;
    Intent chatServer;
    /**
     * Message codes: 1 does nothing, 2 shows a toast (network down, or auto-login failed) and then
     * opens login, 3 and 4 open the index, and any other code opens login.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    break;
                case 2:
                    if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
                        Toast.makeText(context, "请检查网络是否正常", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, "自动登录失败", Toast.LENGTH_SHORT).show();
                    }
                    gotoLoginActivity();
                    break;
                case 3:
                    goToIndex();
                    break;
                case 4:
                    goToIndex();
                    break;
                default:
                    gotoLoginActivity();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);
        context = this;
        // Opens or creates "afinal.db" at schema version 2 with this activity as the
        // DbUpdateListener, so onUpgrade below receives the database when an older version is
        // found on disk.
        FinalDb.create(MyApplication.getInstance(), "afinal.db", true, 2, this);
        SharedPreferences sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        loginName = sharedata.getString("loginname", "");
        Boolean isFirstUse = sharedata.getBoolean("newfirstuse", true);
        if (isFirstUse) {
            ShortcutUtils.createShortCut(this, R.drawable.ic_launcher, R.string.app_name);
            // commit writes synchronously, so the flag is saved before the activity finishes.
            sharedata.edit().putBoolean("newfirstuse", false).commit();
            Intent intent = new Intent();
            intent.setAction("com.brirovik.patient.activity.firstuse");
            startActivity(intent);
            finish();
        } else {
            // loginName falls back to "" and is never null here; with that empty name, indexOf on
            // the next line returns 0, so any logged-in chat id takes the index branch.
            if (HXSDKHelper.getInstance().isLogined() && loginName != null) {
                HXSDKHelper.getInstance().getHXId();
                // The match is a substring test: a chat id "abc123" matches the stored name "123".
                if (HXSDKHelper.getInstance().getHXId().indexOf(loginName) >= 0) {
                    // 已登录且环信账号与本地用户一致时直接进入主页
                    Intent intent = getIntent();
                    // Reusing the launching intent keeps its extras and data when IndexActivity
                    // starts.
                    intent.setClass(this, IndexActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    gotoLoginActivity();
                }
            } else {
                gotoLoginActivity();
            }
        }
    }

    /**
     * Opens the login screen through its implicit action with NEW_TASK, then finishes this
     * activity so Back does not return to the splash.
     */
    private void gotoLoginActivity() {
        Intent intent = new Intent();
        intent.setAction("com.brirovik.patient.activity.login");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        ((Activity) context).finish();
    }

    /**
     * An empty stored name opens login. Otherwise the per-user key "emchatfirstuse"+name decides:
     * for name "u1" the key is "emchatfirstuseu1". While that flag is unset (defaulting to true),
     * it opens LoadingActivity with USERID, else it goes to the index.
     */
    private void gotoLogin(Context context) {
        SharedPreferences sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        loginName = sharedata.getString("loginname", "");
        if (loginName.equals("")) {
            gotoLoginActivity();
        } else {
            boolean isFirstLogin = sharedata.getBoolean("emchatfirstuse" + loginName, true);
            if (isFirstLogin) {
                Intent intent = new Intent(this, LoadingActivity.class);
                intent.putExtra("USERID", loginName);
                startActivity(intent);
                finish();
            } else {
                goToIndex();
            }
        }
    }

    /**
     * Rewrites the launching intent's action and marks it with fromSplash=true, so the receiving
     * screen can tell where it came from.
     */
    private void goToIndex() {
        Intent intent = getIntent();
        intent.setAction("com.brirovik.patient.activity.index");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("fromSplash", true);
        context.startActivity(intent);
        ((Activity) context).finish();
    }

    /**
     * Asks for at most 30 running services, logs each class name and compares each with className
     * exactly. It returns false when the list is empty and true on the first match.
     */
    public static boolean isServiceRunning(Context mContext, String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(30);
        if (!(serviceList.size() > 0)) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            Log.e("service name", serviceList.get(i).service.getClassName());
            if (serviceList.get(i).service.getClassName().equals(className) == true) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM t_chat_record LIMIT 0", null);
            if (cursor != null) {
                if (cursor.getColumnIndex("fromUserName") == -1) {
                    //如果该字段不存在，添加一个字段，否则不添加。 
                    db.execSQL("alter table t_chat_record add fromUserName varchar(50)");
                    db.execSQL("alter table t_chat_record add toUserName varchar(50)");
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
