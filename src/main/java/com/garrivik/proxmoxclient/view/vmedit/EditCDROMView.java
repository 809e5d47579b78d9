/*
 * Lets the user edit one CD-ROM drive entry of a VM config. The constructor splits the group's key
 * into a bus and a device number, fills the bus, device, storage and ISO file spinners, and checks
 * the radio button that matches the drive's current value. Spinner selections come back through
 * onItemSelected into the current* fields: a new bus refills the device list, and a new storage
 * refills the file list. save() writes the chosen medium back into the shared collection under the
 * possibly new bus+device key. When that key changed, it also queues a "delete" of the old key in
 * the "hidden" group.
 */
package com.garrivik.proxmoxclient.view.vmedit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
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

public class EditCDROMView extends LinearLayout implements AdapterView.OnItemSelectedListener, VmEditResult {

    Context context;
    RadioButton rbISO;
    RadioButton rbHost;
    RadioButton rbNone;
    Storage[] storages = new Storage[0];
    HashMap<String, ContentFile[]> contents = new HashMap<>();
    ConfigItemGroup configItem;
    ConfigItemGroupCollection configItemGroupCollection;
    String node;
    String currentDevice;
    String currentBus;
    String currentStorage;
    String currentFile;

    public EditCDROMView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public EditCDROMView(Context context, ConfigItemGroup items, ConfigItemGroupCollection configItemGroupCollection, Storage[] storages, HashMap<String, ContentFile[]> contents, NodeStatus[] nodeStatuses) {
        super(context);
        this.contents = contents;
        this.storages = storages;
        this.context = context;
        this.configItem = items;
        this.configItemGroupCollection = configItemGroupCollection;
        this.init(context);
        node = configItemGroupCollection.getGroup("generic").getItem("node").getValue("default");

        rbISO = findViewById(R.id.rbISO);
        rbHost = findViewById(R.id.rbHost);
        rbNone = findViewById(R.id.rbNone);

        String busDevice = items.getKey();
        // The key is split into its letters and its digits, so "ide2" gives bus "ide" and device
        // "2".
        currentBus = busDevice.replaceAll("\\d","");
        currentDevice = busDevice.replaceAll("[^\\d]","");
        setBus();
        setBusDevice();
        // Any value containing "iso" is read as an image reference. For "local:iso/debian.iso" the
        // storage is the text before the first colon ("local") and the file is the text after
        // ":iso/" ("debian.iso"); the +5 skips the five characters of ":iso/".
        if(items.getItem(items.getKey()).getValue("default").contains("iso")) {
            rbISO.setChecked(true);
            currentStorage = items.getItem(items.getKey()).getValue("default");
            currentStorage = currentStorage.substring(0,currentStorage.indexOf(":"));
            currentFile = items.getItem(items.getKey()).getValue("default");
            currentFile = currentFile.substring(currentFile.indexOf(":iso/")+5);
            updateFiles();
        } else if(items.getItem(items.getKey()).getValue("default").equals("none")) {
            rbNone.setChecked(true);
        } else {
            rbHost.setChecked(true);
        }
        // After the ISO's storage is known, so that the spinner starts on it.
        updateStorages();
    }

    public ConfigItemGroupCollection getConfigItemGroupCollection() {
        return this.configItemGroupCollection;
    }

    void setBus() {
        Spinner bus = findViewById(R.id.spBus);
        bus.setOnItemSelectedListener(this);
        // The bus value is turned into its display text and located in hdd_bus. onItemSelected
        // reads the value back from hdd_bus_values at the same position, so the two arrays must
        // list buses in the same order.
        bus.setSelection(Arrays.asList(getResources().getStringArray(R.array.hdd_bus)).indexOf(ResourcesHelper.getStringResourceByName(context,currentBus)));
    }

    void setBusDevice() {
        Spinner devices = findViewById(R.id.spDevice);
        devices.setOnItemSelectedListener(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_expandable_list_item_1);
        // The device choices come from the string array named "devices_" plus the bus, for example
        // "devices_ide".
        adapter.addAll(ResourcesHelper.getStringArrayResourceByName(context,"devices_" + currentBus));
        devices.setAdapter(adapter);
        // The device number is used directly as a spinner position, clamped to the last entry.
        // Device 5 on a bus with four entries selects position 3.
        devices.setSelection(Math.min(Integer.parseInt(currentDevice), adapter.getCount()-1));
    }

    private void updateStorages(){
        Spinner storagePools = findViewById(R.id.spStoragePool);
        storagePools.setOnItemSelectedListener(this);
        ArrayAdapter<Storage> adapter = new ArrayAdapter<>(context, android.R.layout.simple_expandable_list_item_1);
        ArrayList<Storage> storages = new ArrayList<>();

        // only the storages of this VM's node are offered
        for(Storage storage: this.storages) if(storage.node.equals(node)) storages.add(storage);

        adapter.addAll(storages);
        storagePools.setAdapter(adapter);
        for(int i = 0; i < storages.size(); i++) {
            // Storage ids have the form "storage/<node>/<name>", so currentStorage must hold the
            // bare name, for example "local".
            if(storages.get(i).id.equals("storage/" + node + "/" + currentStorage)){
                storagePools.setSelection(i);
            }
        }

    }

    public void updateFiles() {
        Spinner isoFiles = findViewById(R.id.spISOFile);
        isoFiles.setOnItemSelectedListener(this);
        ArrayAdapter<ContentFile> adapter = new ArrayAdapter<>(context, android.R.layout.simple_expandable_list_item_1);
        ArrayList<ContentFile> files = new ArrayList<>();
        // The contents map uses the same "storage/<node>/<name>" key as the storage ids. Only
        // entries whose format is "iso" are offered.
        for(ContentFile contentFile: contents.get("storage/"+node+"/"+ currentStorage)) if(contentFile.format.equals("iso")) files.add(contentFile);
        adapter.addAll(files);
        isoFiles.setAdapter(adapter);
        for(int i = 0; i < files.size(); i++) {
            // The file is matched by the entry's text, which must equal the part after ":iso/"
            // that the constructor extracted.
            if(files.get(i).toString().equals(currentFile))
                isoFiles.setSelection(i);
        }
    }

    void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_edit_cdrom, this, true);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        switch(parent.getId()) {
            case R.id.spBus:
                // The new bus is taken from hdd_bus_values by position. The device list is then
                // rebuilt, because each bus has its own device array.
                currentBus = getResources().getStringArray(R.array.hdd_bus_values)[parent.getSelectedItemPosition()];
                setBusDevice();
                break;
            case R.id.spDevice:
                currentDevice = parent.getSelectedItem().toString();
                break;
            case R.id.spISOFile:
                currentFile = parent.getSelectedItem().toString();
                break;
            case R.id.spStoragePool:
                // The storage's text becomes currentStorage, and updateFiles uses it to build the
                // contents key. The list of ISOs then follows the chosen pool.
                currentStorage = parent.getSelectedItem().toString();
                updateFiles();
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public ConfigItemGroupCollection save() {
        // For example, bus "sata" and device "0" give "sata0".
        String busDevice = currentBus + currentDevice;
        // The group is fetched before it is removed, so it can be edited here and added back at
        // the end.
        ConfigItemGroup itemGroup = configItemGroupCollection.getGroup(configItem.getName());

        // The group is removed here and re-added at the end under its new name. For a new drive,
        // configItem is rebuilt with key busDevice, so the rename check below never fires.
        configItemGroupCollection.removeGroup(configItem.getName());
        // A drive marked with the "new" key gets an empty item keyed by busDevice. The value is
        // filled in by the branches below.
        if(configItem.hasKey("new")) {
            configItem = new ConfigItemGroup(new ConfigItem[]{
                new ConfigItem(busDevice,"",true)
            }, busDevice);
            itemGroup.addItem(new ConfigItem(busDevice,"",true));
        }

        // If the drive moved, for example from "ide2" to "sata0", a hidden "delete" item with
        // value "ide2" is queued so the old entry is dropped.
        if(!busDevice.equals(configItem.getKey())) {
            configItemGroupCollection.getGroup("hidden").addItem(new ConfigItem("delete", configItem.getKey(), true));
        }

        // The item is renamed to busDevice so that the getItem(busDevice) calls below find it.
        itemGroup.getItem(configItem.getKey()).setKey(busDevice);
        itemGroup.setName(busDevice + "-cdrom");

        if (rbISO.isChecked()) {
            String currentBusDeviceValue = currentStorage + ":iso/" + currentFile;
            itemGroup.getItem(busDevice).setPending(true);
            itemGroup.getItem(busDevice).setValue("default", currentBusDeviceValue);
            itemGroup.getItem(busDevice).setValue("media", "cdrom");
        } else if(rbHost.isChecked()) {
            itemGroup.getItem(busDevice).setPending(true);
            itemGroup.getItem(busDevice).setValue("default", "cdrom");
            itemGroup.getItem(busDevice).setValue("media", "cdrom");
        } else {
            itemGroup.getItem(busDevice).setPending(true);
            itemGroup.getItem(busDevice).setValue("default", "none");
            itemGroup.getItem(busDevice).setValue("media", "cdrom");
        }
        // The group is added back under the same "<busDevice>-cdrom" name that setName gave it.
        this.configItemGroupCollection.addGroup(itemGroup, busDevice + "-cdrom");
        return this.configItemGroupCollection;
    }
}
