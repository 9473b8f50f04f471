/*
 * Sends debug messages to logcat under one fixed tag.
 */
package cn.com.selmelin.android.util;

import android.util.Log;

public class LogUtils {

    public static void d(String msg) {
        Log.d("wskh", msg);
    }
}
