/*
 * Lets the user edit a VM's CPU type, core count and socket count. The constructor reads the
 * current values from the "cpu" group and falls back to type "kvm64" when no "cpu" item exists. It
 * derives the host limit maxcorecount from the status entry of the VM's node. The plus and minus
 * buttons change cores and sockets within that limit and fixed caps, and the spinner updates
 * cputype. save() replaces the "cpu" group with the three chosen values.
 */
package com.garrivik.proxmoxclient.view.vmedit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrivik.proxmoxclient.R;
import com.garrivik.proxmoxclient.pve.resources.ConfigItem;
import com.garrivik.proxmoxclient.pve.resources.ConfigItemGroup;
import com.garrivik.proxmoxclient.pve.resources.ConfigItemGroupCollection;
import com.garrivik.proxmoxclient.pve.resources.ContentFile;
import com.garrivik.proxmoxclient.pve.resources.NodeStatus;
import com.garrivik.proxmoxclient.pve.resources.Storage;

import java.util.Arrays;
import java.util.HashMap;

public class EditCpuView extends LinearLayout implements VmEditResult, AdapterView.OnItemSelectedListener {
    private Storage[] storages = new Storage[0];
    private HashMap<String, ContentFile[]> contents = new HashMap<>();
    private ConfigItemGroup configItemGroup;
    private ConfigItemGroupCollection configItemGroupCollection;
    private String node;
    private String cputype;

    public EditCpuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public EditCpuView(Context context, ConfigItemGroup items, ConfigItemGroupCollection configItemGroupCollection, Storage[] storages, HashMap<String, ContentFile[]> contents, NodeStatus[] nodeStatuses) {
        super(context);
        this.contents = contents;
        this.storages = storages;
        this.configItemGroup = items;
        this.configItemGroupCollection = configItemGroupCollection;
        this.init(context);
        node = configItemGroupCollection.getGroup("generic").getItem("node").getValue("default");
        if(configItemGroupCollection.getGroup("cpu").getItem("cpu") == null)
            cputype = "kvm64";
        else
            cputype = configItemGroupCollection.getGroup("cpu").getItem("cpu").getValue("default");

        // Both values must be integer strings, or Integer.parseInt throws NumberFormatException.
        cores = Integer.parseInt(configItemGroupCollection.getGroup("cpu").getItem("cores").getValue("default"));
        sockets = Integer.parseInt(configItemGroupCollection.getGroup("cpu").getItem("sockets").getValue("default"));

        // The limit is cpus times sockets of the node whose name matches. For 8 cpus and 2 sockets
        // that gives 16. If no node matches, it keeps its initial value of 1.
        for(NodeStatus ns: nodeStatuses) {
            if(ns.node.equals(node))
                maxcorecount = ns.cpuinfo.cpus * ns.cpuinfo.sockets;
        }

        Spinner spinCPUTypes = this.findViewById(R.id.spCpuType);
        // The spinner position is found from the type's index in cpu_types, and onItemSelected
        // reads the type back as the item's text.
        spinCPUTypes.setSelection(Arrays.asList(getResources().getStringArray(R.array.cpu_types)).indexOf(cputype));
        spinCPUTypes.setOnItemSelectedListener(this);

        findViewById(R.id.btnAddCore).setOnClickListener(v -> addCore());
        findViewById(R.id.btnAddSocket).setOnClickListener(v -> addSocket());
        findViewById(R.id.btnRemoveCore).setOnClickListener(v -> removeCore());
        findViewById(R.id.btnRemoveSocket).setOnClickListener(v -> removeSocket());

        tvCores = findViewById(R.id.tvCoreCount);
        tvSockets = findViewById(R.id.tvSocketCount);

        tvCores.setText(cores+"");
        tvSockets.setText(sockets+"");
    }

    public ConfigItemGroupCollection getConfigItemGroupCollection() {
        return this.configItemGroupCollection;
    }

    /**
     * These initializers run before the constructor body, so maxcorecount, cores and sockets hold
     * 1 only until the constructor overwrites them.
     */
    private final int CPU_MAX_SOCKETS=4;
    private final int CPU_MAX_CORES=128;
    private int maxcorecount=1;
    private int cores=1;
    private int sockets=1;

    private TextView tvCores;
    private TextView tvSockets;

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        cputype = parent.getSelectedItem().toString();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * The count is raised first and then rolled back if it breaks a limit. With maxcorecount 16, 2
     * sockets and 8 cores, 9×2=18 exceeds 16, so cores stays 8. The cap of 128 is also checked.
     */
    void addCore() {
        cores++;
        if(cores*sockets>maxcorecount)
            cores--;
        if(cores>CPU_MAX_CORES)
            cores--;
        tvCores.setText(cores+"");
    }

    /**
     * The count never drops below 1.
     */
    void removeCore() {
        cores--;
        cores=Math.max(1,cores);
        tvCores.setText(cores+"");
    }
    /**
     * This mirrors addCore: the socket total must fit maxcorecount and stay at or below 4.
     */
    void addSocket() {
        sockets++;
        if(cores*sockets>maxcorecount)
            sockets--;
        if(sockets>CPU_MAX_SOCKETS)
            sockets--;
        tvSockets.setText(sockets+"");
    }

    void removeSocket() {
        sockets--;
        sockets=Math.max(1,sockets);
        tvSockets.setText(sockets+"");
    }

    void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_edit_cpu, this, true);
    }

    @Override
    public ConfigItemGroupCollection save() {
        // The group is rebuilt from scratch with exactly these three items, each marked pending.
        // Any other item in the old group is not carried over.
        configItemGroupCollection.removeGroup(configItemGroup.getName());
        ConfigItem[] items = new ConfigItem[] {
                new ConfigItem("sockets", sockets+"",true),
                new ConfigItem("cores", cores+"",true),
                new ConfigItem("cpu", cputype,true),
        };
        this.configItemGroup = new ConfigItemGroup(items, "cpu");
        this.configItemGroupCollection.addGroup(configItemGroup, "cpu");
        return this.configItemGroupCollection;
    }
}
