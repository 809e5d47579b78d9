/*
 * Decides certificate trust for ApiClient's HTTPS connections by comparing a presented chain with
 * certificates saved in the app database. Client and server checks both run checkChain. checkChain
 * converts the chain to TrustedCertificate objects and throws UntrustedCertificateException,
 * carrying the raw chain, when TrustedCertificate.isChainTrusted rejects it.
 */
package com.garrivik.proxmoxclient.pve;

import android.content.Context;

import com.garrivik.proxmoxclient.helpers.DBHelper;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class CustomX509TrustManager implements X509TrustManager {
    private Context context;
    public CustomX509TrustManager(Context context) {
        this.context = context;
    }
    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        checkChain(x509Certificates);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        checkChain(x509Certificates);
    }

    /**
     * Opens a new DBHelper on every check and closes it once the trusted list is read, so
     * certificates stored between requests are seen on the next handshake.
     */
    void checkChain(X509Certificate[] chain) throws CertificateException {
        TrustedCertificate[] certificates = TrustedCertificate.fromX509Chain(chain);
        DBHelper dbHelper = new DBHelper(context);
        TrustedCertificate[] trustedCertificates = dbHelper.getTrustedCerts();
        dbHelper.close();
        if (!TrustedCertificate.isChainTrusted(trustedCertificates, certificates))
            throw new UntrustedCertificateException(chain);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}
