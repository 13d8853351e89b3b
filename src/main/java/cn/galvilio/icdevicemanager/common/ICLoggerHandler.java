/*
 * Writes Android log lines under one tag, each prefixed with the device MAC and a space.
 */
package cn.galvilio.icdevicemanager.common;

import android.util.Log;

public class ICLoggerHandler {
    private static final String TAG = "ICDevice";

    public static void logInfo(String mac, String msg) {
        Log.i(TAG, mac + " " + msg);
    }

    public static void logWarn(String mac, String msg) {
        Log.w(TAG, mac + " " + msg);
    }
}
