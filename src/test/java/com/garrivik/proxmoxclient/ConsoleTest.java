package com.garrivik.proxmoxclient;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.garrivik.proxmoxclient.activity.FullscreenConsoleActivity;
import com.garrivik.proxmoxclient.activity.MainActivity;
import com.garrivik.proxmoxclient.billing.Paid;
import com.garrivik.proxmoxclient.fragments.ConsoleFragment;
import com.garrivik.proxmoxclient.pve.ApiClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.tls.HandshakeCertificates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The console (PRO) in the app's WebView, full screen, and through the local bridge for a VNC app. */
public class ConsoleTest extends ProTestBase {
    static final String KVM = "?console=kvm&resize=scale&novnc=1&node=pve1&vmid=100";

    @Before
    public void paid() {
        Paid.on();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The URL the console's WebView loaded, with the "//" after the scheme (collapsed by ConsoleFragment) put back. */
    private static String loaded(Fragment console) {
        WebView web = console.getView().findViewById(R.id.webView);
        return shadowOf(web).getLastLoadedUrl().replace("https:/", "https://");
    }

    /** Fetches the page as the WebView does, with the cookies CookieManager holds for the server. */
    private String page(String url) throws IOException {
        HandshakeCertificates tls = new HandshakeCertificates.Builder().addTrustedCertificate(pve.certificate()).build();
        OkHttpClient client = new OkHttpClient.Builder().sslSocketFactory(tls.sslSocketFactory(), tls.trustManager()).build();
        Request request = new Request.Builder().url(url).header("Cookie", CookieManager.getInstance().getCookie(pve.url())).build();
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        }
    }

    /** Records whether the app lets a computer debug the WebView's pages. */
    @Implements(WebView.class)
    public static class ShadowDebuggedWebView extends ShadowWebView {
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    /** Connects as a VNC app does, once the local bridge listens, and reads the server's greeting. */
    private static Socket greeted(Uri vnc) throws Exception {
        Socket client = null;
        long end = System.currentTimeMillis() + 10_000;
        while (client == null) {
            try {
                client = new Socket("127.0.0.1", vnc.getPort());
            } catch (IOException notYet) {
                assertTrue("bridge listening", System.currentTimeMillis() < end);
                Thread.sleep(50);
            }
        }
        client.setSoTimeout(10_000);
        byte[] greeting = new byte[12];
        new DataInputStream(client.getInputStream()).readFully(greeting);
        assertEquals("RFB 003.008\n", new String(greeting, StandardCharsets.US_ASCII));
        return client;
    }

    private static Intent started(MainActivity activity) {
        Intent[] next = {null};
        waitFor("a started activity", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Each console page loads with the ticket; this build (not debuggable) keeps its pages closed to remote debugging. */
    @Test
    @Config(shadows = ShadowDebuggedWebView.class)
    public void noVncLoadsEachResourcesConsoleWithTheTicket() throws Exception {
        ShadowDebuggedWebView.debugging = null;
        MainActivity activity = loggedIn();
        String[][] cases = {
                {"qemu/100", KVM, "VM 100 (web01) on node pve1 - noVNC console"},
                {"lxc/102", "?console=lxc&xtermjs=1&node=pve1&vmid=102", "CT 102 (ct-dns) on node pve1 - xterm.js console"},
                {"node/pve2", "?console=shell&xtermjs=1&node=pve2&vmid=", "node pve2 shell - xterm.js console"}};
        for (String[] c : cases) {
            open(activity, c[0]);
            act(activity, "Console");
            waitFor("console", () -> shown(activity) instanceof ConsoleFragment);
            String url = loaded(shown(activity));
            assertEquals(pve.url() + c[1], url);
            assertTrue(CookieManager.getInstance().getCookie(pve.url()).contains("PVEAuthCookie=" + ApiClient.getInstance(context).getTicket()));
            assertTrue(page(url).contains("<title>" + c[2] + "</title>"));
            activity.getSupportFragmentManager().popBackStackImmediate();
            activity.getSupportFragmentManager().popBackStackImmediate();
        }
        assertEquals(Boolean.FALSE, ShadowDebuggedWebView.debugging);
    }

    /** The console in the app shows the same resource after the device turns. */
    @Test
    public void consoleKeepsItsResourceWhenTheDeviceTurns() throws Exception {
        MainActivity activity = loggedIn();
        open(activity, "qemu/100");
        act(activity, "Console");
        waitFor("console", () -> shown(activity) instanceof ConsoleFragment);
        MainActivity turned = rotated();
        turned.getSupportFragmentManager().popBackStackImmediate(); // the server list MainActivity put on top
        ShadowLooper.idleMainLooper();
        assertEquals(pve.url() + KVM, loaded(shown(turned)));
    }

    @Test
    public void fullscreenConsoleShowsTheSameConsole() throws Exception {
        prefs().edit().putBoolean("vnc_console_fullscreen", true).commit();
        MainActivity activity = loggedIn();
        open(activity, "qemu/100");
        act(activity, "Console");
        Intent intent = started(activity);
        assertEquals(FullscreenConsoleActivity.class.getName(), intent.getComponent().getClassName());
        FullscreenConsoleActivity fullscreen = Robolectric.buildActivity(FullscreenConsoleActivity.class, intent).setup().get();
        assertEquals(pve.url() + KVM, loaded(fullscreen.getSupportFragmentManager().findFragmentById(R.id.contentContainer)));
    }

    @Test
    public void externalVncAppGetsTheServersStreamThroughTheLocalBridge() throws Exception {
        prefs().edit().putString("vncclient", "external").commit();
        MainActivity activity = loggedIn();
        open(activity, "qemu/100");
        act(activity, "Console");
        Intent intent = started(activity);
        Uri vnc = intent.getData();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("vnc://127.0.0.1:" + vnc.getPort() + "/", vnc.toString().substring(0, vnc.toString().indexOf('?')));
        assertEquals("root@pam", vnc.getQueryParameter("VncUsername"));
        assertTrue(vnc.getQueryParameter("VncPassword").startsWith("PVEVNC:"));
        try (Socket s = greeted(vnc)) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            s.getOutputStream().write("RFB 003.008\n\u0001".getBytes(StandardCharsets.US_ASCII));
            byte[] echo = new byte[13];
            in.readFully(echo);
            assertEquals("RFB 003.008\n\u0001", new String(echo, StandardCharsets.US_ASCII));
        }
        assertEquals("RFB 003.008\n\u0001", new String(pve.vncReceived(), StandardCharsets.US_ASCII));

        // The bridge serves one client and frees its port, which the server hands out again for the next console.
        act(activity, "Console");
        Uri again = started(activity).getData();
        assertEquals(vnc.getPort(), again.getPort());
        greeted(again).close();
    }

    @Test
    public void withoutAVncAppTheConsoleSwitchesToNoVnc() throws Exception {
        prefs().edit().putString("vncclient", "external").commit();
        MainActivity activity = loggedIn();
        shadowOf(activity.getApplication()).checkActivities(true);
        open(activity, "qemu/100");
        act(activity, "Console");
        press(dialogSaying("No VNC client supporting vnc:// uri scheme found."), AlertDialog.BUTTON_POSITIVE);
        assertEquals("noVNC", prefs().getString("vncclient", null));
        waitFor("console", () -> shown(activity) instanceof ConsoleFragment);
        assertEquals(pve.url() + KVM, loaded(shown(activity)));
    }
}
