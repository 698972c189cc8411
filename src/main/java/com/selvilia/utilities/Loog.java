/*
 * Each of the six methods writes msg under tag at its own Android log level. When isRuntimeLog is
 * true, it also passes msg and context to Utils.appendLog.
 */
package com.selvilia.utilities;

import android.content.Context;
import android.util.Log;

import com.selvilia.mibox_app.Utils;

public class Loog {
    /**
     * context is used only on the appendLog path, so it is not touched when isRuntimeLog is false.
     */
    public static void v(
        Context context,
        String tag,
        String msg,
        boolean isRuntimeLog,
        boolean isImportant
    ) {
        Log.v(tag, msg);
        if (isRuntimeLog)
            Utils.appendLog(msg, context);
    }
    public static void d(
        Context context,
        String tag,
        String msg,
        boolean isRuntimeLog,
        boolean isImportant
    ) {
        Log.d(tag, msg);
        if (isRuntimeLog)
            Utils.appendLog(msg, context);
    }
    public static void i(
        Context context,
        String tag,
        String msg,
        boolean isRuntimeLog,
        boolean isImportant
    ) {
        Log.i(tag, msg);
        if (isRuntimeLog)
            Utils.appendLog(msg, context);
    }
    public static void w(
        Context context,
        String tag,
        String msg,
        boolean isRuntimeLog,
        boolean isImportant
    ) {
        Log.w(tag, msg);
        if (isRuntimeLog)
            Utils.appendLog(msg, context);
    }
    public static void e(
        Context context,
        String tag,
        String msg,
        boolean isRuntimeLog,
        boolean isImportant
    ) {
        Log.e(tag, msg);
        if (isRuntimeLog)
            Utils.appendLog(msg, context);
    }
    public static void wtf(
        Context context,
        String tag,
        String msg,
        boolean isRuntimeLog,
        boolean isImportant
    ) {
        // Log.wtf is Android's level for conditions that should never happen, and the system may
        // act on it more severely than on Log.e.
        Log.wtf(tag, msg);
        if (isRuntimeLog)
            Utils.appendLog(msg, context);
    }
}
