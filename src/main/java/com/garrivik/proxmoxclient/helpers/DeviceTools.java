/*
 * Returns the platform's ANDROID_ID unchanged; MigrationWizard uses it as the secret for the
 * legacy servers file.
 */
package com.garrivik.proxmoxclient.helpers;

import android.content.Context;
import android.provider.Settings;

public class DeviceTools {

    public static String getDeviceUniqueID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
