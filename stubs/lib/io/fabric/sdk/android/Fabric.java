// Stand-in for Fabric's SDK start-up (not served by any registry): it only keeps the kits that the
// app hands it, so that the crash-reporting stand-in can be reached.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static List<Kit> kits = Arrays.asList();

    public static abstract class Kit {
    }

    public static void with(Context context, Kit... kitsToStart) {
        kits = Arrays.asList(kitsToStart);
    }

    public static <T extends Kit> T getKit(Class<T> type) {
        for (Kit kit : kits) {
            if (type.isInstance(kit)) {
                return type.cast(kit);
            }
        }
        return null;
    }
}
