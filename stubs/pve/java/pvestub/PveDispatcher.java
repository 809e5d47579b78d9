// Stand-in for the Proxmox VE API, used for running and testing the app on loopback.
// This file routes each request under /api2/json, and the console page at /, to the in-memory state.
package pvestub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.RecordedRequest;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import static pvestub.PveState.map;

final class PveDispatcher extends Dispatcher {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final PveState state;
    private final PveMetrics metrics;
    private final String certPem;
    final ByteArrayOutputStream vncReceived = new ByteArrayOutputStream();
    volatile boolean log;

    PveDispatcher(PveState state, String certPem) {
        this.state = state;
        this.metrics = new PveMetrics(state);
        this.certPem = certPem;
    }

    @Override
    public MockResponse dispatch(RecordedRequest req) {
        MockResponse r;
        List<String> p = new ArrayList<>();
        for (String s : req.getUrl().pathSegments()) if (!s.isEmpty()) p.add(s);
        try {
            synchronized (state) {
                // Only the json format is routed; the real API's other /api2 formats, such as
                // extjs, get 404 here.
                if (p.size() >= 2 && p.get(0).equals("api2") && p.get(1).equals("json")) r = api(req, req.getMethod(), p.subList(2, p.size()));
                else if (p.isEmpty() && req.getMethod().equals("GET")) r = page(req, req.getUrl());
                else throw new PveState.ApiError(404, "Not Found");
            }
        } catch (PveState.ApiError e) {
            Map<String, Object> body = map("data", null, "message", e.getMessage());
            if (e.errors != null) body.put("errors", e.errors);
            r = respond(e.code, e.getMessage(), GSON.toJson(body), "application/json;charset=UTF-8");
        }
        if (log) System.out.println(req.getMethod() + " " + req.getTarget() + " -> " + (r.getWebSocketListener() != null ? 101 : r.getCode()));
        return r;
    }

    private static MockResponse respond(int code, String reason, String body, String type) {
        return new MockResponse.Builder().status("HTTP/1.1 " + code + " " + reason.replaceAll("[\\r\\n]", " "))
                .setHeader("Content-Type", type).setHeader("Cache-Control", "max-age=0").body(body).build();
    }

    private static MockResponse ok(Object data) {
        return respond(200, "OK", GSON.toJson(map("data", data)), "application/json;charset=UTF-8");
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** Query parameters, then form-encoded body parameters. */
    static Map<String, String> params(RecordedRequest req) {
        Map<String, String> p = new LinkedHashMap<>();
        HttpUrl url = req.getUrl();
        for (String n : url.queryParameterNames()) p.put(n, url.queryParameter(n) == null ? "" : url.queryParameter(n));
        String body = req.getBody() == null ? "" : req.getBody().utf8().trim();
        for (String pair : body.isEmpty() ? new String[0] : body.split("&")) {
            int eq = pair.indexOf('=');
            p.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return p;
    }

    /** The session of the PVEAuthCookie cookie (its value may be URL-encoded), or 401. */
    private PveState.Session session(RecordedRequest req) {
        for (String header : req.getHeaders().values("Cookie"))
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                PveState.Session s = kv.length == 2 && kv[0].equals("PVEAuthCookie") ? state.sessions.get(decode(kv[1])) : null;
                if (s != null) return s;
            }
        // Only the cookie is read, so a request carrying a PVEAPIToken Authorization header, which
        // the real API accepts, gets 401 here.
        throw new PveState.ApiError(401, "No ticket");
    }

    /** Whether the path matches a pattern in which "*" stands for any one segment. */
    private static boolean is(List<String> p, String pattern) {
        String[] parts = pattern.split("/");
        if (parts.length != p.size()) return false;
        for (int i = 0; i < parts.length; i++) if (!parts[i].equals("*") && !parts[i].equals(p.get(i))) return false;
        return true;
    }

    private static PveState.ApiError notImplemented(String m, List<String> p) {
        return new PveState.ApiError(501, "Method '" + m + " /" + String.join("/", p) + "' not implemented");
    }

    private MockResponse api(RecordedRequest req, String m, List<String> p) {
        Map<String, String> q = params(req);
        boolean get = m.equals("GET"), post = m.equals("POST");
        if (post && is(p, "access/ticket")) return ok(state.login(q));
        if (get && is(p, "access/domains")) return ok(state.realms);
        PveState.Session s = session(req);
        if (!get && !s.csrf.equals(req.getHeaders().get("CSRFPreventionToken")))
            throw new PveState.ApiError(401, "Permission denied - invalid csrf token");
        if (get && is(p, "cluster/resources")) return ok(metrics.resources());
        if (p.size() < 3 || !p.get(0).equals("nodes")) throw notImplemented(m, p);
        PveState.Node n = state.node(p.get(1));
        if (get && is(p, "nodes/*/status")) return ok(metrics.nodeStatus(n));
        if (post && is(p, "nodes/*/status")) {
            String c = q.get("command");
            if (!"shutdown".equals(c) && !"reboot".equals(c)) throw PveState.bad("command", "value '" + c + "' does not have a value in the enumeration 'reboot, shutdown'");
            // The node and its guests change state before the reply, whereas a real node shuts
            // down or reboots after the call returns. A reboot restarts only guests whose onboot
            // is 1.
            n.set(false);
            for (PveState.Guest g : state.guests.values()) if (g.node.equals(n.name)) g.set(false);
            if (c.equals("reboot")) {
                n.set(true);
                for (PveState.Guest g : state.guests.values()) if (g.node.equals(n.name) && "1".equals(g.config.get("onboot"))) g.set(true);
            }
            return ok(null);
        }
        if (get && is(p, "nodes/*/network")) {
            // A fixed set of three interfaces is returned instead of the node's own configuration.
            // The address follows from the core count, so 16 cpus give 192.0.2.12.
            String ip = "192.0.2." + (10 + n.cpus / 8);
            return ok(Arrays.asList(
                    map("iface", "vmbr0", "type", "bridge", "active", 1, "autostart", 1, "bridge_ports", n.nic, "cidr", ip + "/24", "address", ip),
                    map("iface", n.nic, "type", "eth", "active", 1, "autostart", 1, "exists", 1),
                    map("iface", "vmbr1", "type", "bridge", "active", 1, "autostart", 1, "bridge_ports", "")));
        }
        if (get && is(p, "nodes/*/rrddata")) return ok(metrics.rrd(q, n, null, null));
        if (post && is(p, "nodes/*/vncshell")) return ok(vncGrant(s, n.name, "nodes/" + n.name, "vncshell", ""));
        if (get && is(p, "nodes/*/vncwebsocket")) return vncSocket(req, q, s, "nodes/" + n.name);
        if (get && is(p, "nodes/*/storage/*/content")) return ok(state.content(n.name, state.storage(n.name, p.get(3)).id));
        if (get && is(p, "nodes/*/storage/*/rrddata")) return ok(metrics.rrd(q, n, null, state.storage(n.name, p.get(3))));
        if (p.size() >= 5 && (p.get(2).equals("qemu") || p.get(2).equals("lxc"))) return guest(req, m, p, q, s);
        throw notImplemented(m, p);
    }

    private MockResponse guest(RecordedRequest req, String m, List<String> p, Map<String, String> q, PveState.Session s) {
        String node = p.get(1), type = p.get(2), pre = type.equals("qemu") ? "qm" : "vz";
        PveState.Guest g = state.guest(node, type, p.get(3));
        boolean qemu = type.equals("qemu"), get = m.equals("GET"), post = m.equals("POST");
        String base = "nodes/" + node + "/" + type + "/" + g.vmid;
        if (post && is(p, "nodes/*/*/*/status/*") && p.get(5).matches(qemu ? "start|stop|shutdown|reset|reboot" : "start|stop|shutdown|reboot")) {
            String c = p.get(5);
            if (!state.node(node).up) throw new PveState.ApiError(595, "no route to host");
            if (!g.up && (c.equals("reboot") || c.equals("reset"))) throw new PveState.ApiError(500, (qemu ? "VM " : "CT ") + g.vmid + " not running");
            // The guest's state flips before the reply, while the real API only starts a task that
            // finishes later. Stop and shutdown leave it down, start leaves it up, and reboot or
            // reset take it down and then up.
            if (!c.equals("start")) g.set(false);
            if (!c.equals("stop") && !c.equals("shutdown")) g.set(true);
            return ok(state.upid(node, pre + c, g.vmid, s.user));
        }
        if (get && is(p, "nodes/*/*/*/rrddata")) return ok(metrics.rrd(q, state.node(node), g, null));
        if (post && is(p, "nodes/*/*/*/vncproxy")) return ok(vncGrant(s, node, base, "vncproxy", g.vmid));
        if (get && is(p, "nodes/*/*/*/vncwebsocket")) return vncSocket(req, q, s, base);
        if (get && is(p, "nodes/*/*/*/config")) return ok(g.config);
        if (qemu && get && is(p, "nodes/*/*/*/pending")) {
            List<Object> out = new ArrayList<>();
            for (Map.Entry<String, String> e : g.config.entrySet()) out.add(map("key", e.getKey(), "value", e.getValue()));
            return ok(out);
        }
        // Only qemu's POST form is served; the PUT config that the real API offers, and that
        // containers use, gets 501 here.
        if (qemu && post && is(p, "nodes/*/*/*/config")) {
            state.applyConfig(g, q);
            return ok(state.upid(node, "qmconfig", g.vmid, s.user));
        }
        if (get && is(p, "nodes/*/*/*/snapshot")) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (PveState.Snap sn : g.snaps) {
                Map<String, Object> r = map("name", sn.name, "description", sn.description, "snaptime", sn.snaptime);
                if (qemu) r.put("vmstate", sn.vmstate);
                if (sn.parent != null) r.put("parent", sn.parent);
                out.add(r);
            }
            Map<String, Object> cur = map("name", "current", "description", "You are here!", "running", g.up ? 1 : 0);
            if (g.parent != null) cur.put("parent", g.parent);
            out.add(cur);
            return ok(out);
        }
        if (post && is(p, "nodes/*/*/*/snapshot")) state.snapshot(g, q);
        else if (m.equals("DELETE") && is(p, "nodes/*/*/*/snapshot/*")) state.deleteSnapshot(g, p.get(5));
        else if (post && is(p, "nodes/*/*/*/snapshot/*/rollback")) state.rollback(g, p.get(5));
        else throw notImplemented(m, p);
        return ok(state.upid(node, pre + (p.size() == 5 ? "snapshot" : p.size() == 6 ? "delsnapshot" : "rollback"), g.vmid, s.user));
    }

    /** Hands out a free loopback port from 5900 up, and a one-time ticket for the websocket on path. */
    private Map<String, Object> vncGrant(PveState.Session s, String node, String path, String task, Object id) {
        state.vnc.values().removeIf(v -> v.created < PveState.now() - 60);
        int port = 0;
        for (int i = 5900; i < 6000 && port == 0; i++) {
            if (state.vnc.containsKey(i)) continue;
            try (ServerSocket probe = new ServerSocket(i, 1, InetAddress.getLoopbackAddress())) {
                port = probe.getLocalPort();
            } catch (Exception inUse) {
                // try the next one
            }
        }
        if (port == 0) throw new PveState.ApiError(500, "unable to find free port (5900-5999)");
        String ticket = "PVEVNC:" + Long.toHexString(PveState.now()).toUpperCase() + "::" + state.hex(32);
        state.vnc.put(port, new PveState.Vnc(port, ticket, s.user, path));
        return map("port", port, "ticket", ticket, "cert", certPem, "user", s.user, "upid", state.upid(node, task, id, s.user));
    }

    /** GET …/vncwebsocket?port=&vncticket=: checks the grant, spends it and upgrades to the websocket. */
    private MockResponse vncSocket(RecordedRequest req, Map<String, String> q, PveState.Session s, String path) {
        String port = q.getOrDefault("port", ""), ticket = q.get("vncticket");
        if (!port.matches("\\d{1,5}") || ticket == null) throw PveState.bad(ticket == null ? "vncticket" : "port", "property is missing or invalid");
        PveState.Vnc v = state.vnc.get(Integer.parseInt(port));
        if (v == null || !v.ticket.equals(ticket) || !v.path.equals(path) || !v.user.equals(s.user) || v.created < PveState.now() - 60)
            throw new PveState.ApiError(401, "permission denied - invalid vnc ticket");
        if (!"websocket".equalsIgnoreCase(req.getHeaders().get("Upgrade"))) throw new PveState.ApiError(400, "websocket upgrade expected");
        state.vnc.remove(v.port);
        MockResponse.Builder b = new MockResponse.Builder().webSocketUpgrade(new VncEcho());
        String proto = req.getHeaders().get("Sec-WebSocket-Protocol");
        if (proto != null && proto.contains("binary")) b.setHeader("Sec-WebSocket-Protocol", "binary");
        return b.build();
    }

    /** Sends a VNC server's first bytes, then sends back every message it gets, as binary. */
    private final class VncEcho extends WebSocketListener {
        @Override public void onOpen(WebSocket ws, Response response) { ws.send(ByteString.encodeUtf8("RFB 003.008\n")); }
        @Override public void onMessage(WebSocket ws, String text) { onMessage(ws, ByteString.encodeUtf8(text)); }
        /**
         * Sends each message back, unlike the real websocket, which relays to the guest's VNC
         * server or the node's terminal rather than returning what the client sent.
         */
        @Override public void onMessage(WebSocket ws, ByteString bytes) {
            synchronized (vncReceived) { vncReceived.write(bytes.toByteArray(), 0, bytes.size()); }
            ws.send(bytes);
        }
        @Override public void onClosing(WebSocket ws, int code, String reason) { ws.close(1000, null); }
    }

    /** GET /?console=kvm|lxc|shell&novnc=1|xtermjs=1&node=…&vmid=…: the console page, for a valid PVEAuthCookie. */
    private MockResponse page(RecordedRequest req, HttpUrl url) {
        String console = url.queryParameter("console"), node = url.queryParameter("node"), vmid = url.queryParameter("vmid");
        // Returns a short HTML summary naming the resource and user instead of the real noVNC or
        // xterm.js console page.
        if (console == null) return respond(200, "OK", "<!DOCTYPE html><html><body>Proxmox VE API stand-in: /api2/json</body></html>", "text/html;charset=UTF-8");
        PveState.Session s = session(req);
        String viewer = url.queryParameter("xtermjs") != null ? "xterm.js" : "noVNC", what;
        if (console.equals("shell")) what = "node " + state.node(node == null ? "" : node).name + " shell";
        else if (console.equals("kvm") || console.equals("lxc")) {
            PveState.Guest g = state.guest(node == null ? "" : node, console.equals("kvm") ? "qemu" : "lxc", vmid == null ? "" : vmid);
            what = (console.equals("kvm") ? "VM " : "CT ") + g.vmid + " (" + g.name().replace("&", "&amp;").replace("<", "&lt;") + ") on node " + g.node;
        } else throw new PveState.ApiError(400, "unknown console type '" + console + "'");
        return respond(200, "OK", "<!DOCTYPE html><html><head><title>" + what + " - " + viewer + " console</title></head><body>"
                + "<h1 id=\"console\" data-console=\"" + console + "\">" + viewer + " console</h1><p id=\"resource\">" + what
                + "</p><p id=\"user\">" + s.user + "</p></body></html>", "text/html;charset=UTF-8");
    }
}
