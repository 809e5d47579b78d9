/*
 * Unit-level rules under connecting. These cover which certificate chains count as trusted against
 * a store, which realms need two-factor login, and how refused requests surface. The last test
 * adapts the app's Promise callbacks to a CompletableFuture so that a failure message can be read
 * synchronously.
 */
package com.garrivik.proxmoxclient;

import com.garrivik.proxmoxclient.helpers.DBHelper;
import com.garrivik.proxmoxclient.helpers.Promise;
import com.garrivik.proxmoxclient.pve.ApiClient;
import com.garrivik.proxmoxclient.pve.TrustedCertificate;
import com.garrivik.proxmoxclient.pve.resources.PveDomain;

import org.junit.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import pvestub.PveStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Rules under connecting and trusting a server: certificate chain trust, two-factor realms, failed API replies. */
public class PveRulesTest extends AppTestBase {

    /**
     * Each certificate is the two bytes {1, n}, so certificates differ only in n and equal n means
     * the same certificate.
     */
    private static TrustedCertificate[] certs(int... bytes) {
        TrustedCertificate[] certs = new TrustedCertificate[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            certs[i] = new TrustedCertificate(new byte[]{1, (byte) bytes[i]});
        }
        return certs;
    }

    @Test
    public void chainIsTrustedOnlyWhenEveryCertificateIsStored() {
        // With store (1,2), the chain (3,1,2) is trusted, while (1,3) and (3) are not. An empty
        // chain or an empty store is never trusted.
        assertTrue(TrustedCertificate.isChainTrusted(certs(3, 1, 2), certs(1, 2)));
        assertFalse(TrustedCertificate.isChainTrusted(certs(1, 3), certs(1, 2)));
        assertFalse(TrustedCertificate.isChainTrusted(certs(3), certs(1, 2)));
        assertFalse(TrustedCertificate.isChainTrusted(certs(), certs(1)));
        assertFalse(TrustedCertificate.isChainTrusted(certs(1), certs()));
    }

    @Test
    public void onlyRealmWithTfaIsTwoFactor() {
        PveDomain domain = new PveDomain();
        // A newly made PveDomain and an empty tfa both count as no two-factor; only a non-empty
        // value such as "oath" turns it on.
        assertFalse(domain.hasTwoFa());
        domain.tfa = "";
        assertFalse(domain.hasTwoFa());
        domain.tfa = "oath";
        assertTrue(domain.hasTwoFa());
    }

    /**
     * Completes with "no error" on success or with the error's message on failure; get throws
     * TimeoutException if neither comes within 15 seconds.
     */
    private static String failure(Promise<?> promise) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        promise.then(r -> result.complete("no error")).onError(e -> result.complete(e.getMessage()));
        return result.get(15, TimeUnit.SECONDS);
    }

    @Test
    public void refusedRequestsFailTheirPromise() throws Exception {
        // Replaces pve with a newly started instance before trusting its certificate, so the
        // client talks to this one.
        pve = new PveStandIn();
        pve.start(0);
        trustServerCertificate();
        ApiClient client = ApiClient.getInstance(context);
        String login = failure(client.Login(new DBHelper.Server("", pve.url(), "stand-in", "root", "wrong", "pam"), null));
        // A wrong password yields a message that starts with "Request failed." and contains the
        // 401 status.
        assertTrue(login, login.startsWith("Request failed.") && login.contains("401"));
        // The resources call made after that failed login fails with "Connection error.".
        assertEquals("Connection error.", failure(client.getResources()));
    }
}
