/*
 * Starts in-app billing purchases and ownership checks for two products: a subscription
 * ("proxmox_pro_subscription") and a one-time lifetime item ("aproxpro"). Each public method
 * creates its own IabHelper and starts its setup asynchronously. Only after setup reports success
 * does it launch a purchase flow or an inventory query. The outcome reaches the caller through the
 * small callback interfaces below, from inside the helper's listeners, never as a return value. No
 * state is shared between calls apart from the key field, so each call runs independently of the
 * others.
 */
package com.garrivik.proxmoxclient.billing;

import android.app.Activity;
import android.content.Context;

import com.garrivik.proxmoxclient.helpers.DebugUtils;

public class BillingConnector  {

    /**
     * Receives the outcome of a purchase flow: true when the flow finished with a non-failure
     * result, false when the result was a failure.
     */
    public interface PurchaseResponse {
        void Response(boolean isSuccess);
    }

    /**
     * Receives the answer of an ownership check: true when the queried product is in the user's
     * inventory.
     */
    public interface OnCheckSubscriptionResponse {
        void PROResponse(boolean isPro);
    }

    /**
     * Encoded public key passed to every IabHelper this class creates.
     */
    private String base64EncodedPublicKey = "YOUR_BASE64_PUBLIC_KEY";

    /**
     * Buys the subscription product. The finished-listener is built before setup starts so the
     * setup callback can hand it straight to launchPurchaseFlow. The Activity is required because
     * the purchase flow is started from it. An exception thrown while launching is only logged.
     */
    public void PurchasePRO(Activity context, PurchaseResponse response) {
        final Activity c = context;
        IabHelper mHelper = new IabHelper(context, base64EncodedPublicKey);
        IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                // A failed result reports false and returns early, so the success callback below
                // does not also fire.
                if (result.isFailure()) {
                    response.Response(false);
                    DebugUtils.e("Aprox - Bill", "Error purchasing: " + result);
                    return;
                }
                response.Response(true);
                DebugUtils.d("Aprox - Bill", "Purchased: " + result);
            }
        };
        // startSetup completes asynchronously, so the purchase flow can only be launched from
        // inside this callback, once the result is a success.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    DebugUtils.e("Aprox - Bill", "Problem setting up In-app Billing: " + result);
                    return;
                }
                try {
                    mHelper.launchPurchaseFlow(c, "proxmox_pro_subscription", 10001, mPurchaseFinishedListener, "YOUR_DEVELOPER_PAYLOAD");
                }catch(Exception ex){
                    DebugUtils.e("Aprox - Bill","Error purchasing: ",ex);
                }
            }
        });
    }

    /**
     * Same sequence as PurchasePRO, but for the one-time "aproxpro" product; the two methods
     * differ only in the product ID.
     */
    public void PurchasePROLifetime(Activity context, PurchaseResponse response) {
        final Activity c = context;
        IabHelper mHelper = new IabHelper(context, base64EncodedPublicKey);
        IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                if (result.isFailure()) {
                    response.Response(false);
                    DebugUtils.e("Aprox - Bill","Error purchasing: " + result);
                    return;
                }
                response.Response(true);
                DebugUtils.d("Aprox - Bill","Purchased: " + result);
            }
        };
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    DebugUtils.e("Aprox - Bill", "Problem setting up In-app Billing: " + result);
                    return;
                }
                try {
                    mHelper.launchPurchaseFlow(c, "aproxpro", 10001, mPurchaseFinishedListener, "YOUR_DEVELOPER_PAYLOAD");
                }catch(Exception ex){
                    DebugUtils.e("Aprox - Bill","Error purchasing: ",ex);
                }
            }
        });
    }

    /**
     * Asks whether the subscription product is owned. Setup failure, an exception when starting
     * the query, and a failed query all answer false, so the caller is not left waiting on any of
     * those paths.
     */
    public void CheckSubscriptions(Context context, OnCheckSubscriptionResponse resp) {
        IabHelper mHelper = new IabHelper(context, base64EncodedPublicKey);
        IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (result.isFailure()) {
                    resp.PROResponse(false);
                    DebugUtils.e("Aprox - Bill", "Problem checking subscriptions: " + result);
                    return;
                }
                // hasPurchase is true only when the inventory holds a purchase for this ID. The
                // log line below reads "PRO activated" even when b is false.
                boolean b = inventory.hasPurchase("proxmox_pro_subscription");
                resp.PROResponse(b);
                DebugUtils.d("Aprox - Bill", "PRO activated");
            }

        };

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    DebugUtils.e("Aprox - Bill", "Problem setting up In-app Billing: " + result);
                    resp.PROResponse(false);
                    return;
                }
                try {
                    // The query also runs asynchronously and answers through
                    // mGotInventoryListener. Only an exception thrown synchronously by this call
                    // is caught here.
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }catch(Exception ex){
                    resp.PROResponse(false);
                    DebugUtils.e("Aprox - Bill","Error checking: ",ex);
                }
            }
        });
    }

    /**
     * Same sequence as CheckSubscriptions, but for the lifetime ID "aproxpro"; BillingIntermediate
     * runs this check first.
     */
    public void CheckLifetime(Context context, OnCheckSubscriptionResponse resp) {
        IabHelper mHelper = new IabHelper(context, base64EncodedPublicKey);
        IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (result.isFailure()) {
                    resp.PROResponse(false);
                    DebugUtils.e("Aprox - Bill","Problem checking lifetime: " + result);
                    return;
                }
                boolean b = inventory.hasPurchase("aproxpro");
                resp.PROResponse(b);
                DebugUtils.d("Aprox - Bill","PRO activated");
            }

        };

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    resp.PROResponse(false);
                    DebugUtils.e("Aprox - Bill", "Problem setting up In-app Billing: " + result);
                    return;
                }
                try {
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }catch(Exception ex){
                    resp.PROResponse(false);
                    DebugUtils.e("Aprox - Bill","Error checking: ",ex);
                }
            }
        });
    }
}
