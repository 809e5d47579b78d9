/*
 * Builds a TLS socket factory whose certificate checks go through the app's
 * CustomX509TrustManager, for the websocket connections to use.
 */
package com.garrivik.proxmoxclient.helpers;

import android.content.Context;

import com.garrivik.proxmoxclient.pve.CustomX509TrustManager;

import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class WebSocketSSLFactory {
        public static SSLSocketFactory createSslSocketFactory(Context context) throws Exception {
            TrustManager[] trustManagers = new TrustManager[] { new CustomX509TrustManager(context) };
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Each call makes a new SSLContext. Null key managers leave key selection to the
            // provider's defaults.
            sslContext.init(null, trustManagers, new SecureRandom());
            return sslContext.getSocketFactory();
        }
}
