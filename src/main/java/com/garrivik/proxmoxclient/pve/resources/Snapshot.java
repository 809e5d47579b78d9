package com.garrivik.proxmoxclient.pve.resources;

import java.util.Date;

public class Snapshot {
    public String description;
    public long snaptime;
    public String name;
    public int vmstate;

    /**
     * Defaults to the current time in seconds, the API's unit for snaptime; the "current" entry
     * has none and keeps this default.
     */
    public Snapshot()
    {
        snaptime = new Date().getTime() / 1000;
    }
    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public boolean isRamIncluded()
    {
        // vmstate 1 means RAM state was saved with the snapshot.
        return vmstate == 1;
    }

    public Date getSnaptime()
    {
        return new Date(snaptime * 1000);
    }
}
