/*
 * Shows a Proxmox VM or container configuration as a list and lets the user edit or add entries
 * through dialogs. When the view is created, a chain of API calls loads storages, their contents,
 * cluster nodes, node status and node network interfaces into the fields, which the edit views
 * then receive as choices. Tapping a row opens an editor picked by the group type; the add button
 * builds a new disk, CD-ROM or network group and opens the same editor. A confirmed editor
 * replaces the adapter's collection, then every pending item is sent to the server and the
 * configuration is reloaded.
 */
package com.garrivik.proxmoxclient.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.garrivik.proxmoxclient.R;
import com.garrivik.proxmoxclient.adapter.ConfigItemsAdapter;
import com.garrivik.proxmoxclient.helpers.DebugUtils;
import com.garrivik.proxmoxclient.helpers.DialogCreator;
import com.garrivik.proxmoxclient.pve.ApiClient;
import com.garrivik.proxmoxclient.pve.resources.ConfigItem;
import com.garrivik.proxmoxclient.pve.resources.ConfigItemGroup;
import com.garrivik.proxmoxclient.pve.resources.ConfigItemGroupCollection;
import com.garrivik.proxmoxclient.pve.resources.ContentFile;
import com.garrivik.proxmoxclient.pve.resources.Node;
import com.garrivik.proxmoxclient.pve.resources.NodeStatus;
import com.garrivik.proxmoxclient.pve.resources.PveNetInterface;
import com.garrivik.proxmoxclient.pve.resources.Resource;
import com.garrivik.proxmoxclient.pve.resources.Result;
import com.garrivik.proxmoxclient.pve.resources.Storage;
import com.garrivik.proxmoxclient.view.ConfigItemView;
import com.garrivik.proxmoxclient.view.vmedit.EditCDROMView;
import com.garrivik.proxmoxclient.view.vmedit.EditCpuView;
import com.garrivik.proxmoxclient.view.vmedit.EditGeneralView;
import com.garrivik.proxmoxclient.view.vmedit.EditHDDView;
import com.garrivik.proxmoxclient.view.vmedit.EditMemoryView;
import com.garrivik.proxmoxclient.view.vmedit.EditNetView;
import com.garrivik.proxmoxclient.view.vmedit.EditOptionsView;
import com.garrivik.proxmoxclient.view.vmedit.VmEditResult;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as its own listener: row taps open editors, the add dialog's choice builds a new device,
 * and the edit dialog's result is saved.
 */
public class ConfigEditFragment extends Fragment implements AdapterView.OnItemClickListener, DialogCreator.OnEditDialogResult, DialogCreator.OnAddDialogResult {

    private FloatingActionButton fabDone;
    private ConfigItemsAdapter configItemsAdapter;
    private ProgressDialog progressDialog;
    /**
     * The VM or container being edited; its node, type and id address the save request in
     * saveOptions.
     */
    private Resource resource;
    private Resource[] resources;
    private Node[] nodes;
    /**
     * Gets one entry per node from getNodeStatus; its size reaching nodes.length is what moves the
     * load chain on to interfaces.
     */
    private ArrayList<NodeStatus> nodeStatus = new ArrayList<NodeStatus>();
    private Storage[] storages = new Storage[0];
    /**
     * Maps a storage id to its content files; getContents compares its size with storages.length
     * to tell when every storage has answered.
     */
    private HashMap<String, ContentFile[]> contents = new HashMap<>();
    /**
     * Maps a node name to its network interfaces; adding a NIC takes the first interface of the
     * VM's node as the default bridge.
     */
    private HashMap<String, PveNetInterface[]> interfaces = new HashMap<>();
    private FloatingActionButton fabAdd;

    public void setResource(Resource resource) {
        this.resource = resource;
    }

    /**
     * Stores the resource both in the field and in the arguments bundle, so a copy recreated
     * through the empty constructor can restore it in onCreate.
     */
    public static ConfigEditFragment newInstance(Resource resource){
        ConfigEditFragment configEditFragment = new ConfigEditFragment();
        configEditFragment.setResource(resource);
        Bundle args = new Bundle();
        args.putSerializable("resource", resource);
        configEditFragment.setArguments(args);

        return configEditFragment;
    }

    public ConfigEditFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only falls back to the arguments when setResource was not called, as after the system
        // recreates the fragment.
        if (resource == null && getArguments() != null)
            resource = (Resource) getArguments().getSerializable("resource");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_config_edit, container, false);
        ListView listView = view.findViewById(R.id.lvConfigItems);
        configItemsAdapter = new ConfigItemsAdapter(getActivity(), resource);
        // The adapter loads the configuration itself; the same call is repeated after each
        // successful save to show the server's state.
        configItemsAdapter.loadConfig();
        listView.setAdapter(configItemsAdapter);

        listView.setOnItemClickListener(this);

        // Created before the load chain starts; onLoadFinish dismisses it on success and
        // onLoadError dismisses it on any failed step.
        progressDialog = DialogCreator.createLoadingDialog(getActivity());
        getPveResources();


        fabAdd = view.findViewById(R.id.fabAdd);
        fabAdd.setOnClickListener((view1)->{
            DialogCreator.createAddDialog(this.getActivity(), this);
        });


        return view;
    }

    /**
     * Uses its own loading dialog, separate from the field used by the initial load chain.
     */
    private void saveOptions() {
        ProgressDialog progressDialog = DialogCreator.createLoadingDialog(this.getContext());
        ConfigItem[] items = configItemsAdapter.getCollection().getItems();
        HashMap<String,String> parameters = new HashMap<String,String>();
        for (ConfigItem configItem : items){
            // Only items marked pending are sent, so values the user did not touch are left as
            // they are on the server.
            if(configItem.isPending()){
                parameters.put(configItem.getKey(), configItem.getValuesString());
            }
        }
        // The config is reloaded only on a SUCCESS result code; on any other code the dialog just
        // closes and the list keeps the local values.
        ApiClient.getInstance(getActivity()).saveVMConfig(resource.node, resource.type, resource.getId(), parameters).then((result)->{
            progressDialog.dismiss();
            if(result.getResultCode() == Result.SUCCESS){
                configItemsAdapter.loadConfig();
            }
        }).onError((exception)->{
           progressDialog.dismiss();
            DebugUtils.e("APROX - CEDFrag", "Exception", exception);
        });
    }

    /**
     * The choice index maps to 0 for a hard disk, 1 for a CD-ROM and 2 for a network device.
     */
    @Override
    public void OnAddDialogResult(int selected) {
        View editView = null;
        switch (selected){
            case 0: //HDD
            case 1: //CDROM
                // Disks and CD-ROMs share one search across the ide, sata, scsi and virtio slots,
                // so both kinds compete for the same names.
                String nextDeviceName = getNextBusDevice();
                if(nextDeviceName == null) {
                    DialogCreator.createAlertDialog(getActivity(), getString(R.string.error), getString(R.string.all_devices_occupied), ()->{});
                    return;
                }
                ConfigItem fileItem = null;
                if(selected == 0){
                    // The default disk value joins the first storage, the VM's vmid and a fixed
                    // 32G qcow2 file; for vmid 100 it reads
                    // "<storage>:100/new-disk.qcow2,size=32G". It depends on the storages that the
                    // load chain has filled in.
                    fileItem = new ConfigItem(nextDeviceName, storages[0] +":" + configItemsAdapter.getCollection().getGroup("generic").getItem("vmid").getValue("default") + "/new-disk.qcow2,size=32G", true);
                    // The extra "new"="true" item travels in the group next to the device item.
                    editView = new EditHDDView(getActivity(), new ConfigItemGroup(new ConfigItem[]{fileItem, new ConfigItem("new", "true", true)}, nextDeviceName), configItemsAdapter.getCollection(), storages, contents, nodeStatus.toArray(new NodeStatus[0]));
                }else{
                    // A new CD-ROM starts with no media mounted.
                    fileItem = new ConfigItem(nextDeviceName, "none,media=cdrom", true);
                    editView = new EditCDROMView(getActivity(), new ConfigItemGroup(new ConfigItem[]{fileItem, new ConfigItem("new", "true", true)}, nextDeviceName), configItemsAdapter.getCollection(), storages, contents, nodeStatus.toArray(new NodeStatus[0]));
                }
                break;
            case 2: //NET
                String nextNetDeviceName = getNextNetDevice();
                String selectedNode = configItemsAdapter.getCollection().getGroup("generic").getItem("node").getValue("default");
                // For a VM on node pve1 whose first interface is vmbr0, the starting value is
                // "e1000=,bridge=vmbr0".
                ConfigItem configItem = new ConfigItem(nextNetDeviceName, "e1000=,bridge=" + interfaces.get(selectedNode)[0], true);
                editView = new EditNetView(getActivity(), new ConfigItemGroup(new ConfigItem[]{configItem, new ConfigItem("new", "true", true)}, nextNetDeviceName), configItemsAdapter.getCollection(), interfaces);
                break;
        }
        // The user's confirmation comes back through OnEditDialogResult, the same way as for
        // existing rows.
        DialogCreator.createEditDialog(this.getActivity(), editView, this);
    }

    /**
     * Slots per bus tried by getNextBusDevice, 3 + 5 + 13 + 15 = 36 names in all.
     */
    final int MAX_IDE_DEVICES = 3;
    final int MAX_SATA_DEVICES = 5;
    final int MAX_SCSI_DEVICES = 13;
    final int MAX_VIRTIO_DEVICES = 15;
    /**
     * Returns the first free name in the order ide, sata, scsi, virtio; with ide0 and ide1 taken
     * it returns ide2, and with all three ide slots taken it returns sata0. It returns null only
     * when all 36 names are in use.
     */
    private String getNextBusDevice() {
        for(int i = 0; i < MAX_IDE_DEVICES; i++){// find next free ide:
            if(!configItemsAdapter.getCollection().hasDevice("ide" + i)){
                return "ide" + i;
            }
        }
        for(int i = 0; i < MAX_SATA_DEVICES; i++){//find next free sata:
            if(!configItemsAdapter.getCollection().hasDevice("sata" + i)){
                return "sata" + i;
            }
        }
        for(int i = 0; i < MAX_SCSI_DEVICES; i++){//find next free scsi:
            if(!configItemsAdapter.getCollection().hasDevice("scsi" + i)){
                return "scsi" + i;
            }
        }
        for(int i = 0; i < MAX_VIRTIO_DEVICES; i++){//find next free virtio:
            if(!configItemsAdapter.getCollection().hasDevice("virtio" + i)){
                return "virtio" + i;
            }
        }
        return null;
    }

    /**
     * Tries net0 to net199 in order and returns null when all 200 exist.
     */
    private String getNextNetDevice(){
        for(int i = 0; i < 200; i++){
            if(!configItemsAdapter.getCollection().hasDevice("net" + i)){
                return "net" + i;
            }
        }
        return null;
    }

    /**
     * First step of the load chain; each step starts the next one only after success, so a failure
     * stops the chain at onLoadError.
     */
    private void getPveResources() {
        ApiClient.getInstance(getActivity()).getResources().then((result)->{
            if(result.getResultCode() == Result.SUCCESS){
                ArrayList<Storage> storageList = new ArrayList<>();
                for(Resource resource : result.getObject()){
                    // Storages are picked by the type string, while getClusterResources picks
                    // nodes by class.
                    if(resource.type.equals("storage"))
                        storageList.add((Storage) resource);
                }
                this.storages = storageList.toArray(new Storage[0]);
                getContents();
            }
        }).onError((exception)->{
            onLoadError(exception);
        });
    }

    /**
     * Requests every storage's contents at once; whichever response arrives last fills the map to
     * storages.length and starts the next step.
     */
    private void getContents() {
        for(Storage storage : storages){
            ApiClient.getInstance(getActivity()).getStorageContents(storage.node, storage.storage).then((result)->{
                if(result.getResultCode() == Result.SUCCESS){
                    contents.put(storage.id, result.getObject());
                    if(contents.size() == storages.length){
                        getClusterResources();
                    }
                }
            }).onError((exception)->{
                onLoadError(exception);
            });
        }
    }


    /**
     * Fires one status request per node; the response that brings the list to nodes.length moves
     * on to getNodeInterfaces.
     */
    private void getNodeStatus() {
        for(Node node : nodes){
            ApiClient.getInstance(getActivity()).getNodeStatus(node.node).then((result)-> {
                if (result.getResultCode() == Result.SUCCESS) {
                    nodeStatus.add(result.getObject());
                    if (nodeStatus.size() == nodes.length) {
                        getNodeInterfaces();
                    }
                }
            }).onError((exception)->{
                onLoadError(exception);
            });
        }
    }

    /**
     * Keys the map by node name; when the map holds one entry per node, loading is complete.
     */
    private void getNodeInterfaces() {
        for (Node node : nodes){
            ApiClient.getInstance(getActivity()).getNodeInterfaces(node.node).then((result)->{
                if(result.getResultCode() == Result.SUCCESS){
                    interfaces.put(node.node, result.getObject());
                    if(interfaces.size() == nodes.length){
                        onLoadFinish();
                    }
                }
            }).onError((exception)-> onLoadError(exception));
        }
    }

    /**
     * Fetches the resource list again, keeps the whole array and picks the nodes from it for the
     * node steps.
     */
    private void getClusterResources() {
        // Get Resources
        ApiClient.getInstance(getActivity()).getResources().then(result -> {
            if(result.getResultCode() == Result.SUCCESS){
                resources = result.getObject();
                ArrayList<Node> nodeList= new ArrayList<>();
                for(Resource resource :resources){
                    if(resource instanceof Node){
                        nodeList.add((Node) resource);
                    }
                }
                nodes = nodeList.toArray(new Node[0]);
                getNodeStatus();
            }
        }).onError((exception)->{
            onLoadError(exception);
        });
    }


    /**
     * End of the load chain: the edit views now have storages, contents, node status and
     * interfaces.
     */
    private void onLoadFinish() {
        progressDialog.dismiss();
    }

    /**
     * Any failed step logs the exception, closes the loading dialog and leaves the screen, because
     * the editors need all of the loaded data.
     */
    private void onLoadError(Exception exception) {
        DebugUtils.e("Aprox - CEdFrag", "Exception: ", exception);
        progressDialog.dismiss();
        // Several parallel requests may fail; the first one already left the screen.
        if (getContext() == null || isRemoving()) return;
        DialogCreator.createAlertDialog(getActivity(), getContext().getString(R.string.attention), getContext().getString(R.string.exception) + "\n" + exception.getMessage(), ()->{});
        // Pops this fragment straight away so the user returns to the previous screen while the
        // alert stays visible.
        getFragmentManager().popBackStackImmediate();

    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Every row of the list is a ConfigItemView carrying its group; the group's type string
        // picks the editor.
        ConfigItemGroup configItemGroup = ((ConfigItemView)view).getConfigItemGroup();
        View editView = view;
        // Disk-like types, including container rootfs and mount points, share the disk editor, and
        // each bus type followed by "-cdrom" gets the CD-ROM editor.
        switch (configItemGroup.getType()){
            case "ide":
            case "sata":
            case "scsi":
            case "virtio":
            case "rootfs":
            case "mp":
                editView = new EditHDDView(getActivity(), configItemGroup, configItemsAdapter.getCollection(), storages, contents, nodeStatus.toArray(new NodeStatus[0]));
                break;
            case "ide-cdrom":
            case "sata-cdrom":
            case "scsi-cdrom":
            case "virtio-cdrom":
                editView = new EditCDROMView(getActivity(), configItemGroup, configItemsAdapter.getCollection(), storages, contents, nodeStatus.toArray(new NodeStatus[0]));
                break;
            case "generic":
                editView = new EditGeneralView(getActivity(), configItemGroup, configItemsAdapter.getCollection(), storages, contents, nodeStatus.toArray(new NodeStatus[0]));
                break;
            case "cpu":
                editView = new EditCpuView(getActivity(), configItemGroup, configItemsAdapter.getCollection(), storages, contents, nodeStatus.toArray(new NodeStatus[0]));
                break;
            case "memory":
                editView = new EditMemoryView(getActivity(), configItemGroup, configItemsAdapter.getCollection(), storages, contents, nodeStatus.toArray(new NodeStatus[0]));
                break;
            case "options":
                editView = new EditOptionsView(getActivity(), configItemGroup, configItemsAdapter.getCollection(), storages, contents, nodeStatus.toArray(new NodeStatus[0]));
                break;
            case "net":
               // The network editor needs only the interfaces per node, not the storages or node
               // status.
               editView = new EditNetView(getActivity(), configItemGroup, configItemsAdapter.getCollection(), interfaces);
               break;
            // For an unknown type the tapped row view itself is handed to the edit dialog.
            default:
                break;
        }
        DialogCreator.createEditDialog(this.getActivity(), editView, this);
    }

    @Override
    public void OnEditDialogResult(View view) {
        // Only editors that implement VmEditResult can save; any other view passed back is
        // ignored.
        if (view instanceof VmEditResult) {
            ConfigItemGroupCollection collection = ((VmEditResult) view).save();
            // A null from save leaves the list and the server untouched.
            if (collection != null) {
                configItemsAdapter.setCollection(collection);
                configItemsAdapter.notifyDataSetChanged();
                // The collection is swapped and shown before the request, so the list shows the
                // edit even while the save is still running.
                saveOptions();
            }
        }
    }

    /**
     * Set true in onResume and false in onPause, so it reflects whether the fragment is in the
     * resumed state.
     */
    boolean fragmentrunning = false;
    Handler handler = new Handler();
    @Override
    public void onPause(){
        super.onPause();
        fragmentrunning = false;
    }

    @Override
    public void onResume(){
        super.onResume();
        fragmentrunning = true;
    }

}
