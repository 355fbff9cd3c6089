/*
 * Wraps android.util.Log behind one static switch that starts off. d, i and e print nothing until
 * setLogSwitch(true), and every caller in the process shares the switch.
 */
package com.mividex.yunbox;

import android.util.Log;

public class LogUtil {
    private static boolean logSwitch = false;

    public static void setLogSwitch(boolean logSwitch) {
        LogUtil.logSwitch = logSwitch;
    }

    public static void d(String tag, String msg) {
        if(logSwitch) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if(logSwitch) Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        if(logSwitch) Log.e(tag, msg);
    }
}
