/*
 * Network interface entry whose text form is only the iface name.
 */
package com.garrivik.proxmoxclient.pve.resources;

public class PveNetInterface {
    public int active;
    public String iface;
    public String type;

    @Override
    public String toString()
    {
        return iface;
    }
}
