/*
 * Stand-in for the platform's emergency-mode log helper, which is not available outside the
 * device build. It writes to android.util.Log with the two calls this project makes.
 */
package com.sec.android.emergencymode;

import android.util.Log;

public class Elog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }
}
