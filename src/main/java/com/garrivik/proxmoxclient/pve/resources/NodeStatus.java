/*
 * Node status holder: kernel and version strings plus nested CPUInfo counts.
 */
package com.garrivik.proxmoxclient.pve.resources;

public class NodeStatus {
    public CPUInfo cpuinfo;
    public String kversion;
    public String node;
    public String pveversion;
}
