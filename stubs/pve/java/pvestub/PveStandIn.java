// Stand-in for the Proxmox VE API, used for running and testing the app on loopback.
// It serves HTTPS on 127.0.0.1 with a self-signed certificate made at start; the state lives in memory.
// Run alone: java pvestub.PveStandIn [port]   (prints URL, users, passwords and otp; Ctrl-C stops it)
package pvestub;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

import mockwebserver3.MockWebServer;
import okhttp3.tls.HeldCertificate;

public final class PveStandIn {
    private final PveState state = new PveState();
    private MockWebServer server;
    private HeldCertificate certificate;
    private PveDispatcher dispatcher;

    /** Builds the cluster: nodes pve1 and pve2, VMs 100, 101, 200, 201, containers 102, 202, users, realms. */
    public PveStandIn() {
    }

    /** Listens on 127.0.0.1:port over HTTPS (port 0 picks a free one), with a new self-signed certificate. */
    public synchronized void start(int port) throws IOException {
        if (server != null) throw new IllegalStateException("already started");
        certificate = new HeldCertificate.Builder()
                .commonName("127.0.0.1")
                .addSubjectAlternativeName("127.0.0.1")
                .addSubjectAlternativeName("localhost")
                .duration(365, TimeUnit.DAYS)
                .rsa2048()
                .build();
        SSLContext tls;
        try {
            // The default provider's "TLS", over our own key manager: no provider named, no key store.
            tls = SSLContext.getInstance("TLS");
            tls.init(new KeyManager[] {new OneKeyManager(certificate)}, null, null);
        } catch (Exception e) {
            throw new IOException("TLS setup failed", e);
        }
        dispatcher = new PveDispatcher(state, certificate.certificatePem());
        MockWebServer s = new MockWebServer();
        s.setDispatcher(dispatcher);
        s.setProtocolNegotiationEnabled(false); // HTTP/1.1 only, as the app and websockets use it
        s.useHttps(tls.getSocketFactory());
        s.start(InetAddress.getByName("127.0.0.1"), port);
        server = s;
    }

    /** "https://127.0.0.1:port/" */
    public synchronized String url() {
        if (server == null) throw new IllegalStateException("not started");
        return "https://127.0.0.1:" + server.getPort() + "/";
    }

    public synchronized int port() {
        if (server == null) throw new IllegalStateException("not started");
        return server.getPort();
    }

    public synchronized void shutdown() {
        if (server == null) return;
        try {
            server.close();
        } catch (Exception | AssertionError ignored) {
            // closing anyway: a request still in flight keeps the queue busy a while
        }
        server = null;
    }

    /** The certificate served, made at start. */
    public synchronized X509Certificate certificate() { return certificate == null ? null : certificate.certificate(); }

    /** "running" or "stopped", or null for an unknown vmid. */
    public String guestStatus(int vmid) {
        synchronized (state) {
            PveState.Guest g = state.guests.get(vmid);
            return g == null ? null : g.up ? "running" : "stopped";
        }
    }

    /** A copy of the guest's config (qemu or lxc), or null for an unknown vmid. */
    public Map<String, String> guestConfig(int vmid) {
        synchronized (state) {
            PveState.Guest g = state.guests.get(vmid);
            return g == null ? null : new LinkedHashMap<>(g.config);
        }
    }

    /** The guest's snapshot names, oldest first, without "current". */
    public List<String> snapshotNames(int vmid) {
        synchronized (state) {
            List<String> out = new ArrayList<>();
            PveState.Guest g = state.guests.get(vmid);
            if (g != null) for (PveState.Snap s : g.snaps) out.add(s.name);
            return out;
        }
    }

    /** "online" or "offline" (after a shutdown command), or null for an unknown node. */
    public String nodeStatus(String node) {
        synchronized (state) {
            PveState.Node n = state.nodes.get(node);
            return n == null ? null : n.up ? "online" : "offline";
        }
    }

    /** user id ("root@pam") → password */
    public Map<String, String> users() {
        synchronized (state) {
            Map<String, String> out = new LinkedHashMap<>();
            for (PveState.User u : state.users.values()) out.put(u.id, u.password);
            return out;
        }
    }

    /** The otp a user of a two-factor realm must give (a fixed code per user), or null when none is needed. */
    public String otp(String userid) {
        synchronized (state) {
            PveState.User u = state.users.get(userid);
            return u == null ? null : u.otp;
        }
    }

    /** Every byte the console websockets received so far (and echoed back). */
    public byte[] vncReceived() {
        if (dispatcher == null) return new byte[0];
        synchronized (dispatcher.vncReceived) { return dispatcher.vncReceived.toByteArray(); }
    }

    public static void main(String[] args) throws Exception {
        PveStandIn pve = new PveStandIn();
        pve.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        pve.dispatcher.log = true; // one line per request on standard output
        CountDownLatch stop = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            pve.shutdown();
            stop.countDown();
        }));
        StringBuilder fp = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(pve.certificate().getEncoded()))
            fp.append(fp.length() == 0 ? "" : ":").append(String.format("%02X", b));
        System.out.println("Proxmox VE API stand-in listening on " + pve.url());
        System.out.println("certificate SHA-256 " + fp);
        for (Map.Entry<String, String> u : pve.users().entrySet()) {
            String otp = pve.otp(u.getKey());
            String[] ur = u.getKey().split("@");
            System.out.println("  user " + ur[0] + "  realm " + ur[1] + "  password " + u.getValue()
                    + (otp == null ? "" : "  otp " + otp + " (realm has tfa oath; the otp is this fixed code)"));
        }
        System.out.println("Nodes pve1, pve2; VMs 100, 101 (pve1), 200, 201 (pve2); containers 102 (pve1), 202 (pve2).");
        System.out.println("Ctrl-C stops it.");
        stop.await();
    }

    /** Presents one certificate and key for every server handshake. */
    private static final class OneKeyManager extends X509ExtendedKeyManager {
        private static final String ALIAS = "pve";
        private final HeldCertificate held;

        OneKeyManager(HeldCertificate held) { this.held = held; }

        private String alias(String keyType) {
            return keyType == null || keyType.equalsIgnoreCase(held.keyPair().getPrivate().getAlgorithm()) ? ALIAS : null;
        }

        @Override public String[] getServerAliases(String keyType, Principal[] issuers) {
            return alias(keyType) == null ? null : new String[] {ALIAS};
        }
        @Override public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) { return alias(keyType); }
        @Override public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) { return alias(keyType); }
        @Override public String[] getClientAliases(String keyType, Principal[] issuers) { return null; }
        @Override public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) { return null; }
        @Override public X509Certificate[] getCertificateChain(String alias) {
            return ALIAS.equals(alias) ? new X509Certificate[] {held.certificate()} : null;
        }
        @Override public PrivateKey getPrivateKey(String alias) {
            return ALIAS.equals(alias) ? held.keyPair().getPrivate() : null;
        }
    }
}
