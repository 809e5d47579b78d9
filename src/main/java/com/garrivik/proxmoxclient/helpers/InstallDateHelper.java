/*
 * Reads the package's first-install and last-update times; if the package lookup throws, both fall
 * back to the current time, so callers always get a Date.
 */
package com.garrivik.proxmoxclient.helpers;

import android.content.Context;

import java.util.Date;

public class InstallDateHelper {

    public static Date getFirstInstallDate(Context context) {
        try {
            return new Date(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).firstInstallTime);
        } catch (Exception e) {
            return new Date();
        }
    }

    public static Date getUpdateDate(Context context) {
        try {
            return new Date(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).lastUpdateTime);
        } catch (Exception e) {
            return new Date();
        }
    }
}
