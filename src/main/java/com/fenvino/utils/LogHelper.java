/*
 * Forwards error messages to Android's Log.e under the given tag.
 */
package com.fenvino.utils;

import android.util.Log;

public final class LogHelper {
    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
