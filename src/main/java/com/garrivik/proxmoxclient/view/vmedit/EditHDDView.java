/*
 * Builds the editor for one virtual disk from its config group and writes the edits back into the
 * shared collection. The constructor splits the group key such as "virtio1" into bus "virtio" and
 * device "1". It splits the disk value such as "local:100/vm-100-disk-0.qcow2" into storage
 * "local" and file name "vm-100-disk-0.qcow2". It then fills three spinners, for storage, bus and
 * device. The selection listener keeps currentStorage, currentBus and currentDevice up to date,
 * and a bus change rebuilds the device list. save() turns those fields back into a new key and
 * disk value, and re-files the group under that key.
 */
package com.garrivik.proxmoxclient.view.vmedit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.garrivik.proxmoxclient.R;
import com.garrivik.proxmoxclient.helpers.ResourcesHelper;
import com.garrivik.proxmoxclient.pve.resources.ConfigItem;
import com.garrivik.proxmoxclient.pve.resources.ConfigItemGroup;
import com.garrivik.proxmoxclient.pve.resources.ConfigItemGroupCollection;
import com.garrivik.proxmoxclient.pve.resources.ContentFile;
import com.garrivik.proxmoxclient.pve.resources.NodeStatus;
import com.garrivik.proxmoxclient.pve.resources.Storage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Also listens to its own three spinners.
 */
public class EditHDDView extends LinearLayout implements VmEditResult, AdapterView.OnItemSelectedListener {

    Context context;
    Storage[] storages = new Storage[0];
    /**
     * Per-storage content lists handed in by the caller.
     */
    HashMap<String, ContentFile[]> contents = new HashMap<>();
    private ConfigItemGroup configItem;
    ConfigItemGroupCollection configItemGroupCollection;
    private EditText etName;
    private EditText etSize;
    private String node;
    private String currentStorage;
    private String currentBus;
    private String currentDevice;

    public EditHDDView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EditHDDView(Context context, ConfigItemGroup configItem, ConfigItemGroupCollection configItemGroupCollection, Storage[] storages, HashMap<String, ContentFile[]> contents, NodeStatus[] nodes) {
        super(context);
        this.contents = contents;
        this.storages = storages;
        this.configItem = configItem;
        this.configItemGroupCollection = configItemGroupCollection;
        this.context = context;

        // The node comes from the "generic" group. It limits the storage spinner to storages on
        // that node.
        node = configItemGroupCollection.getGroup("generic").getItem("node").getValue("default");
        currentStorage = configItem.getItem(configItem.getKey()).getValue("default");
        // Keeps the text before the first ':'. The value must contain ':', otherwise substring
        // throws.
        currentStorage = currentStorage.substring(0, currentStorage.indexOf(":"));
        // Removing digits leaves the bus, and the next lines keep only digits for the device
        // number: "scsi10" gives "scsi" and "10".
        currentBus = configItem.getKey().replaceAll("\\d", "");
        String key = configItem.getKey();
        currentDevice = key.replaceAll("[^\\d]","");
        init(context);
        etName = findViewById(R.id.etFileName);
        String filename = configItem.getItem(configItem.getKey()).getValue("default");
        // Shows the part after the first '/'. With no '/', indexOf gives -1 and the whole value is
        // shown.
        etName.setText(filename.substring(filename.indexOf("/") + 1) );
        etSize = findViewById(R.id.etDiskSize);
        // Strips the "G" unit, so "32G" shows as "32"; save() appends it again.
        etSize.setText( configItem.getItem(configItem.getKey()).getValue("size").replace("G", "") );

        // Name and size can only be edited on entries flagged "new".
        if (!configItem.hasKey("new")) {
            etName.setEnabled(false);
            etSize.setEnabled(false);
        }
        updateStorages();
        setBus();
        setBusDevice();
    }

    public ConfigItemGroupCollection getConfigItemGroupCollection() {
        return configItemGroupCollection;
    }

    void setBus() {
        Spinner spinner = findViewById(R.id.spBus);
        spinner.setOnItemSelectedListener(this);
        // Looks up the display string named by currentBus and selects its position in hdd_bus.
        spinner.setSelection(Arrays.asList(getResources().getStringArray(R.array.hdd_bus)).indexOf(ResourcesHelper.getStringResourceByName(context, currentBus)));
    }

    void setBusDevice() {
        Spinner spinner = findViewById(R.id.spDevice);
        spinner.setOnItemSelectedListener(this);
        ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_expandable_list_item_1);
        adapter.addAll(ResourcesHelper.getStringArrayResourceByName(context, "devices_" + currentBus));
        spinner.setAdapter(adapter);
        // Clamps the device index to the last entry: device "7" with four entries selects position
        // 3.
        spinner.setSelection(Math.min(Integer.parseInt(currentDevice), adapter.getCount() - 1));
    }

    /**
     * Lists only storages on this VM's node. It preselects the one whose id is
     * "storage/<node>/<storage>", for example "storage/pve1/local".
     */
    private void updateStorages() {
        Spinner spinner = findViewById(R.id.spStoragePool);
        spinner.setOnItemSelectedListener(this);
        ArrayAdapter<Storage> adapter = new ArrayAdapter<>(context, android.R.layout.simple_expandable_list_item_1);
        ArrayList<Storage> storageList = new ArrayList<>();
        for(Storage storage : storages) {
            if(storage.node.equals(node))
                storageList.add(storage);
        }
        adapter.addAll(storageList);
        spinner.setAdapter(adapter);
        // Selection index refers to the node-filtered list shown in the spinner
        for (int i = 0; i < storageList.size(); i++)
            if (storageList.get(i).id.equals("storage/" + node + "/" + currentStorage))
                spinner.setSelection(i);
    }

    void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_edit_hdd, this, true);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Dispatches on which of the three spinners changed.
        switch (parent.getId()) {
            case R.id.spStoragePool:
                currentStorage = parent.getSelectedItem().toString();
                break;
            case R.id.spBus:
                // hdd_bus_values must be in the same order as hdd_bus, because the display
                // position is used as the index into the values.
                currentBus = getResources().getStringArray(R.array.hdd_bus_values)[parent.getSelectedItemPosition()];
                // Each bus has its own "devices_<bus>" array, so the device spinner is rebuilt
                // after the bus changes.
                setBusDevice();
                break;
            case R.id.spDevice:
                currentDevice = parent.getSelectedItem().toString();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public ConfigItemGroupCollection save() {
        // Bus and device make the new key, so "scsi" plus "1" gives "scsi1".
        String newKey = currentBus + currentDevice;
        // Taken before removal so the same group object can be edited and re-added.
        ConfigItemGroup group = configItemGroupCollection.getGroup(configItem.getName());
        // The group is removed here and re-added under the new key at the end. For a new entry,
        // configItem is replaced with one keyed newKey, so the delete below never fires for it.
        configItemGroupCollection.removeGroup(configItem.getName());
        if(configItem.hasKey("new")) {
            configItem = new ConfigItemGroup(new ConfigItem[]{new ConfigItem(newKey, "",true)} , newKey);
            group.addItem(new ConfigItem(newKey, "", true));
        }
        // If the key changed, for example from "virtio0" to "scsi1", a "delete" item naming the
        // old key goes into the "hidden" group.
        if (!newKey.equals(configItem.getKey()))
            configItemGroupCollection.getGroup("hidden").addItem(new ConfigItem("delete", configItem.getKey(), true));
        // Builds "<storage>:<vmid>/<name>", for example "local:100/disk.qcow2", with the vmid from
        // the "generic" group.
        String newFilename = currentStorage + ":" + configItemGroupCollection.getGroup("generic").getItem("vmid").getValue("default") + "/" + etName.getText().toString();
        group.getItem(configItem.getKey()).setValue("default", newFilename);
        group.getItem(configItem.getKey()).setValue("size", etSize.getText().toString() + "G");
        group.getItem(configItem.getKey()).setPending(true);
        // The item is looked up under the old key before renaming, so the rename must come after
        // the three writes above.
        group.getItem(configItem.getKey()).setKey(newKey);
        group.setName(newKey);
        configItemGroupCollection.addGroup(group, newKey);
        return configItemGroupCollection;
    }
}
