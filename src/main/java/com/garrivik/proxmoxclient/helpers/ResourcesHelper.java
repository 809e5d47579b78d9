/*
 * Looks up string and string-array resources in the app's own package by resource name at run
 * time, using getIdentifier to turn the name into an ID before reading it.
 */
package com.garrivik.proxmoxclient.helpers;

import android.content.Context;

public class ResourcesHelper {
    public static String getStringResourceByName(Context context, String aString) {
        String packageName = context.getPackageName();
        // getIdentifier returns 0 when no string of that name exists, and getString then throws
        // rather than returning text.
        int resId = context.getResources().getIdentifier(aString, "string", packageName);
        return context.getString(resId);
    }

    public static String[] getStringArrayResourceByName(Context context, String aArray) {
        String packageName = context.getPackageName();
        int resId = context.getResources().getIdentifier(aArray, "array", packageName);
        return context.getResources().getStringArray(resId);
    }
}
