/*
 * Storage content entry; toString shows volid after the first '/', or the whole volid when it has
 * no '/'.
 */
package com.garrivik.proxmoxclient.pve.resources;

public class ContentFile {
    public String content;
    public String format;
    public String parent;
    public long size;
    public long used;
    public int vmid;
    public String volid;

    @Override
    public String toString() {
        return volid.substring(volid.indexOf("/") + 1);
    }
}
