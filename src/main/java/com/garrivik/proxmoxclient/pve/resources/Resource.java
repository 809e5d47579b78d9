/*
 * Common identity fields for cluster entries; type decides which field supplies the display name
 * and which supplies the identifier.
 */
package com.garrivik.proxmoxclient.pve.resources;

import java.io.Serializable;

public class Resource implements Serializable {
    public String id;
    public String name;
    public String node;
    public String status;
    public String type;
    public int vmid;
    public String storage;

    public String getName()
    {
        String result = "";
        // Guests use name, nodes use node and storage uses storage; any other type gives an empty
        // string.
        switch (type)
        {
            case "lxc":
            case "qemu":
                result = name;
                break;
            case "node":
                result = node;
                break;
            case "storage":
                result = storage;
                break;
        }
        return result;
    }

    public String getId()
    {
        String result = "";
        // Guests are identified by vmid as text, e.g. 100 gives "100"; nodes and storage reuse
        // their name fields, and other types give "".
        switch (type)
        {
            case "lxc":
            case "qemu":
                result = vmid + "";
                break;
            case "node":
                result = node;
                break;
            case "storage":
                result = storage;
                break;
        }
        return result;
    }
}
