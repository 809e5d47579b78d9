/*
 * Lets the user edit a VM's name, VMID, node and OS type in the "generic" group. The constructor
 * fills the node spinner from the node statuses and loads the current values from the collection
 * into the text fields and spinners. save() rebuilds the "generic" group from whatever the widgets
 * show.
 */
package com.garrivik.proxmoxclient.view.vmedit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.garrivik.proxmoxclient.R;
import com.garrivik.proxmoxclient.pve.resources.ConfigItem;
import com.garrivik.proxmoxclient.pve.resources.ConfigItemGroup;
import com.garrivik.proxmoxclient.pve.resources.ConfigItemGroupCollection;
import com.garrivik.proxmoxclient.pve.resources.ContentFile;
import com.garrivik.proxmoxclient.pve.resources.NodeStatus;
import com.garrivik.proxmoxclient.pve.resources.Storage;

import java.util.Arrays;
import java.util.HashMap;

public class EditGeneralView extends LinearLayout implements VmEditResult {

    Storage[] storages = new Storage[0];
    HashMap<String, ContentFile[]> contents = new HashMap<>();
    ConfigItemGroup configItem;
    ConfigItemGroupCollection configItemGroupCollection;
    String node;
    Spinner spNode;
    EditText etName;
    EditText etVMid;
    Spinner spOS;

    public EditGeneralView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public EditGeneralView(Context context, ConfigItemGroup items, ConfigItemGroupCollection configItemGroupCollection, Storage[] storages, HashMap<String, ContentFile[]> contents, NodeStatus[] nodeStatuses) {
        super(context);
        this.contents = contents;
        this.storages = storages;
        this.configItem = items;
        this.configItemGroupCollection = configItemGroupCollection;
        this.init(context);
        spNode = findViewById(R.id.spNode);
        ArrayAdapter<String> nodeAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        // Each node status adds one entry, in array order.
        for(NodeStatus nodeStatus : nodeStatuses) nodeAdapter.add(nodeStatus.node);
        spNode.setAdapter(nodeAdapter);
        etName = findViewById(R.id.etName);
        etVMid = findViewById(R.id.etVMID);
        node = configItemGroupCollection.getGroup("generic").getItem("node").getValue("default");
        // The adapter was filled in nodeStatuses order, so the array index is the spinner position.
        for (int i = 0; i < nodeStatuses.length; i++) if(node.equals(nodeStatuses[i].node)) spNode.setSelection(i);
        String name = configItemGroupCollection.getGroup("generic").getItem("name").getValue("default");
        String vmid = configItemGroupCollection.getGroup("generic").getItem("vmid").getValue("default");
        etName.setText(name);
        etVMid.setText(vmid);
        String ostype = configItemGroupCollection.getGroup("generic").getItem("ostype").getValue("default");
        // The OS spinner position is the index of the stored ostype in operating_systems_vals.
        // save() maps the position back through the same array, so the spinner entries must follow
        // that order.
        int ostypedefaultindex = Arrays.asList(getResources().getStringArray(R.array.operating_systems_vals)).indexOf(ostype);
        spOS = findViewById(R.id.spOperatingSystem);
        spOS.setSelection(ostypedefaultindex);
        // VMID and node can only be chosen for a new VM
        if(!items.hasKey("new")) {
            etVMid.setEnabled(false);
            spNode.setEnabled(false);
        }
    }

    public ConfigItemGroupCollection getConfigItemGroupCollection() {
        return this.configItemGroupCollection;
    }

    void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_edit_general, this, true);
    }

    @Override
    public ConfigItemGroupCollection save() {
        // The old group is removed and replaced by a new one holding exactly these four items, all
        // marked pending.
        configItemGroupCollection.removeGroup(configItem.getName());
        ConfigItem[] items = new ConfigItem[] {
                new ConfigItem("name", etName.getText().toString(),true),
                new ConfigItem("vmid", etVMid.getText().toString(),true),
                new ConfigItem("node", spNode.getSelectedItem().toString(),true),
                new ConfigItem("ostype", getResources().getStringArray(R.array.operating_systems_vals)[spOS.getSelectedItemPosition()],true)
        };
        this.configItem = new ConfigItemGroup(items, "generic");
        this.configItemGroupCollection.addGroup(configItem, "generic");
        return this.configItemGroupCollection;
    }
}
