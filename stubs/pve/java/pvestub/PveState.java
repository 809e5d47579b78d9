// Stand-in for the Proxmox VE API, used for running and testing the app on loopback.
// This file holds the in-memory cluster: nodes, guests, storages, users, tickets and console grants.
package pvestub;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the whole cluster in memory: fixed nodes, guests, storages and users, all rebuilt at
 * construction. Nothing is written to disk, unlike Proxmox VE, which keeps its configuration in
 * its cluster file system.
 */
final class PveState {
    static final long MIB = 1L << 20, GIB = 1L << 30;

    static long now() { return System.currentTimeMillis() / 1000; }

    /** An error answered with an HTTP status; errors holds per-parameter messages (400). */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final Map<String, String> errors;
        ApiError(int code, String message) { this(code, message, null); }
        ApiError(int code, String message, Map<String, String> errors) {
            super(message);
            this.code = code;
            this.errors = errors;
        }
    }

    static ApiError bad(String param, String message) {
        return new ApiError(400, "Parameter verification failed.", Collections.singletonMap(param, message));
    }

    /** Up or down; remembers when, so RRD history follows the state. */
    static class Life {
        boolean up;
        long firstUp, upSince, downSince; // firstUp 0: never up
        boolean activeAt(long t) { return up && t >= upSince || firstUp > 0 && t >= firstUp && t < downSince; }
        void set(boolean on) {
            if (on == up) return;
            up = on;
            if (on) upSince = now(); else downSince = now();
            if (on && firstUp == 0) firstUp = upSince;
        }
        long uptime() { return up ? now() - upSince : 0; }
    }

    static final class Node extends Life {
        final String name, nic;
        final int cpus, sockets;
        final long memTotal = 64 * GIB, rootTotal = 94 * GIB;
        final Map<String, Storage> storages = new LinkedHashMap<>();
        Node(String name, int cpus, int sockets, String nic) { this.name = name; this.cpus = cpus; this.sockets = sockets; this.nic = nic; }
    }

    static final class Storage {
        final String id, type, content;
        final long total;
        final List<Map<String, Object>> files = new ArrayList<>(); // ISO images and templates
        Storage(String id, String type, String content, long total) { this.id = id; this.type = type; this.content = content; this.total = total; }
    }

    static final class Guest extends Life {
        final String type, node; // type "qemu" or "lxc"
        final int vmid;
        Map<String, String> config = new LinkedHashMap<>();
        final List<Snap> snaps = new ArrayList<>();
        String parent; // the snapshot the current state descends from
        Guest(String type, String node, int vmid) { this.type = type; this.node = node; this.vmid = vmid; }
        String name() { return config.getOrDefault(type.equals("qemu") ? "name" : "hostname", type + vmid); }
        long maxmem() { return Long.parseLong(config.getOrDefault("memory", "512")) * MIB; }
        int maxcpu() { return Integer.parseInt(config.getOrDefault("cores", "1")) * Integer.parseInt(config.getOrDefault("sockets", "1")); }
        long maxdisk() {
            for (Map.Entry<String, String> e : config.entrySet()) if (isDisk(e.getKey(), e.getValue())) return size(e.getValue());
            return 0;
        }
    }

    static final class Snap {
        String name, description, parent;
        long snaptime;
        int vmstate;
        Map<String, String> config;
    }

    static final class User {
        final String id, password, otp; // otp null: no two-factor
        User(String id, String password, String otp) { this.id = id; this.password = password; this.otp = otp; }
    }

    static final class Session {
        final String user, csrf;
        Session(String user, String csrf) { this.user = user; this.csrf = csrf; }
    }

    /** A console grant of vncproxy/vncshell: one websocket on path, with port and ticket, within a minute. */
    static final class Vnc {
        final int port;
        final String ticket, user, path;
        final long created = now();
        Vnc(int port, String ticket, String user, String path) { this.port = port; this.ticket = ticket; this.user = user; this.path = path; }
    }

    final Map<String, Node> nodes = new LinkedHashMap<>();
    final Map<Integer, Guest> guests = new TreeMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final List<Map<String, Object>> realms = new ArrayList<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final Map<Integer, Vnc> vnc = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int pid = 0x2f10;

    PveState() {
        long t = now();
        realms.add(map("realm", "pam", "type", "pam", "comment", "Linux PAM standard authentication"));
        realms.add(map("realm", "pve", "type", "pve", "comment", "Proxmox VE authentication server"));
        realms.add(map("realm", "otprealm", "type", "pve", "comment", "Two-factor realm", "tfa", "oath"));
        users.put("root@pam", new User("root@pam", "rootpass", null));
        users.put("bob@pve", new User("bob@pve", "bobpass", null));
        users.put("alice@otprealm", new User("alice@otprealm", "alicepass", "314159"));
        for (int i = 1; i <= 2; i++) {
            Node n = new Node("pve" + i, 8 * i, i, i == 1 ? "eno1" : "eth0");
            n.up = true;
            n.upSince = n.downSince = t - 12 * 86400 + i * 3600; // booted 12 days ago,
            n.firstUp = t - 2 * 365 * 86400;                      // with history from before
            Storage local = new Storage("local", "dir", "iso,vztmpl,backup", 94 * GIB);
            local.files.add(map("volid", "local:iso/debian-12.iso", "format", "iso", "content", "iso", "size", 661651456L));
            local.files.add(map("volid", "local:iso/ubuntu-24.04-live-server-amd64.iso", "format", "iso", "content", "iso", "size", 2754981888L));
            local.files.add(map("volid", "local:vztmpl/debian-12-standard_12.7-1_amd64.tar.zst", "format", "tzst", "content", "vztmpl", "size", 126255442L));
            n.storages.put("local", local);
            n.storages.put("local-lvm", new Storage("local-lvm", "lvmthin", "images,rootdir", 400 * GIB));
            nodes.put(n.name, n);
        }
        Storage nfs = new Storage("nfs-iso", "nfs", "iso", 1024 * GIB); // an ISO share that pve1 alone mounts
        nfs.files.add(map("volid", "nfs-iso:iso/alpine-3.20.iso", "format", "iso", "content", "iso", "size", 217055232L));
        nodes.get("pve1").storages.put("nfs-iso", nfs);
        qemu("pve1", 100, "web01", true, 2048, 2, "host", "32G");
        guests.get(100).config.put("ide2", "nfs-iso:iso/alpine-3.20.iso,media=cdrom");
        qemu("pve1", 101, "db01", false, 4096, 4, "kvm64", "64G");
        lxc("pve1", 102, "ct-dns", true);
        qemu("pve2", 200, "build01", true, 8192, 4, "host", "100G");
        qemu("pve2", 201, "win11", false, 4096, 2, "kvm64", "64G");
        lxc("pve2", 202, "ct-proxy", false);
        for (Guest g : guests.values()) {
            if (g.up) g.upSince = g.firstUp = t - 3 * 86400 - g.vmid * 60L;
            Snap s = new Snap();
            s.name = g.parent = "initial";
            s.description = "state after install";
            s.snaptime = t - 7 * 86400;
            s.config = new LinkedHashMap<>(g.config);
            g.snaps.add(s);
        }
    }

    private void qemu(String node, int id, String name, boolean up, int mem, int cores, String cpu, String disk) {
        Guest g = new Guest("qemu", node, id);
        g.up = up;
        String[] kv = {"name", name, "ostype", name.startsWith("win") ? "win11" : "l26", "memory", "" + mem,
            "balloon", "" + mem / 2, "cores", "" + cores, "sockets", "1", "cpu", cpu, "scsihw", "virtio-scsi-single",
            "scsi0", "local-lvm:vm-" + id + "-disk-0,size=" + disk, "ide2", "local:iso/debian-12.iso,media=cdrom",
            "net0", String.format("virtio=BC:24:11:AA:%02X:%02X,bridge=vmbr0", id / 100, id % 100),
            "boot", "order=scsi0;ide2;net0", "onboot", up ? "1" : "0", "startup", "order=" + (id % 100 + 1)};
        for (int i = 0; i < kv.length; i += 2) g.config.put(kv[i], kv[i + 1]);
        guests.put(id, g);
    }

    private void lxc(String node, int id, String name, boolean up) {
        Guest g = new Guest("lxc", node, id);
        g.up = up;
        String[] kv = {"arch", "amd64", "hostname", name, "ostype", "debian", "cores", "1", "memory", "512", "swap", "512",
            "rootfs", "local-lvm:vm-" + id + "-disk-0,size=8G",
            "net0", String.format("name=eth0,bridge=vmbr0,hwaddr=BC:24:11:CC:%02X:%02X,ip=dhcp,type=veth", id / 100, id % 100),
            "onboot", up ? "1" : "0"};
        for (int i = 0; i < kv.length; i += 2) g.config.put(kv[i], kv[i + 1]);
        guests.put(id, g);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    /**
     * The pid and process-start fields come from a counter here, not from a real worker process as
     * in Proxmox VE.
     */
    String upid(String node, String task, Object id, String user) {
        pid++;
        return String.format("UPID:%s:%08X:%08X:%08X:%s:%s:%s:", node, pid, pid * 37, now(), task, id, user);
    }

    /** POST /access/ticket: "user@realm", or "user" and realm; the otp where the realm has tfa. */
    Map<String, Object> login(Map<String, String> p) {
        String name = p.get("username"), password = p.get("password"), realm = p.get("realm");
        if (name == null || password == null) throw bad(name == null ? "username" : "password", "property is missing and it is not optional");
        User u = users.get(name.contains("@") ? name : name + "@" + realm);
        if (u == null || !u.password.equals(password) || u.otp != null && !u.otp.equals(p.get("otp")))
            throw new ApiError(401, "authentication failure");
        String time = Long.toHexString(now()).toUpperCase();
        String ticket = "PVE:" + u.id + ":" + time + "::" + hex(48), csrf = time + ":" + hex(20);
        sessions.put(ticket, new Session(u.id, csrf));
        return map("username", u.id, "ticket", ticket, "CSRFPreventionToken", csrf);
    }

    Node node(String name) {
        Node n = nodes.get(name);
        if (n == null) throw new ApiError(500, "no such node '" + name + "'");
        return n;
    }

    Guest guest(String node, String type, String id) {
        node(node);
        Guest g = id.matches("\\d{1,9}") ? guests.get(Integer.parseInt(id)) : null;
        if (g == null || !g.node.equals(node) || !g.type.equals(type))
            throw new ApiError(500, "Configuration file for " + type + " " + id + " does not exist on node '" + node + "'");
        return g;
    }

    Storage storage(String node, String id) {
        Storage s = node(node).storages.get(id);
        if (s == null) throw new ApiError(500, "storage '" + id + "' does not exist");
        return s;
    }

    static final Pattern DISK_KEY = Pattern.compile("(ide|sata|scsi|virtio|mp)\\d+|rootfs");

    static boolean isDisk(String key, String value) {
        return DISK_KEY.matcher(key).matches() && !value.contains("media=cdrom") && volid(value).contains(":");
    }

    static String volid(String value) { int c = value.indexOf(','); return c < 0 ? value : value.substring(0, c); }

    static long size(String value) {
        Matcher m = Pattern.compile("size=(\\d+)([KMGT]?)").matcher(value);
        return m.find() ? Long.parseLong(m.group(1)) << (10 * "BKMGT".indexOf(m.group(2).isEmpty() ? "B" : m.group(2))) : 0;
    }

    /** A storage's ISO images and templates, and the disk volumes the guests' configs on its node name. */
    List<Map<String, Object>> content(String node, String storage) {
        List<Map<String, Object>> out = new ArrayList<>(storage(node, storage).files);
        for (Guest g : guests.values()) {
            if (!g.node.equals(node)) continue;
            for (Map.Entry<String, String> e : g.config.entrySet()) {
                String v = e.getValue(), id = volid(v);
                if (isDisk(e.getKey(), v) && id.startsWith(storage + ":"))
                    out.add(map("volid", id, "format", id.endsWith(".qcow2") ? "qcow2" : "raw", "size", size(v),
                            "content", g.type.equals("lxc") ? "rootdir" : "images", "vmid", g.vmid));
            }
        }
        return out;
    }

    long used(String node, String storage) {
        long sum = 0;
        for (Map<String, Object> f : content(node, storage)) sum += (Long) f.get("size");
        return sum;
    }

    static final Pattern QEMU_KEYS = Pattern.compile("name|ostype|memory|balloon|cores|sockets|vcpus|cpu|cpulimit|cpuunits|numa"
            + "|scsihw|boot|bootdisk|onboot|startup|description|agent|kvm|tablet|protection|hotplug|bios|machine|vga|tags"
            + "|(ide|sata|scsi|virtio|net|unused)\\d+");
    static final Pattern INT_KEYS = Pattern.compile("memory|balloon|cores|sockets|vcpus|cpuunits|numa|onboot|kvm|tablet|protection");

    /** POST qemu config: sets the given keys, removes the keys listed in delete. */
    void applyConfig(Guest g, Map<String, String> p) {
        Map<String, String> set = new LinkedHashMap<>(), errors = new LinkedHashMap<>();
        List<String> delete = new ArrayList<>();
        for (Map.Entry<String, String> e : p.entrySet()) {
            String k = e.getKey(), v = e.getValue(), id = volid(v);
            String st = id.contains(":") ? id.substring(0, id.indexOf(':')) : null;
            if (k.equals("delete")) {
                for (String d : v.split("[,;\\s]+")) if (!d.isEmpty()) delete.add(d);
            } else if (k.equals("digest") || k.equals("node") || k.equals("vmid")) {
                continue;
            } else if (!QEMU_KEYS.matcher(k).matches()) {
                errors.put(k, "property is not defined in schema and the schema does not allow additional properties");
            } else if (INT_KEYS.matcher(k).matches() && !v.matches("\\d+")) {
                errors.put(k, "type check ('integer') failed - got '" + v + "'");
            } else if (DISK_KEY.matcher(k).matches() && st != null && !nodes.get(g.node).storages.containsKey(st)) {
                errors.put(k, "storage '" + st + "' does not exist");
            } else {
                set.put(k, v);
            }
        }
        for (String d : delete)
            if (!QEMU_KEYS.matcher(d).matches() || set.containsKey(d)) errors.put("delete", "cannot delete '" + d + "'");
        if (!errors.isEmpty()) throw new ApiError(400, "Parameter verification failed.", errors);
        g.config.putAll(set);
        for (String d : delete) g.config.remove(d);
    }

    Snap snap(Guest g, String name) {
        for (Snap s : g.snaps) if (s.name.equals(name)) return s;
        throw new ApiError(500, "snapshot '" + name + "' does not exist");
    }

    void snapshot(Guest g, Map<String, String> p) {
        String name = p.get("snapname"), vmstate = p.getOrDefault("vmstate", "0");
        if (name == null || !name.matches("[A-Za-z][A-Za-z0-9_-]+") || name.equals("current"))
            throw bad("snapname", "invalid configuration ID '" + name + "'");
        if (!vmstate.matches("[01]")) throw bad("vmstate", "type check ('boolean') failed - got '" + vmstate + "'");
        for (Snap s : g.snaps) if (s.name.equals(name)) throw new ApiError(500, "snapshot name '" + name + "' already used");
        Snap s = new Snap();
        s.name = name;
        s.description = p.getOrDefault("description", "");
        s.snaptime = now();
        s.vmstate = g.up && vmstate.equals("1") ? 1 : 0;
        s.parent = g.parent;
        s.config = new LinkedHashMap<>(g.config);
        g.snaps.add(s);
        g.parent = name;
    }

    void deleteSnapshot(Guest g, String name) {
        Snap s = snap(g, name);
        g.snaps.remove(s);
        for (Snap c : g.snaps) if (name.equals(c.parent)) c.parent = s.parent;
        if (name.equals(g.parent)) g.parent = s.parent;
    }

    /** Restores the snapshot's config; the guest runs afterwards only if the snapshot holds its RAM. */
    void rollback(Guest g, String name) {
        Snap s = snap(g, name);
        g.config = new LinkedHashMap<>(s.config);
        g.parent = name;
        g.set(s.vmstate == 1);
    }
}
