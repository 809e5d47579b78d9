// Stand-in for Crashlytics (crash reporting, not served by any registry): calls go to the core of
// the kit that Fabric.with started; before that, or with the core disabled, they are dropped.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

public class Crashlytics extends Fabric.Kit {
    private static String userIdentifier;
    public final CrashlyticsCore core;

    Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }

    private static void collect(String line) {
        Crashlytics kit = getInstance();
        if (kit != null) {
            kit.core.collect("[" + userIdentifier + "] " + line);
        }
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void log(String message) {
        collect(message);
    }

    public static void log(int priority, String tag, String message) {
        collect(priority + " " + tag + ": " + message);
    }

    public static void logException(Throwable throwable) {
        collect(Log.getStackTraceString(throwable));
    }

    public static class Builder {
        private CrashlyticsCore core = new CrashlyticsCore.Builder().build();

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core);
        }
    }
}
