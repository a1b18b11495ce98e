/*
 * The app's one logging call: writes a message to Android's log under the given tag at the given
 * priority (android.util.Log levels, e.g. 3 = Log.DEBUG).
 */
package com.cyderel.smalloffice;

public class BGLog {

    public static void Log(String tag, String msg, int level) {
        android.util.Log.println(level, tag, msg);
    }
}
