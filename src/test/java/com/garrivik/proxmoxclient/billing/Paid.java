package com.garrivik.proxmoxclient.billing;

/** Makes the billing stand-in answer paid (lifetime PRO) for the tests that begin behind the PRO check. */
public final class Paid {
    public static void on() {
        IabHelper.ownedSkus.add("aproxpro");
    }

    /** Static state outlives a test in the Robolectric sandbox, so every test that called on() calls this in @After. */
    public static void off() {
        IabHelper.ownedSkus.clear();
    }
}
