// Stand-in for the in-app billing helper, a client of the store's billing service (which can't be
// had here). It answers unpaid: setup succeeds, an inventory query finds no purchase, and a
// purchase flow ends in a failure result. Listeners run on the main thread, as the store's replies
// are delivered there. Only code among the tests adds an owned product (to ownedSkus).
package com.garrivik.proxmoxclient.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {
    static final Set<String> ownedSkus = new HashSet<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        mainThread.post(() -> listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful.")));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        for (String sku : ownedSkus) {
            inventory.addPurchase(new Purchase(sku));
        }
        mainThread.post(() -> listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."), inventory));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        mainThread.post(() -> listener.onIabPurchaseFinished(new IabResult(IabResult.ERROR, "No purchase can be made here: " + sku), null));
    }
}
