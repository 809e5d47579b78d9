/*
 * Bridges a VNC session between a local client and the server's websocket. It listens on a
 * loopback port and accepts a single client, then opens a websocket to the VNC URI with an auth
 * cookie header. Bytes are copied both ways. The websocket listener writes each incoming binary
 * frame to the local socket, and a separate thread reads the local socket and sends its bytes as
 * frames. All of this runs off the caller's thread, so the blocking accept and reads never hold it
 * up.
 */
package com.garrivik.proxmoxclient.helpers;

import android.content.Context;

import com.codebutler.android_websockets.WebSocketClient;
import com.garrivik.proxmoxclient.pve.ApiClient;
import com.garrivik.proxmoxclient.pve.resources.VncInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class WebSocketProxy {
    /**
     * Shared by both directions; when either side stops, the send loop ends and closes both.
     */
    boolean running = true;
    /**
     * Returns at once; accept, connect and the copying all happen on the new thread.
     */
    public void startWebSocketProxy(Context context, VncInfo vncInfo) {
        new Thread(() -> {
            doProxy(context, vncInfo);
        }).start();
    }

    void doProxy(Context context, VncInfo vncInfo)
    {
        List<BasicNameValuePair> headers = new ArrayList<>();
        // The API client's ticket becomes the PVEAuthCookie header value, URL-encoded.
        String authcookie = ApiClient.getInstance(context).getTicket();
        ServerSocket ss = null;
        try {
            // Binds the port from vncInfo on the loopback address only, so only clients on this
            // device can connect.
            ss = new ServerSocket(vncInfo.port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            DebugUtils.e("ProxmoxClient", "Could not listen on port "+vncInfo.port);
        }
        try {
            headers.add(new BasicNameValuePair("Cookie", "PVEAuthCookie="+ URLEncoder.encode(authcookie,"UTF-8")));
            // Blocks this thread until one local client connects.
            Socket s = ss.accept();
            // One client a session: the port is free again for the next one.
            ss.close();
            URI uri = URI.create(vncInfo.websocketuri);
            OutputStream outputStream = s.getOutputStream();

            // This listener is the receive direction, from the websocket to the local client.
            WebSocketClient wsclient = new WebSocketClient(uri, new WebSocketClient.Listener() {
                @Override
                public void onConnect() {
                }

                @Override
                public void onMessage(byte[] data) {
                    try {
                        // Each binary frame is flushed at once so the client sees it without
                        // delay. Write errors are swallowed, and the session then ends through
                        // disconnect or the send loop.
                        outputStream.write(data);
                        outputStream.flush();
                    } catch (Exception e) { }
                }

                @Override
                public void onMessage(String message) {
                }

                @Override
                public void onDisconnect(int code, String reason) {
                    DebugUtils.e("ProxmoxClient", "VNC Connection closed - Recieve Stream Thread stopped");
                    // Clearing the flag stops the send loop, and closing s makes a read that is
                    // blocked on it throw, so the loop leaves at once instead of waiting for more
                    // input.
                    running = false;
                    try {
                        s.close();
                    } catch (Exception ex) {
                        DebugUtils.e("ProxmoxClient", "Exception:", ex);
                    }
                }

                @Override
                public void onError(Exception error) {
                    DebugUtils.e("ProxmoxClient", "Exception:", error);
                    running = false;
                    try {
                        s.close();
                    } catch (Exception ex) {
                        DebugUtils.e("ProxmoxClient", "Exception:", ex);
                    }
                }
            }, headers);
            // The port and the URL-encoded VNC ticket go in the query string, and the cookie goes
            // in the headers built above.
            wsclient.connect("port=" + vncInfo.port + "&vncticket=" + URLEncoder.encode(vncInfo.ticket, "UTF-8"), context);

            // Start thread forwarding the local socket to the websocket
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (running) {
                            // Reads up to 1024 bytes at a time; read returns -1 once the local
                            // client closes its end.
                            byte[] buf = new byte[1024];
                            int bytes = s.getInputStream().read(buf, 0, 1024);
                            if (bytes > 0) {
                                // The copy trims the frame to the bytes actually read, so a
                                // 300-byte read sends a 300-byte frame and no leftover buffer
                                // bytes.
                                byte[] realbuffer = new byte[bytes];
                                System.arraycopy(buf, 0, realbuffer, 0, bytes);
                                wsclient.send(realbuffer);
                            }
                            if (bytes == -1)
                                running = false;
                        }
                        // Either side ended the session: close both.
                        wsclient.disconnect();
                        s.close();
                    } catch (Exception ex) {
                        DebugUtils.e("ProxmoxClient", "Exception:", ex);
                    }
                    DebugUtils.e("ProxmoxClient", "VNC Connection closed - Send Stream Thread stopped");
                }
            });
            t.start();

        }
        catch (Exception ex)
        {
            // Setup failures such as encoding, accept or connect errors are only logged, and the
            // session then simply does not start.
            DebugUtils.e("ProxmoxClient", "Exception:", ex);
        }
    }
}
