// Part of the stand-in for the in-app billing helper (a client of the store's billing service,
// which can't be had here): one owned product.
package com.garrivik.proxmoxclient.billing;

public class Purchase {
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
