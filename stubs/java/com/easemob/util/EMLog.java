// Stand-in for the Easemob SDK's log helper.
package com.easemob.util;

import android.util.Log;

public class EMLog {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
