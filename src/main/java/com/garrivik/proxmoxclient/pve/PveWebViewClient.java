/*
 * Decides, inside a WebView, whether to accept a TLS certificate that failed normal checks: its
 * bytes are compared by SHA-1 digest with the certificates stored through DBHelper, and loading
 * goes on only on a match. The other overrides do nothing or defer to WebViewClient.
 */
package com.garrivik.proxmoxclient.pve;

import android.content.Context;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrivik.proxmoxclient.helpers.DBHelper;
import com.garrivik.proxmoxclient.helpers.DebugUtils;

import java.security.MessageDigest;
import java.util.Arrays;

public class PveWebViewClient extends WebViewClient {
    Context context;
    public PveWebViewClient(Context context)
    {
        this.context = context;
    }
    @Override
    public void onReceivedError(WebView view, int errorCode,  String description, String failingUrl) {
    }

    // Only proceeds if the server certificate matches one of the user-trusted certificates
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Takes the raw certificate bytes from the Bundle that saveState builds; these are hashed
        // below against the stored bytes.
        byte[] cert = SslCertificate.saveState(error.getCertificate()).getByteArray("x509-certificate");
        // The store is read on every SSL error and is closed once the array is loaded, before any
        // comparing.
        DBHelper dbHelper = new DBHelper(context);
        TrustedCertificate[] certificates = dbHelper.getTrustedCerts();
        dbHelper.close();
        boolean trusted = false;
        try {
            for (TrustedCertificate trustedCertificate : certificates) {
                byte[] trustedDigest = MessageDigest.getInstance("SHA-1").digest(trustedCertificate.CertBytes);
                // The site's digest is recomputed on each pass, and a matching digest ends the
                // loop.
                byte[] otherDigest = MessageDigest.getInstance("SHA-1").digest(cert);
                if (Arrays.equals(trustedDigest, otherDigest)) {
                    trusted = true;
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            DebugUtils.e("Aprox - PveWebClient", "Exception:", ex);
        }
        // An empty store, no match, or an exception before a match leaves trusted false, so
        // loading is cancelled.
        if(!trusted)
        {
            handler.cancel();
        }
        else{
            handler.proceed();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }
}
