/*
 * Storage entry whose text form is the storage name, which is also what getName returns.
 */
package com.garrivik.proxmoxclient.pve.resources;

import androidx.annotation.NonNull;

public class Storage extends Resource {
    public float disk;
    public float maxdisk;

    @NonNull
    @Override
    public String toString()
    {
        return storage;
    }
}
