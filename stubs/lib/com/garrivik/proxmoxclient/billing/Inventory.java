// Part of the stand-in for the in-app billing helper (a client of the store's billing service,
// which can't be had here): the products the user owns.
package com.garrivik.proxmoxclient.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }
}
