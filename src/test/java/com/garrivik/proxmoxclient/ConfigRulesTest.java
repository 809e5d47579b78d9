/*
 * Checks, without a server, the rules that config edit relies on: ConfigItem parsing and joining,
 * grouping in ConfigItemGroupCollection, and the cores and sockets limits in EditCpuView.
 * collection builds items from alternating key and value strings and groups them. keys flattens a
 * group's items into "key=value" strings for comparison. cpuView builds a CPU editor for a
 * two-core, one-socket guest against one node with a given CPU and socket count. click presses a
 * button repeatedly and returns the shown "cores x sockets" text.
 */
package com.garrivik.proxmoxclient;

import android.widget.TextView;

import com.garrivik.proxmoxclient.pve.resources.CPUInfo;
import com.garrivik.proxmoxclient.pve.resources.ConfigItem;
import com.garrivik.proxmoxclient.pve.resources.ConfigItemGroup;
import com.garrivik.proxmoxclient.pve.resources.ConfigItemGroupCollection;
import com.garrivik.proxmoxclient.pve.resources.NodeStatus;
import com.garrivik.proxmoxclient.pve.resources.Storage;
import com.garrivik.proxmoxclient.view.vmedit.EditCpuView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Rules of the VM config items, their grouping and the CPU editor that config edit rests on. */
public class ConfigRulesTest extends AppTestBase {

    private static ConfigItemGroupCollection collection(String... keyValues) {
        // Strings are taken in pairs; with integer division a trailing odd string is dropped, so 5
        // strings give 2 items.
        ConfigItem[] items = new ConfigItem[keyValues.length / 2];
        for (int i = 0; i < items.length; i++) {
            items[i] = new ConfigItem(keyValues[2 * i], keyValues[2 * i + 1], false);
        }
        return ConfigItemGroupCollection.createCollection(items);
    }

    private static List<String> keys(ConfigItem[] items) {
        List<String> keys = new ArrayList<>();
        for (ConfigItem item : items) {
            keys.add(item.getKey() + "=" + item.getValuesString());
        }
        return keys;
    }

    @Test
    public void configItemsParseAndJoinTheirValues() {
        ConfigItem disk = new ConfigItem("scsi0", "local-lvm:vm-100-disk-0,size=32G", false);
        // The leading part without a key is stored under "default"; the "size=" part gets its own
        // key, and joining restores the original text.
        assertEquals("local-lvm:vm-100-disk-0", disk.getValue("default"));
        assertEquals("32G", disk.getValue("size"));
        assertEquals("local-lvm:vm-100-disk-0,size=32G", disk.getValuesString());
        ConfigItem startup = new ConfigItem("startup", "order=2", false);
        // A value made only of key=value parts leaves the default empty.
        assertEquals("", startup.getValue("default"));
        assertEquals("order=2", startup.getValuesString());
        ConfigItem net = new ConfigItem("net0", "virtio=BC:24:11:AA:01:00,bridge=vmbr0", false);
        // For a network item the model key holds the MAC address.
        assertEquals("BC:24:11:AA:01:00", net.getValue("virtio"));
        assertEquals("virtio=BC:24:11:AA:01:00,bridge=vmbr0", net.getValuesString());
        ConfigItem args = new ConfigItem("args", "opt=a=b", false);
        // Only the first '=' splits, so "opt=a=b" keeps "a=b" as the value.
        assertEquals("a=b", args.getValue("opt"));
        assertEquals("opt=a=b", args.getValuesString());
        ConfigItem description = new ConfigItem("description", "web server, production", false);
        // A description containing a comma is kept whole, not split into parts.
        assertEquals("web server, production", description.getValuesString());
        ConfigItem cdrom = new ConfigItem("ide2", "local:iso/debian-12.iso,media=cdrom", false);
        // An ide item with media=cdrom is typed ide-cdrom, and its typed key is the group name
        // used in config lists.
        assertEquals("ide-cdrom", cdrom.getType());
        assertEquals("ide2-cdrom", cdrom.getTypedKey());
    }

    @Test
    public void itemsAreGroupedByTypeAndGroupsOrderedByImportance() {
        // The input order is mixed, but groups come out as generic, cpu, memory, devices, options,
        // then unused. Items inside a group keep their input order, as the cpu, memory and generic
        // checks show.
        ConfigItemGroupCollection c = collection("boot", "order=scsi0", "unused0", "local-lvm:vm-100-disk-1",
                "net0", "virtio,bridge=vmbr0", "scsi0", "local-lvm:vm-100-disk-0,size=32G", "ide2", "none,media=cdrom",
                "sockets", "1", "cores", "2", "cpu", "host", "balloon", "1024", "memory", "2048",
                "name", "web01", "vmid", "100", "node", "pve1");
        List<String> names = new ArrayList<>();
        for (ConfigItemGroup group : c.getGroups()) {
            names.add(group.getName());
        }
        assertEquals(Arrays.asList("generic", "cpu", "memory", "ide2-cdrom", "scsi0", "net0", "options", "unused0"), names);
        assertEquals(Arrays.asList("sockets=1", "cores=2", "cpu=host"), keys(c.getGroup("cpu").getItems()));
        assertEquals(Arrays.asList("balloon=1024", "memory=2048"), keys(c.getGroup("memory").getItems()));
        assertEquals(Arrays.asList("name=web01", "vmid=100", "node=pve1"), keys(c.getGroup("generic").getItems()));
        assertEquals(Arrays.asList("boot=order=scsi0"), keys(c.getGroup("options").getItems()));
        // hasDevice checks the raw key, so ide2 is found even though its group is named
        // ide2-cdrom.
        assertTrue(c.hasDevice("ide2"));
        assertTrue(c.hasDevice("scsi0"));
        assertFalse(c.hasDevice("ide0"));
    }

    private EditCpuView cpuView(int cpus, int sockets) {
        ConfigItemGroupCollection c = collection("node", "pve1", "cores", "2", "sockets", "1", "cpu", "host");
        NodeStatus node = new NodeStatus();
        node.node = "pve1";
        node.cpuinfo = new CPUInfo();
        node.cpuinfo.cpus = cpus;
        node.cpuinfo.sockets = sockets;
        // No storages and an empty map are passed, which is enough for the CPU editor.
        return new EditCpuView(context, c.getGroup("cpu"), c, new Storage[0], new HashMap<>(), new NodeStatus[]{node});
    }

    private static String click(EditCpuView view, int button, int times) {
        for (int i = 0; i < times; i++) {
            view.findViewById(button).performClick();
        }
        return ((TextView) view.findViewById(R.id.tvCoreCount)).getText() + "x" + ((TextView) view.findViewById(R.id.tvSocketCount)).getText();
    }

    @Test
    public void cpuEditorKeepsCoresTimesSocketsWithinTheNodeAndTheLimits() {
        EditCpuView view = cpuView(8, 1);
        // The node has 8 CPUs on 1 socket: cores stop at 8, and a second socket is refused because
        // 8x2 would exceed 8.
        assertEquals("8x1", click(view, R.id.btnAddCore, 10));
        assertEquals("8x1", click(view, R.id.btnAddSocket, 1));
        // Cores never go below 1.
        assertEquals("1x1", click(view, R.id.btnRemoveCore, 10));
        // With 1 core, sockets rise to 4 even though the node has 1 socket.
        assertEquals("1x4", click(view, R.id.btnAddSocket, 10));
        // With 4 sockets, cores stop at 2, since 3x4 = 12 would exceed the node's 8 CPUs.
        assertEquals("2x4", click(view, R.id.btnAddCore, 5));
        // Sockets never go below 1.
        assertEquals("2x1", click(view, R.id.btnRemoveSocket, 10));
        // After these clicks the counts are back at 2 cores and 1 socket, and save writes the cpu
        // group with its items in their original order.
        assertEquals(Arrays.asList("sockets=1", "cores=2", "cpu=host"), keys(view.save().getGroup("cpu").getItems()));
        // With 64 CPUs and 4 sockets, 200 clicks leave cores at 128, so there is an upper bound
        // even on a larger node.
        assertEquals("128x1", click(cpuView(64, 4), R.id.btnAddCore, 200));
    }
}
