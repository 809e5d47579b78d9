/*
 * Container entry that adds float usage and capacity fields, template included, to the identity
 * fields from Resource.
 */
package com.garrivik.proxmoxclient.pve.resources;

public class Lxc extends Resource {
    public float cpu;
    public float disk;
    public float diskread;
    public float diskwrite;
    public float maxcpu;
    public float maxdisk;
    public float maxmem;
    public float mem;
    public float netin;
    public float netout;
    public float template;
    public float uptime;
}
