// Stand-in for Crashlytics' core (crash reporting, not served by any registry): it collects the log
// lines and exceptions that would be uploaded, only while it was built enabled. Nothing is sent.
package com.crashlytics.android.core;

import java.util.ArrayList;
import java.util.List;

public class CrashlyticsCore {
    public final boolean disabled;
    public final List<String> collected = new ArrayList<>();

    CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    public void collect(String line) {
        if (!disabled) {
            synchronized (collected) {
                collected.add(line);
            }
        }
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
