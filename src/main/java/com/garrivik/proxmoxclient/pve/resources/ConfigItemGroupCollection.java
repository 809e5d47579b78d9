/*
 * Sorts a flat list of ConfigItems into named ConfigItemGroups held in a map. createCollection
 * routes each item by type, getGroup creates groups on demand, and getGroups returns them ranked
 * by importance and then by name. getItems flattens the groups back into one array.
 */
package com.garrivik.proxmoxclient.pve.resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ConfigItemGroupCollection {

        HashMap<String, ConfigItemGroup> groupHashMap = new HashMap<>();

        public ConfigItemGroup getGroup(String key)
        {
            // A missing key gets an empty group inserted, so even a lookup adds that name to
            // getGroupNames and getItems.
            if(!groupHashMap.containsKey(key))
            {
                groupHashMap.put(key, new ConfigItemGroup(new ArrayList<ConfigItem>(), key));
            }
            return groupHashMap.get(key);
        }

        public void setGroup(String key, ConfigItemGroup group)
        {
            groupHashMap.put(key, group);
        }

        public String[] getGroupNames()
        {
            ArrayList<String> groups = new ArrayList<>();
            for(String key : groupHashMap.keySet())
            {
                groups.add(key);
            }
            return groups.toArray(new String[0]);
        }

        /**
         * Matches the plain key or its cdrom form, so hasDevice("ide2") is true when only
         * "ide2-cdrom" exists.
         */
        public boolean hasDevice(String key)
        {
            for(String deviceString : getGroupNames())
            {
                if(deviceString.equals(key) || deviceString.equals(key + "-cdrom"))
                    return true;
            }
            return false;
        }

        public ConfigItem[] getItems()
        {
            ArrayList<ConfigItem> items = new ArrayList<ConfigItem>();
            for(String key : getGroupNames())
            {
                // Order follows HashMap iteration, not the original item order.
                items.addAll(Arrays.asList(getGroup(key).getItems()));
            }
            return items.toArray(new ConfigItem[0]);
        }

        public void removeGroup(String key)
        {
            groupHashMap.remove(key);
        }

        /**
         * The map key is used as given and need not equal the group's name.
         */
        public void addGroup(ConfigItemGroup group, String key)
        {
            groupHashMap.put(key, group);
        }

        // Sorted by descending importance, then by name
        public ConfigItemGroup[] getGroups()
        {
            ArrayList<ConfigItemGroup> groupCollectionItems = new ArrayList<>();
            for (Map.Entry<String, ConfigItemGroup> entry : groupHashMap.entrySet()) {
                groupCollectionItems.add(entry.getValue());
            }
            Collections.sort(groupCollectionItems, (a, b)->{
                // The negated compare puts higher ranks first, so cpu (9) comes before memory (8).
                // Equal ranks fall back to string order of names, so net0 comes before net1, and
                // net10 comes before net2.
                if(a.getImportance() == b.getImportance())
                    return a.getName().compareTo(b.getName());
                else return -a.getImportance().compareTo(b.getImportance());
            });
            return groupCollectionItems.toArray(new ConfigItemGroup[0]);
        }

        public static ConfigItemGroupCollection createCollection(ConfigItem[] configItems)
        {
            ConfigItemGroupCollection groupCollection = new ConfigItemGroupCollection();
            for(ConfigItem ci : configItems)
            {
                // getType strips digits, so scsi0 or net1 is matched by type. Device types get one
                // group per device under the typed key, e.g. "scsi0" or "ide2-cdrom". Related
                // scalar keys share the memory, cpu or generic groups, and anything else, such as
                // boot, goes to options.
                switch (ci.getType())
                {
                    case "sata":
                    case "scsi":
                    case "ide":
                    case "virtio":
                    case "sata-cdrom":
                    case "scsi-cdrom":
                    case "ide-cdrom":
                    case "virtio-cdrom":
                    case "net":
                    case "mp":
                    case "rootfs":
                    case "unused":
                        groupCollection.getGroup(ci.getTypedKey()).addItem(ci);
                        break;
                    case "memory":
                    case "balloon":
                        groupCollection.getGroup("memory").addItem(ci);
                        break;
                    case "cpu":
                    case "cores":
                    case "sockets":
                        groupCollection.getGroup("cpu").addItem(ci);
                        break;
                    case "name":
                    case "ostype":
                    case "node":
                    case "vmid":
                    case "agent":
                        groupCollection.getGroup("generic").addItem(ci);
                        break;
                    default:
                        groupCollection.getGroup("options").addItem(ci);
                        break;
                }
            }
            return groupCollection;
        }
    }
