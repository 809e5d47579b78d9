/*
 * Sends each message both to Logcat and to the Crashlytics log, and the overloads taking a
 * Throwable also record it as a non-fatal exception.
 */
package com.garrivik.proxmoxclient.helpers;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class DebugUtils {

    /**
     * The message is logged before the exception is recorded.
     */
    public static void e(String tag, String message, Throwable throwable){
        e(tag, message);
        Crashlytics.logException(throwable);
    }

    public static void e(String tag, String message){
        Log.e(tag, message);
        Crashlytics.log(10, tag, message);
    }

    public static void d(String tag, String message, Throwable throwable){
        d(tag, message);
        Crashlytics.logException(throwable);
    }

    public static void d(String tag, String message){
        Log.d(tag, message);
        Crashlytics.log(5, tag, message);
    }
}
