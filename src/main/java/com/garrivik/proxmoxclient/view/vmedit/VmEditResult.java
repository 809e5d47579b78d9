/*
 * Contract shared by the edit views: save() writes the edits into the collection and returns it.
 */
package com.garrivik.proxmoxclient.view.vmedit;

import com.garrivik.proxmoxclient.pve.resources.ConfigItemGroupCollection;

public interface VmEditResult {
    ConfigItemGroupCollection save();
}
