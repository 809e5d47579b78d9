/*
 * Merges the two ownership checks into one Promise. The lifetime item is queried first, and the
 * subscription is queried only when the lifetime answer is false. The Promise resolves true if
 * either product is owned. Otherwise it is cancelled with a "No Pro" exception, so callers treat
 * cancellation as "not pro".
 */
package com.garrivik.proxmoxclient.billing;

import android.content.Context;

import com.garrivik.proxmoxclient.helpers.Promise;

public class BillingIntermediate {
    public static Promise<Boolean> checkPro(Context context) {
        Promise<Boolean> activity = new Promise<>();
        activity.run((resolve) -> {
            BillingConnector connector = new BillingConnector();
            // The subscription query starts only after the lifetime answer arrives, so the two
            // queries never overlap and an owned lifetime item skips the second query entirely.
            connector.CheckLifetime(context, (isLifetime) -> {
                if (isLifetime) {
                    resolve.resolve(true);
                } else {
                    connector.CheckSubscriptions(context, (isSub) -> {
                        if (isSub) {
                            resolve.resolve(true);
                        } else {
                            resolve.cancel(new Exception("No Pro"));
                        }
                    });
                }
            });
        });
        return activity;
    }
}
