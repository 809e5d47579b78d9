// Stand-in for the Proxmox VE API, used for running and testing the app on loopback.
// This file computes usage figures (cluster resources, node status, RRD samples) from the state.
package pvestub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static pvestub.PveState.GIB;
import static pvestub.PveState.map;
import static pvestub.PveState.now;

/**
 * Produces the usage figures that the cluster resources, node status and RRD answers report.
 * Unlike Proxmox VE, which reports measured usage, every figure here is computed from a repeatable
 * sine hash of a seed and the time, scaled by the guest's or node's configured size and zeroed
 * while it was down, so the same time always gives the same numbers.
 */
final class PveMetrics {
    static final List<String> TIMEFRAMES = Arrays.asList("hour", "day", "week", "month", "year");
    static final long[] SECONDS = {3600, 86400, 7 * 86400, 30 * 86400, 365 * 86400};
    static final int SAMPLES = 70;

    private final PveState state;

    PveMetrics(PveState state) { this.state = state; }

    /** A repeatable value in [0,1) for a seed and a time. */
    static double noise(int seed, long t) {
        double x = Math.sin(seed * 12.9898 + t * 0.0137) * 43758.5453;
        return x - Math.floor(x);
    }

    /** A guest at time t: zeros while it was not running; f is 1 for averages, above 1 for maxima. */
    static Map<String, Object> guest(PveState.Guest g, long t, double f) {
        int s = g.vmid;
        double k = g.activeAt(t) ? f : 0;
        return map("time", t, "cpu", Math.min(1.0, (0.04 + 0.12 * noise(s, t)) * k), "maxcpu", g.maxcpu(),
                "mem", (long) Math.min(g.maxmem(), g.maxmem() * (0.35 + 0.2 * noise(s + 1, t)) * k), "maxmem", g.maxmem(),
                "disk", g.type.equals("lxc") && k > 0 ? g.maxdisk() / 4 : 0L, "maxdisk", g.maxdisk(),
                "netin", (long) ((2000 + 40000 * noise(s + 2, t)) * k), "netout", (long) ((1000 + 25000 * noise(s + 3, t)) * k),
                "diskread", (long) ((5000 + 90000 * noise(s + 4, t)) * k), "diskwrite", (long) ((3000 + 60000 * noise(s + 5, t)) * k));
    }

    /** A node at time t: its own base load plus that of its guests running then. */
    Map<String, Object> node(PveState.Node n, long t, double f) {
        double k = n.activeAt(t) ? f : 0, cpu = 0.02 + 0.03 * noise(n.cpus, t);
        long mem = 3 * GIB, netin = 3000, netout = 2000;
        for (PveState.Guest g : state.guests.values()) {
            if (!g.node.equals(n.name)) continue;
            Map<String, Object> s = guest(g, t, 1);
            cpu += (Double) s.get("cpu") * g.maxcpu() / n.cpus;
            mem += (Long) s.get("mem");
            netin += (Long) s.get("netin");
            netout += (Long) s.get("netout");
        }
        cpu = Math.min(1.0, cpu * k);
        return map("time", t, "cpu", cpu, "maxcpu", n.cpus, "memused", (long) Math.min(n.memTotal, mem * k), "memtotal", n.memTotal,
                "loadavg", cpu * n.cpus, "iowait", 0.01 * noise(n.cpus + 1, t) * k, "netin", (long) (netin * k), "netout", (long) (netout * k),
                "rootused", (long) (12 * GIB * k / f), "roottotal", n.rootTotal, "swapused", (long) (64 * PveState.MIB * k), "swaptotal", 8 * GIB);
    }

    /** ?timeframe=hour|day|week|month|year&cf=AVERAGE|MAX: 70 samples, one step (timeframe / 70) apart, up to now. */
    List<Map<String, Object>> rrd(Map<String, String> q, PveState.Node n, PveState.Guest g, PveState.Storage s) {
        String tf = q.get("timeframe"), cf = q.getOrDefault("cf", "AVERAGE");
        if (!TIMEFRAMES.contains(tf)) throw PveState.bad("timeframe", "value '" + tf + "' does not have a value in the enumeration 'hour, day, week, month, year'");
        if (!cf.equals("AVERAGE") && !cf.equals("MAX")) throw PveState.bad("cf", "value '" + cf + "' does not have a value in the enumeration 'AVERAGE, MAX'");
        long step = SECONDS[TIMEFRAMES.indexOf(tf)] / SAMPLES, end = now() / step * step;
        long used = s == null ? 0 : state.used(n.name, s.id);
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = SAMPLES - 1; i >= 0; i--) {
            long t = end - i * step;
            double f = cf.equals("MAX") ? 1.15 + 0.3 * noise(7, t) : 1.0;
            boolean on = n.activeAt(t);
            out.add(g != null ? guest(g, t, f) : s == null ? node(n, t, f)
                    : map("time", t, "used", on ? (long) Math.min(s.total, used * f) : 0L, "total", on ? s.total : 0L));
        }
        return out;
    }

    /** GET /cluster/resources */
    List<Map<String, Object>> resources() {
        long t = now();
        List<Map<String, Object>> out = new ArrayList<>();
        for (PveState.Node n : state.nodes.values()) {
            Map<String, Object> s = node(n, t, 1);
            out.add(map("id", "node/" + n.name, "type", "node", "node", n.name, "status", n.up ? "online" : "offline",
                    "cpu", s.get("cpu"), "maxcpu", n.cpus, "mem", s.get("memused"), "maxmem", n.memTotal,
                    "disk", s.get("rootused"), "maxdisk", n.rootTotal, "uptime", n.uptime(), "level", ""));
            for (PveState.Storage st : n.storages.values())
                out.add(map("id", "storage/" + n.name + "/" + st.id, "type", "storage", "node", n.name, "storage", st.id,
                        "status", n.up ? "available" : "unknown", "plugintype", st.type, "content", st.content, "shared", 0,
                        "disk", state.used(n.name, st.id), "maxdisk", st.total));
        }
        for (PveState.Guest g : state.guests.values()) {
            Map<String, Object> r = map("id", g.type + "/" + g.vmid, "type", g.type, "node", g.node, "vmid", g.vmid,
                    "name", g.name(), "status", g.up ? "running" : "stopped", "uptime", g.uptime(), "template", 0);
            r.putAll(guest(g, t, 1));
            r.remove("time");
            out.add(r);
        }
        return out;
    }

    /** GET /nodes/{node}/status */
    Map<String, Object> nodeStatus(PveState.Node n) {
        Map<String, Object> s = node(n, now(), 1);
        // The CPU model, kernel and manager version strings are fixed here, where Proxmox VE
        // reports those of the host it runs on.
        return map("cpuinfo", map("cpus", n.cpus, "sockets", n.sockets, "cores", n.cpus / n.sockets, "model", "Stand-in vCPU"),
                "kversion", "Linux 6.8.12-4-pve #1 SMP PREEMPT_DYNAMIC PMX 6.8.12-4 (2024-11-06T15:04Z)",
                "pveversion", "pve-manager/8.3.0/c1689ccb1065a83b", "uptime", n.uptime(), "cpu", s.get("cpu"),
                "memory", map("total", n.memTotal, "used", s.get("memused")));
    }
}
