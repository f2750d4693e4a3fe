/*
 * Writes debug messages to logcat under the single "ezcx" tag.
 */
package cn.seldenor.ezcx.client.apublic.utils;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "ezcx";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
