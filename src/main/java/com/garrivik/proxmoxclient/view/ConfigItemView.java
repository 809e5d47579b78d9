/*
 * Draws one configuration entry as an icon, a key and a value line, all taken from a
 * ConfigItemGroup. The constructor keeps the group so that later callers can read it back through
 * getConfigItemGroup, then calls init to inflate view_config_item and fill it. The icon is chosen
 * from the group's type, the key is the group's name, and values that are still pending are shown
 * in red.
 */
package com.garrivik.proxmoxclient.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrivik.proxmoxclient.R;
import com.garrivik.proxmoxclient.pve.resources.ConfigItemGroup;

public class ConfigItemView extends LinearLayout {
    ConfigItemGroup configItemGroup;

    public ConfigItemGroup getConfigItemGroup() {
        return configItemGroup;
    }

    public ConfigItemView(Context context, ConfigItemGroup configItemGroup) {
        super(context);
        this.configItemGroup = configItemGroup;
        init(context, configItemGroup);
    }

    void init(Context context, ConfigItemGroup group){
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_config_item, this, true);
        ImageView ivType = findViewById(R.id.ivType);
        TextView tvKey = findViewById(R.id.tvKey);
        TextView tvValues = findViewById(R.id.tvValues);

        String name = group.getName();
        // Disk-like types share the hard-disk icon, and the "-cdrom" variants share the CD icon. A
        // type that matches no case leaves the ImageView with whatever the layout gives it.
        switch (group.getType()){
            case "sata":
            case "scsi":
            case "ide":
            case "virtio":
            case "rootfs":
            case "mp":
                ivType.setImageResource(R.drawable.ic_hard_disk_24dp);
            break;

            case "scsi-cdrom":
            case "sata-cdrom":
            case "ide-cdrom":
            case "virtio-cdrom":
                ivType.setImageResource(R.drawable.ic_cdrom_24dp);
                break;

            case "net":
                ivType.setImageResource(R.drawable.ic_lan_24dp);
                break;

            case "memory":
                ivType.setImageResource(R.drawable.ic_memory_24dp);
                break;

            case "cpu":
                ivType.setImageResource(R.drawable.ic_cpu_24dp);
                break;

            case "generic":
                ivType.setImageResource(R.drawable.ic_generic_24dp);
                break;
            case "options":
                ivType.setImageResource(R.drawable.ic_options_24dp);
                break;
        }
        // The "-cdrom" suffix is removed only from the shown key, so a group named "ide2-cdrom" is
        // shown as "ide2" while keeping its CD icon.
        tvKey.setText(group.getName().replace("-cdrom", ""));
        tvValues.setText(group.getValueString());
        // Only pending groups change colour. Every other group keeps the layout's default text
        // colour.
        if(group.isPending())
            tvValues.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
    }
}
