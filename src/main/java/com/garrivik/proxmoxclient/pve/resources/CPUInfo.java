/*
 * Plain holder for CPU and socket counts, nested in NodeStatus.
 */
package com.garrivik.proxmoxclient.pve.resources;

public class CPUInfo {
    public int cpus;
    public int sockets;
}
