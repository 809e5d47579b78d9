/*
 * Node entry that adds usage and capacity figures and a level string to Resource.
 */
package com.garrivik.proxmoxclient.pve.resources;

public class Node extends Resource {
    public float cpu;
    public float disk;
    public String level;
    public float maxcpu;
    public float maxdisk;
    public float maxmem;
    public float mem;
    public float uptime;
}
