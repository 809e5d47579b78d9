/*
 * One time-series sample of usage figures, with getters that bridge node and guest field names and
 * convert time to milliseconds.
 */
package com.garrivik.proxmoxclient.pve.resources;

public class RRDData {
    public float cpu;
    public float disk;
    public float diskread;
    public float diskwrite;
    public float loadavg;
    public float maxdisk;
    public float maxmem;
    public float mem;
    public float memtotal;
    public float memused;
    public float netin;
    public float netout;
    public float roottotal;
    public float rootused;
    public float swaptotal;
    public float swapused;
    public long time;
    public float total;
    public float used;
    public float iowait;
    public float maxcpu;

    public float getCpu() {
        return cpu;
    }

    public float getDisk() {
        return disk;
    }

    public float getDiskread() {
        return diskread;
    }

    public float getDiskwrite() {
        return diskwrite;
    }

    public float getMaxdisk() {
        return maxdisk;
    }

    // Node data reports memtotal/memused instead of maxmem/mem
    public float getMaxmem() {
        if(maxmem == 0){
            return memtotal;
        }
        return maxmem;
    }

    public float getMem() {
        // Like getMaxmem, this tests maxmem rather than mem, so both getters switch to the node
        // fields together; with maxmem 0 it returns memused even if mem is set.
        if(maxmem == 0){
            return memused;
        }
        return mem;
    }

    public float getNetin() {
        return netin;
    }

    public float getNetout() {
        return netout;
    }

    public long getTime() {
        // time is in seconds, and multiplying by 1000 gives milliseconds, e.g. 60 becomes 60000.
        return time * 1000;
    }

    public float getTotal() {
        return total;
    }

    public float getUsed() {
        return used;
    }

    public float getLoadAvg() {
        return loadavg;
    }
}
