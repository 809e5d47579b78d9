/*
 * Bundles the ConfigItems shown together under one name, such as a single disk or "cpu". From the
 * name it derives a type, an importance rank that ConfigItemGroupCollection uses for ordering, and
 * the bare config key. It also serializes its items and reports whether any of them is pending.
 */
package com.garrivik.proxmoxclient.pve.resources;

import java.util.ArrayList;
import java.util.Arrays;

public class ConfigItemGroup {
        ArrayList<ConfigItem> configItems = new ArrayList<>();
        String name;

        public ConfigItemGroup(ArrayList<ConfigItem> configItems, String name)
        {
            // Keeps the passed list itself, so later changes through either reference are shared;
            // the array forms below copy into a new list instead.
            this.configItems = configItems;
            this.name = name;
        }

        public ConfigItemGroup(ConfigItem[] configItems, String name)
        {
            this.configItems = new ArrayList<>();
            this.configItems.addAll(Arrays.asList(configItems));
            this.name = name;
        }

        public void setConfigItems(ConfigItem[] configItems)
        {
            this.configItems = new ArrayList<>();
            this.configItems.addAll(Arrays.asList(configItems));
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return this.name;
        }
        /**
         * Digits are stripped from the name: "net0" gives "net" and "ide2-cdrom" gives
         * "ide-cdrom".
         */
        public String getType()
        {
            return this.name.replaceAll("\\d", "");
        }

        /**
         * Higher ranks sort first; types not listed, such as "unused", rank -1 and sort last.
         */
        public Integer getImportance()
        {
            switch (getType())
            {
                case "generic":
                    return 10;
                case "cpu":
                    return 9;
                case "memory":
                    return 8;
                case "sata":
                case "scsi":
                case "ide":
                case "virtio":
                case "mp":
                case "sata-cdrom":
                case "scsi-cdrom":
                case "ide-cdrom":
                case "virtio-cdrom":
                case "rootfs":
                    return 7;
                case "net":
                    return 6;
                case "options":
                    return 5;
            }
            return -1;
        }

        /**
         * Joins each item's key=options text with commas, then cuts the final comma.
         */
        public String getValueString()
        {
            StringBuilder builder = new StringBuilder();
            for(ConfigItem item : configItems)
            {
                builder.append(item.toString()+",");
            }
            return builder.toString().substring(0, builder.toString().length() - 1);
        }

        public ConfigItem getItem(String key)
        {
            for(ConfigItem item : configItems)
            {
                if(item.key.equals(key))
                    return item;
            }
            return null;
        }

        public boolean hasKey(String key)
        {
            for(ConfigItem item : configItems)
            {
                if(item.key.equals(key))
                    return true;
            }
            return false;
        }

        /**
         * Drops the cdrom tag, so "ide2-cdrom" yields the config key "ide2".
         */
        public String getKey()
        {
            return getName().replace("-cdrom", "");
        }

        public ConfigItem[] getItems()
        {
            return configItems.toArray(new ConfigItem[0]);
        }

        public void addItem(ConfigItem item)
        {
            configItems.add(item);
        }

        /**
         * True if any item is pending; an empty group gives false.
         */
        public boolean isPending()
        {
            for(ConfigItem item : getItems())
            {
                if(item.isPending())
                    return true;
            }
            return false;
        }
    }
