/*
 * Checks three rules on Gson-built objects with no UI. These are the fields Resource.getName and
 * getId return for each type, how RRDData picks its memory fields, and how
 * UnitHelper.humanReadableByteCount rounds and picks units in SI and binary mode.
 */
package com.garrivik.proxmoxclient;

import com.garrivik.proxmoxclient.pve.resources.RRDData;
import com.garrivik.proxmoxclient.pve.resources.Resource;
import com.google.gson.Gson;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.garrivik.proxmoxclient.helpers.UnitHelper.humanReadableByteCount;
import static org.junit.Assert.assertEquals;

/** Rules of Resource, RRDData and UnitHelper that the overview, detail and storage jobs rest on. */
public class ResourceRulesTest extends AppTestBase {

    @Test
    public void resourceNameAndIdPerType() {
        // Gson's lenient parsing accepts the unquoted keys and single quotes. One object is reused
        // and only its type changes between calls.
        Resource r = new Gson().fromJson("{id:'x/1', name:'web01', node:'pve1', storage:'local', vmid:100}", Resource.class);
        List<String> got = new ArrayList<>();
        for (String type : new String[]{"qemu", "lxc", "node", "storage", "pool"}) {
            r.type = type;
            got.add(r.getName() + "|" + r.getId());
        }
        // Guests give name and VMID, a node gives node, storage gives storage, and pool gives
        // empty strings for both.
        assertEquals(Arrays.asList("web01|100", "web01|100", "pve1|pve1", "local|local", "|"), got);
    }

    @Test
    public void nodeSamplesFallBackToMemusedAndMemtotal() {
        Gson gson = new Gson();
        RRDData node = gson.fromJson("{memused: 3, memtotal: 64}", RRDData.class);
        RRDData guest = gson.fromJson("{mem: 1, maxmem: 4, memused: 3, memtotal: 64}", RRDData.class);
        RRDData stopped = gson.fromJson("{mem: 0, maxmem: 4}", RRDData.class);
        // A sample without mem and maxmem takes memused and memtotal. A guest keeps its own mem
        // even when memused is present, and a stopped guest's mem of 0 stays 0 rather than falling
        // back.
        assertEquals(Arrays.asList(3f, 64f, 1f, 4f, 0f, 4f), Arrays.asList(node.getMem(), node.getMaxmem(),
                guest.getMem(), guest.getMaxmem(), stopped.getMem(), stopped.getMaxmem()));
    }

    @Test
    public void byteCounts() {
        // SI mode divides by 1000. 999 stays in bytes, and 800 000 still reads 800.0 kB while 800
        // 001 moves up to 0.8 MB. 34 359 738 368 bytes gives 34.4 GB.
        assertEquals(Arrays.asList("0 B", "999 B", "1.0 kB", "800.0 kB", "0.8 MB", "1.0 MB", "34.4 GB"), Arrays.asList(
                humanReadableByteCount(0, true), humanReadableByteCount(999, true), humanReadableByteCount(1000, true),
                humanReadableByteCount(800_000, true), humanReadableByteCount(800_001, true),
                humanReadableByteCount(1_000_000, true), humanReadableByteCount(34_359_738_368L, true)));
        // Binary mode divides by 1024 with the same cut. 819 200 = 800 KiB stays in KiB, and one
        // byte more reads 0.8 MiB. 2 754 981 888 / 1024^3 ≈ 2.57 rounds to 2.6 GiB.
        assertEquals(Arrays.asList("1023 B", "1.0 KiB", "800.0 KiB", "0.8 MiB", "2.6 GiB"), Arrays.asList(
                humanReadableByteCount(1023, false), humanReadableByteCount(1024, false), humanReadableByteCount(819_200, false),
                humanReadableByteCount(819_201, false), humanReadableByteCount(2_754_981_888L, false)));
    }
}
