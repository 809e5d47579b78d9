// Stand-in for the codebutler Android websockets client (not served by any registry): the same
// calls, handed on to the served org.java-websocket client. connect(query, context) appends the
// query to the uri and, for wss, uses the app's WebSocketSSLFactory.
package com.codebutler.android_websockets;

import android.content.Context;

import com.garrivik.proxmoxclient.helpers.WebSocketSSLFactory;

import org.apache.http.message.BasicNameValuePair;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.java_websocket.handshake.ServerHandshake;

public class WebSocketClient {
    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    private final URI uri;
    private final Listener listener;
    private final Map<String, String> headers = new HashMap<>();
    private org.java_websocket.client.WebSocketClient client;

    public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
        this.uri = uri;
        this.listener = listener;
        if (extraHeaders != null) {
            for (BasicNameValuePair header : extraHeaders) {
                headers.put(header.getName(), header.getValue());
            }
        }
    }

    /**
     * Opens the connection and returns once it is open or has failed; failures reach the
     * listener's onError.
     */
    public void connect(String query, Context context) {
        String full = uri.toString();
        if (query != null && !query.isEmpty()) {
            full += (full.contains("?") ? "&" : "?") + query;
        }
        client = new org.java_websocket.client.WebSocketClient(URI.create(full), headers) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                listener.onConnect();
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                listener.onMessage(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                listener.onDisconnect(code, reason);
            }

            @Override
            public void onError(Exception ex) {
                listener.onError(ex);
            }
        };
        try {
            if ("wss".equals(uri.getScheme())) {
                client.setSocketFactory(WebSocketSSLFactory.createSslSocketFactory(context));
            }
            // connectBlocking waits for the handshake on the calling thread, whereas the
            // codebutler client's connect starts its own thread, returns at once and reports the
            // outcome to the listener later.
            client.connectBlocking();
        } catch (Exception e) {
            listener.onError(e);
        }
    }

    public void send(byte[] data) {
        client.send(data);
    }

    public void disconnect() {
        client.close();
    }
}
