/*
 * Edits a VM's memory settings, either static or ballooning. The constructor fills the maximum
 * from the "memory" item. When a "balloon" item exists, it selects the dynamic option and fills
 * the minimum; otherwise it selects static. save() replaces the edited group with a fresh group
 * keyed "memory". That group holds only "memory" when static is chosen, or "balloon" plus "memory"
 * when dynamic is chosen.
 */
package com.garrivik.proxmoxclient.view.vmedit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.garrivik.proxmoxclient.R;
import com.garrivik.proxmoxclient.pve.resources.ConfigItem;
import com.garrivik.proxmoxclient.pve.resources.ConfigItemGroup;
import com.garrivik.proxmoxclient.pve.resources.ConfigItemGroupCollection;
import com.garrivik.proxmoxclient.pve.resources.ContentFile;
import com.garrivik.proxmoxclient.pve.resources.NodeStatus;
import com.garrivik.proxmoxclient.pve.resources.Storage;

import java.util.HashMap;

public class EditMemoryView extends LinearLayout implements VmEditResult {

    /**
     * Kept from the constructor arguments; the memory editor itself does not read them.
     */
    Storage[] storages = new Storage[0];
    HashMap<String, ContentFile[]> contents = new HashMap<>();
    ConfigItemGroup configItem;
    ConfigItemGroupCollection configItemGroupCollection;
    RadioButton rbStatic;
    RadioButton rbDynamic;
    EditText etMemory;
    EditText etMinMemory;

    public EditMemoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ConfigItemGroupCollection getConfigItemGroupCollection() {
        return configItemGroupCollection;
    }

    public EditMemoryView(Context context, ConfigItemGroup configItem, ConfigItemGroupCollection configItemGroupCollection, Storage[] storages, HashMap<String, ContentFile[]> contents, NodeStatus[] nodes) {
        super(context);
        this.contents = contents;
        this.storages = storages;
        this.configItem = configItem;
        this.configItemGroupCollection = configItemGroupCollection;
        init(context);
        rbDynamic = findViewById(R.id.rbDynamicMemory);
        rbStatic = findViewById(R.id.rbStaticMemory);
        etMemory = findViewById(R.id.etMaxRAM);
        etMinMemory = findViewById(R.id.etMinRAM);

        etMemory.setText(configItem.getItem("memory").getValue("default"));
        // The presence of a "balloon" item, not its value, decides which radio button starts
        // checked.
        if(configItem.hasKey("balloon")) {
            rbDynamic.setChecked(true);
            etMinMemory.setText(configItem.getItem("balloon").getValue("default"));
        }
        else
            rbStatic.setChecked(true);

    }

    void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_edit_memory, this, true);
    }

    @Override
    public ConfigItemGroupCollection save() {
        // The old group is removed under its own name and re-added under "memory". A group with a
        // different name therefore ends up keyed "memory".
        configItemGroupCollection.removeGroup(configItem.getName());
        // In static mode the minimum field is ignored, so any balloon item is dropped from the new
        // group.
        if (rbStatic.isChecked())
            configItem = new ConfigItemGroup(new ConfigItem[] {new ConfigItem("memory", etMemory.getText().toString(), true)}, "memory");
        else
            configItem = new ConfigItemGroup(new ConfigItem[] {new ConfigItem("balloon", etMinMemory.getText().toString(), true), new ConfigItem("memory", etMemory.getText().toString(), true)}, "memory");
        configItemGroupCollection.addGroup(configItem, "memory");
        return configItemGroupCollection;
    }
}
