/*
 * Formats byte counts as short readable strings, and converts density-independent pixels to device
 * pixels from the display metrics.
 */
package com.garrivik.proxmoxclient.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class UnitHelper {
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // exp is the largest power of unit not above bytes. For example, 900000 with si gives
        // log(900000)/log(1000) ≈ 1.98, so exp is 1.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // Switch to the next unit once the value would exceed 800
        if (bytes / Math.pow(unit, exp) > 800.0)
            exp++;
        // exp is at least 1 because bytes >= unit here, and binary units add "i", as in "KiB".
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        String result = String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
        return result.trim();
    }

    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // At the 160 dpi baseline one dp is one pixel, so at 480 dpi 10 dp gives 30 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }
}
