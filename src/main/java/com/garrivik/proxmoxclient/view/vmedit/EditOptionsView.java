/*
 * Edits the VM's start-on-boot flag and boot order. init() inflates the layout and binds both
 * widgets, so it must run before the constructor fills them from the "onboot" and "startup" items.
 * save() writes into the collection's "options" group, not into the group passed to the
 * constructor. It relies on that group holding both items.
 */
package com.garrivik.proxmoxclient.view.vmedit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.garrivik.proxmoxclient.R;
import com.garrivik.proxmoxclient.pve.resources.ConfigItemGroup;
import com.garrivik.proxmoxclient.pve.resources.ConfigItemGroupCollection;
import com.garrivik.proxmoxclient.pve.resources.ContentFile;
import com.garrivik.proxmoxclient.pve.resources.NodeStatus;
import com.garrivik.proxmoxclient.pve.resources.Storage;

import java.util.HashMap;

public class EditOptionsView extends LinearLayout implements VmEditResult {

    /**
     * Stored from the constructor arguments but unused by this editor.
     */
    Storage[] storages = new Storage[0];
    HashMap<String, ContentFile[]> contents = new HashMap<>();
    ConfigItemGroupCollection configItemGroupCollection;
    Switch swStartonBoot;
    EditText etBootOrder;

    public EditOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ConfigItemGroupCollection getConfigItemGroupCollection() {
        return configItemGroupCollection;
    }

    public EditOptionsView(Context context, ConfigItemGroup configItem, ConfigItemGroupCollection configItemGroupCollection, Storage[] storages, HashMap<String, ContentFile[]> contents, NodeStatus[] nodes) {
        super(context);
        init(context);
        if( configItem.hasKey("onboot" ) )
            swStartonBoot.setChecked( configItem.getItem("onboot").getValue("default").equals("1") );
        if( configItem.hasKey("startup" ) )
            etBootOrder.setText( configItem.getItem("startup").getValue("order") );
        this.contents = contents;
        this.storages = storages;
        this.configItemGroupCollection = configItemGroupCollection;
    }

    void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_edit_options, this, true);
        swStartonBoot = findViewById(R.id.swOnBoot);
        etBootOrder = findViewById(R.id.etBootOrder);
    }

    @Override
    public ConfigItemGroupCollection save() {
        ConfigItemGroup configItem = configItemGroupCollection.getGroup("options");
        configItem.getItem("onboot").setPending(true);
        // The switch is stored back as "1" or "0", the same encoding the constructor reads.
        configItem.getItem("onboot").setValue("default", swStartonBoot.isChecked() ? "1" : "0");
        configItem.getItem("startup").setPending(true);
        // The edited order goes into the "order" part, so other parts of "startup" keep their
        // values.
        configItem.getItem("startup").setValue("order", etBootOrder.getText().toString());
        configItemGroupCollection.setGroup("options", configItem);
        return configItemGroupCollection;
    }
}
