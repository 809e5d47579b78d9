package com.garrivik.proxmoxclient.helpers;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackagingTools {
    /**
     * True when the package manager knows an installed package of that name.
     */
    public static boolean appInstalledOrNot(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
