/*
 * Edits one network device of a VM and writes it back as a single item. The constructor reads the
 * model and MAC from the item, and the bridge from its "bridge" value. It fills the interface
 * spinner with the node's interfaces of type "bridge" and preselects the current one. save() joins
 * model, MAC and bridge into one value. It replaces the old group with a new one under the name in
 * the name field.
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
import com.garrivik.proxmoxclient.pve.resources.PveNetInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class EditNetView extends LinearLayout implements VmEditResult {

    /**
     * Network interfaces per node name. Only the entry for this VM's node is read.
     */
    HashMap<String, PveNetInterface[]> interfaces = new HashMap<>();
    ConfigItemGroup configItem;
    ConfigItemGroupCollection configItemGroupCollection;
    Spinner spInterface;
    Spinner spModel;
    EditText etName;
    EditText etMacAddress;
    String node;
    String iface;
    String model;
    String mac;
    String bridge;

    public EditNetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EditNetView(Context context, ConfigItemGroup configItem, ConfigItemGroupCollection configItemGroupCollection, HashMap<String, PveNetInterface[]> interfaces) {
        super(context);
        this.interfaces = interfaces;
        this.configItem = configItem;
        this.configItemGroupCollection = configItemGroupCollection;
        init(context);
        node = configItemGroupCollection.getGroup("generic").getItem("node").getValue("default");
        // The group name, such as "net0", is also the key of the item that holds the device
        // settings.
        iface = configItem.getName();

        // The model is the net_models_values entry found as a key on the item, and its value is
        // the MAC. If several match, the last wins.
        for (String m : getContext().getResources().getStringArray(R.array.net_models_values)) {
            if (configItem.getItem(iface).hasKey(m)) {
                model = m;
                mac = configItem.getItem(iface).getValue(m);
            }
        }
        bridge = configItem.getItem(configItem.getName()).getValue("bridge");
        etMacAddress = findViewById(R.id.etMacAddress);
        etName = findViewById(R.id.etName);
        spInterface = findViewById(R.id.spNetInterface);
        spModel = findViewById(R.id.spNetModel);
        // Only entries flagged "new" can be renamed.
        if (!configItem.hasKey("new"))
            etName.setEnabled(false);
        etMacAddress.setText(mac);
        etName.setText(iface);

        // The position in net_models_values is used as the spModel position, and save() maps it
        // back the same way, so both lists must share one order.
        spModel.setSelection(Arrays.asList(getResources().getStringArray(R.array.net_models_values)).indexOf(model));

        ArrayList<PveNetInterface> bridges = new ArrayList<>();

        // Needs an entry for the node in interfaces; only interfaces whose type is "bridge" are
        // offered.
        for (PveNetInterface iface : interfaces.get(node))
            if (iface.type.equals("bridge"))
                bridges.add(iface);

        ArrayAdapter<PveNetInterface> adapter = new ArrayAdapter<PveNetInterface>(getContext(), android.R.layout.simple_expandable_list_item_1);
        adapter.addAll(bridges.toArray(new PveNetInterface[0]));

        spInterface.setAdapter(adapter);

        // Selects the bridge whose name matches; if none matches, the spinner keeps its default
        // position.
        for (int i = 0; i < bridges.size(); i++)
            if (bridges.get(i).iface.equals(bridge))
                spInterface.setSelection(i);
    }

    public ConfigItemGroupCollection getConfigItemGroupCollection() {
        return configItemGroupCollection;
    }

    void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_edit_net, this, true);
    }

    @Override
    public ConfigItemGroupCollection save() {
        String newkey = etName.getText().toString();
        ConfigItem newItem;
        // The check uses the edited MAC field. Value looks like "virtio=<mac>,bridge=vmbr0", or
        // "virtio,bridge=vmbr0" with no MAC.
        if (etMacAddress.getText().length() > 0)
            newItem = new ConfigItem(newkey, getResources().getStringArray(R.array.net_models_values)[spModel.getSelectedItemPosition()] + "=" + etMacAddress.getText() + ",bridge=" + spInterface.getSelectedItem().toString(), true);
        else
            newItem = new ConfigItem(newkey, getResources().getStringArray(R.array.net_models_values)[spModel.getSelectedItemPosition()] + ",bridge=" + spInterface.getSelectedItem().toString(), true);

        // Removing under the old name and adding under newkey means a rename, such as "net0" to
        // "net1", leaves only the new key in the collection.
        configItemGroupCollection.removeGroup(configItem.getName());
        configItemGroupCollection.addGroup(new ConfigItemGroup(new ConfigItem[]{newItem}, newkey), newkey);

        return configItemGroupCollection;
    }
}
