/*
 * Shows the detail screen for one cluster resource (a node, a qemu VM or an lxc container): status
 * and usage text, usage graphs, and a row of action buttons chosen by the resource type.
 * onCreateView builds the actions, draws the info, loads graph data and arms a handler loop that
 * reloads the resource every 5 seconds while the fragment is resumed. Graph data is fetched again
 * whenever either spinner changes. A tap records the action code in a shared field. Console, edit
 * and snapshots first pass a Pro check. The other actions ask for confirmation and are sent to the
 * API from OnYes.
 */
package com.garrivik.proxmoxclient.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.garrivik.proxmoxclient.R;
import com.garrivik.proxmoxclient.activity.FullscreenConsoleActivity;
import com.garrivik.proxmoxclient.billing.BillingIntermediate;
import com.garrivik.proxmoxclient.helpers.DebugUtils;
import com.garrivik.proxmoxclient.helpers.DialogCreator;
import com.garrivik.proxmoxclient.helpers.UnitHelper;
import com.garrivik.proxmoxclient.helpers.WebSocketProxy;
import com.garrivik.proxmoxclient.pve.ApiClient;
import com.garrivik.proxmoxclient.pve.resources.Lxc;
import com.garrivik.proxmoxclient.pve.resources.Node;
import com.garrivik.proxmoxclient.pve.resources.Qemu;
import com.garrivik.proxmoxclient.pve.resources.RRDData;
import com.garrivik.proxmoxclient.pve.resources.Resource;
import com.garrivik.proxmoxclient.pve.resources.Result;
import com.garrivik.proxmoxclient.pve.resources.VncInfo;
import com.garrivik.proxmoxclient.view.ActionView;
import com.garrivik.proxmoxclient.view.GraphVisualizerView;

import java.net.URLEncoder;

/**
 * Acts as the listener for its spinners, its action buttons and its confirmation dialog, so the
 * shared fields actionCode and resource link a tap in onAction to the API call in OnYes.
 */
public class ClusterDetailVMNodeFragment extends Fragment implements AdapterView.OnItemSelectedListener, ActionView.OnAction, DialogCreator.OnQuestionResult {
    Spinner spTimeFrame;
    Spinner spAggregation;
    /**
     * The resource on screen. reloadData swaps in a newer object with the same id, and setInfo
     * casts it by its type string, so the object's subclass must match that string.
     */
    Resource resource;
    LinearLayout linGraphs;
    LinearLayout linActions;
    ImageView ivStatus;
    ImageView ivType;
    TextView tvName;
    TextView tvVMId;
    TextView tvCPUUsage;
    TextView tvRAMUsage;
    TextView tvDiskUsage;
    /**
     * Bound to the looper of the thread that creates the fragment; refresh runs there, which is
     * where the view updates happen.
     */
    Handler handler = new Handler();
    /**
     * Self-reposting reload task. It stays null until onCreateView has a resource, and onResume
     * checks for that before arming it.
     */
    Runnable refresh;
    ViewGroup container;

    /**
     * Sets the field directly; onCreate reads the arguments only when this is still null.
     */
    public void setResource(Resource resource){
        this.resource = resource;
    }

    /**
     * Stores the resource both in the field and in the arguments. The argument copy is what
     * onCreate falls back on when the field is empty, and putSerializable requires Resource to be
     * Serializable.
     */
    public static ClusterDetailVMNodeFragment newInstance(Resource resource){
        ClusterDetailVMNodeFragment fragment = new ClusterDetailVMNodeFragment();
        fragment.setResource(resource);
        Bundle args = new Bundle();
        args.putSerializable("resource", resource);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle state){
        super.onCreate(state);
        // Keeps this instance across configuration changes. After the process is recreated, the
        // resource comes back from the arguments that newInstance set.
        setRetainInstance(true);
        if (resource == null && getArguments() != null)
            resource = (Resource) getArguments().getSerializable("resource");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Runs again for each new view of the retained instance, so every widget field is rebound
        // to the newly inflated layout.
        View v =  inflater.inflate(R.layout.fragment_cluster_detail_vmnode, container, false);

        this.container = container;

        spTimeFrame = v.findViewById(R.id.spTimeframe);
        spAggregation = v.findViewById(R.id.spAggregation);

        // Both spinners report to onItemSelected, which fetches graph data again with the current
        // time frame and aggregation.
        spAggregation.setOnItemSelectedListener(this);
        spTimeFrame.setOnItemSelectedListener(this);

        linGraphs = v.findViewById(R.id.linGraphs);
        linActions = v.findViewById(R.id.linActions);

        ivStatus = v.findViewById(R.id.ivStatus);
        ivType = v.findViewById(R.id.ivType);
        tvName = v.findViewById(R.id.tvName);
        tvVMId = v.findViewById(R.id.tvId);
        tvCPUUsage = v.findViewById(R.id.tvCpuUsage);
        tvRAMUsage = v.findViewById(R.id.tvRAMUsage);
        tvDiskUsage = v.findViewById(R.id.tvDiskUsage);

        if(resource != null) {
            // setInfo later overwrites this text only for nodes, with node.id.
            tvVMId.setText(resource.getId());

            // Only these three types get buttons; any other type leaves the row empty. onAction
            // compares its argument with these codes. Codes that need confirmation (start,
            // shutdown, stop, reboot, reset) are also looked up as string resource names in
            // onAction and OnYes, so each needs a string of the same name.
            switch (resource.type){
                case "qemu":
                    ActionView console = new ActionView(getActivity(), getString(R.string.console), "console", R.drawable.ic_action_console_white_24dp);
                    console.setOnActionListener(this);
                    linActions.addView(console);

                    ActionView start = new ActionView(getActivity(), getString(R.string.start), "start", R.drawable.ic_action_start_white_24dp);
                    start.setOnActionListener(this);
                    linActions.addView(start);

                    ActionView shutdown = new ActionView(getActivity(), getString(R.string.shutdown), "shutdown", R.drawable.ic_action_shutdown_white_24dp);
                    shutdown.setOnActionListener(this);
                    linActions.addView(shutdown);

                    ActionView stop = new ActionView(getActivity(), getString(R.string.stop), "stop", R.drawable.ic_action_stop_white_24dp);
                    stop.setOnActionListener(this);
                    linActions.addView(stop);

                    ActionView reboot = new ActionView(getActivity(), getString(R.string.restart), "reboot", R.drawable.ic_action_restart_white_24dp);
                    reboot.setOnActionListener(this);
                    linActions.addView(reboot);

                    ActionView reset = new ActionView(getActivity(), getString(R.string.reset), "reset", R.drawable.ic_action_reset_white_24dp);
                    reset.setOnActionListener(this);
                    linActions.addView(reset);

                    // Snapshots is added only in the qemu branch, which is what lets onAction cast
                    // the resource to Qemu for it.
                    ActionView snapshots = new ActionView(getActivity(), getString(R.string.snapshots), "snapshots", R.drawable.ic_snapshot_white_24dp);
                    snapshots.setOnActionListener(this);
                    linActions.addView(snapshots);

                    ActionView edit = new ActionView(getActivity(), getString(R.string.edit), "edit", R.drawable.ic_edit_white_24dp);
                    edit.setOnActionListener(this);
                    linActions.addView(edit);
                    break;
                // Nodes get no start, stop or reset actions, only console, shutdown and restart.
                case "node":
                    ActionView nodeConsole = new ActionView(getActivity(), getString(R.string.console), "console", R.drawable.ic_action_console_white_24dp);
                    nodeConsole.setOnActionListener(this);
                    linActions.addView(nodeConsole);

                    ActionView nodeShutdown = new ActionView(getActivity(), getString(R.string.shutdown), "shutdown", R.drawable.ic_action_shutdown_white_24dp);
                    nodeShutdown.setOnActionListener(this);
                    linActions.addView(nodeShutdown);

                    // As for qemu, the code is "reboot", the API's command. The code is sent
                    // unchanged to manageNodeState and is also used as a string resource name.
                    ActionView nodeRestart = new ActionView(getActivity(), getString(R.string.restart), "reboot", R.drawable.ic_action_restart_white_24dp);
                    nodeRestart.setOnActionListener(this);
                    linActions.addView(nodeRestart);
                    break;
                case "lxc":
                    ActionView lxcConsole = new ActionView(getActivity(), getString(R.string.console), "console", R.drawable.ic_action_console_white_24dp);
                    lxcConsole.setOnActionListener(this);
                    linActions.addView(lxcConsole);

                    ActionView lxcStart = new ActionView(getActivity(), getString(R.string.start), "start", R.drawable.ic_action_start_white_24dp);
                    lxcStart.setOnActionListener(this);
                    linActions.addView(lxcStart);

                    ActionView lxcShutdown = new ActionView(getActivity(), getString(R.string.shutdown), "shutdown", R.drawable.ic_action_shutdown_white_24dp);
                    lxcShutdown.setOnActionListener(this);
                    linActions.addView(lxcShutdown);

                    ActionView lxcStop = new ActionView(getActivity(), getString(R.string.stop), "stop", R.drawable.ic_action_stop_white_24dp);
                    lxcStop.setOnActionListener(this);
                    linActions.addView(lxcStop);
                    break;
            }
            // Reloads the resource every 5 seconds while the fragment is resumed. A run still
            // pending from an earlier view, which never resumed, is removed first.
            handler.removeCallbacks(refresh);
            // The timer calls only reloadData, so it updates the info text alone. Graphs change
            // only when a view is created or a spinner selection changes.
            refresh = ()->{
                reloadData();
                // When the fragment is no longer resumed, the chain ends here instead of
                // reposting.
                if (isResumed()) {
                    handler.postDelayed(refresh, 5000);
                }
            };
            // The first post is made here; onPause removes a pending run and onResume starts the
            // chain again.
            handler.postDelayed(refresh, 5000);
            // Shows the resource as it was passed in, until the first reload replaces it.
            setInfo();
            updateRRData();
        } else {
            // Without a resource the screen has nothing to show. The pop is queued, since a
            // lifecycle callback may not run transactions itself.
            getActivity().getSupportFragmentManager().popBackStack();
        }
        return v;
    }

    /**
     * Fetches the whole resource list and keeps the entry whose id equals the current one, then
     * redraws the info. A failed or non-success result leaves the old data on screen. The
     * instanceof test is also false when getActivity() returns null, so no request is made once
     * the fragment is detached.
     */
    void reloadData(){
        if(getActivity() instanceof Activity){
            ApiClient.getInstance(getActivity()).getResources().then((result)->{
                if(result.getResultCode() == Result.SUCCESS) {
                    for(Resource resource : result.getObject()){
                        // The loop goes on after a match. The comparison still works because the
                        // replacement has the same id.
                        if(resource.id.equals(this.resource.id)){
                            this.resource = resource;
                            setInfo();
                        }
                    }
                }
            }).onError((error)->{
                DebugUtils.e("Aprox - CDVMNODE", "Exception:", error);
            });
        }
    }

    /**
     * Maps spinner positions to API values. For example, aggregation position 1 with time frame
     * position 2 asks for MAX over a week. Any position outside the cases keeps the defaults
     * AVERAGE and hour.
     */
    void updateRRData(){
        if(getActivity() instanceof Activity){
            String aggregation= "AVERAGE";
            switch(spAggregation.getSelectedItemPosition()){
                case 0: aggregation = "AVERAGE"; break;
                case 1: aggregation = "MAX"; break;
            }
            String timeframe = "hour";
            switch(spTimeFrame.getSelectedItemPosition()){
                case 0: timeframe = "hour"; break;
                case 1: timeframe = "day"; break;
                case 2: timeframe = "week"; break;
                case 3: timeframe = "month"; break;
                case 4: timeframe = "year"; break;
            }
            String type = "";
            String id = "";
            // For nodes, type and id stay as empty strings and only the node name identifies the
            // data.
            switch (resource.type){
                case "qemu":
                case "lxc":
                    type = resource.type;
                    id = resource.vmid+"";
                    break;
            }

            // Success hands the array to setRRData. Errors and other result codes are only logged,
            // so the graphs keep their last data.
            ApiClient.getInstance(getActivity()).getRRDData(resource.node, type, id, timeframe, aggregation).then((result)->{
                if(result.getResultCode() == Result.SUCCESS){
                    setRRData(result.getObject());
                }
            }).onError((error)->{
                DebugUtils.e("Aprox - CDVMNODE", "Exception:", error);
            });
        }
    }

    /**
     * Holds the last tapped action. OnYes captures it, so that its callbacks name the action that
     * was confirmed even when another one is tapped before they run.
     */
    String actionCode;

    /**
     * Sends the action recorded by onAction once the user accepts the confirmation dialog.
     */
    @Override
    public void OnYes() {
        // Both stay empty for a node, whose endpoint takes neither.
        String type = "";
        String vmid = "";
        switch (resource.type){
            case "qemu":
            case "lxc":
                type = resource.type; vmid = resource.vmid+"";
                break;
        }
        String actionCode = this.actionCode;
        // Nodes use their own endpoint, with only the node name and action. VMs and containers
        // also need the type and vmid derived above. A callback that comes after the user left
        // the screen shows nothing.
        if(resource.type.equals("node")){
            ApiClient.getInstance(getActivity()).manageNodeState(resource.node, actionCode).then((result)->{
                if (getView() == null) return;
                // The action code is resolved as a string resource by name, so the Snackbar shows
                // that action's text followed by the resource name.
                int identifier = getResources().getIdentifier(actionCode, "string", getActivity().getPackageName());
                Snackbar.make(getView(), getString(identifier)+" "+resource.getName(), Snackbar.LENGTH_SHORT).show();
            }).onError((error)->{
                DebugUtils.e("Aprox - CDVMNODE", "Exception:", error);
                // Checks the activity rather than the view, because the alert dialog needs only a
                // context.
                if (getActivity() == null) return;
                DialogCreator.createAlertDialog(getActivity(), getActivity().getString(R.string.attention), getActivity().getString(R.string.exception)+"\n"+error.getMessage(), ()->{});
            });
        } else {
            ApiClient.getInstance(getActivity()).manageVMState(resource.node, type, vmid, actionCode).then((result)->{
                if (getView() == null) return;
                int identifier = getResources().getIdentifier(actionCode, "string", getActivity().getPackageName());
                Snackbar.make(getView(), getString(identifier)+" "+resource.getName(), Snackbar.LENGTH_SHORT).show();
            }).onError((error)->{
                DebugUtils.e("Aprox - CDVMNODE", "Exception:", error);
                if (getActivity() == null) return;
                DialogCreator.createAlertDialog(getActivity(), getActivity().getString(R.string.attention), getActivity().getString(R.string.exception)+"\n"+error.getMessage(), ()->{});
            });
        }
    }

    /**
     * Declining sends nothing; actionCode keeps the declined code until the next tap overwrites
     * it.
     */
    @Override
    public void OnNo() {

    }

    /**
     * On the first call for a view, this creates the graphs; later calls pass the new data to each
     * existing graph, which keeps its type. The order is CPU, RAM, then IO wait and server load
     * for nodes or disk for the others, then network: five graphs for a node, four otherwise.
     */
    void setRRData(RRDData[] data){
        // Skipped once detached, since each graph is built with the activity as its context.
        if(getActivity() != null) {
            if (linGraphs.getChildCount() == 0) {
                GraphVisualizerView cpuGraph = new GraphVisualizerView(getActivity());
                cpuGraph.setData(data, GraphVisualizerView.GRAPH_CPU);
                linGraphs.addView(cpuGraph);

                GraphVisualizerView memGraph = new GraphVisualizerView(getActivity());
                memGraph.setData(data, GraphVisualizerView.GRAPH_RAM);
                linGraphs.addView(memGraph);

                // Nodes get the IO wait and server load graphs in place of the disk graph.
                if(resource.type.equals("node")) {
                    GraphVisualizerView ioWaitGraph = new GraphVisualizerView(getActivity());
                    ioWaitGraph.setData(data, GraphVisualizerView.GRAPH_IOW);
                    linGraphs.addView(ioWaitGraph);

                    GraphVisualizerView serverLoadGraph = new GraphVisualizerView(getActivity());
                    serverLoadGraph.setData(data, GraphVisualizerView.GRAPH_SRV);
                    linGraphs.addView(serverLoadGraph);
                } else {
                    GraphVisualizerView diskGraph = new GraphVisualizerView(getActivity());
                    diskGraph.setData(data, GraphVisualizerView.GRAPH_DISK);
                    linGraphs.addView(diskGraph);
                }

                GraphVisualizerView networkGraph = new GraphVisualizerView(getActivity());
                networkGraph.setData(data, GraphVisualizerView.GRAPH_NETWORK);
                linGraphs.addView(networkGraph);
            } else {
                // Each child is cast to GraphVisualizerView, so linGraphs must hold nothing else.
                for(int i = 0; i < linGraphs.getChildCount(); i++){
                    GraphVisualizerView graph = (GraphVisualizerView) linGraphs.getChildAt(i);
                    graph.setData(data, graph.getGraphType());
                }
            }
        }
    }

    /**
     * Picks the status icon, then fills the text fields after casting the resource to the subclass
     * its type names. A null resource or status leaves the screen as it was. An unlisted status
     * keeps the previous icon.
     */
    void setInfo(){
        if(resource != null && resource.status != null) {
            switch (resource.status) {
                case "running":
                    ivStatus.setImageResource(R.drawable.ic_play_button_24dp);
                    break;
                case "available":
                    ivStatus.setImageResource(R.drawable.ic_tick_24dp);
                    break;
                case "paused":
                    ivStatus.setImageResource(R.drawable.ic_pause_24dp);
                    break;
                case "offline":
                    ivStatus.setImageResource(R.drawable.ic_error_24dp);
                    break;
                case "stopped":
                    ivStatus.setImageResource(R.drawable.ic_stop_24dp);
                    break;
            }

            switch (resource.type) {
                case "node":
                    Node node = (Node) resource;
                    ivType.setImageResource(R.drawable.ic_node_24dp);
                    tvName.setText(node.node);
                    tvVMId.setText(node.id);
                    // Percentages keep whole numbers only, because the rounded tenths are divided
                    // by 10 with integer division. A cpu of 0.4567 gives 456.7, rounds to 457, and
                    // shows as 45%.
                    tvCPUUsage.setText(Math.round(1000 * node.cpu)/10+"%");
                    tvRAMUsage.setText(UnitHelper.humanReadableByteCount((long) node.mem, true) + " / " + UnitHelper.humanReadableByteCount((long) node.maxmem, true) + " (" + Math.round(1000 * (node.mem / node.maxmem)) / 10 + "%)");
                    tvDiskUsage.setText(UnitHelper.humanReadableByteCount((long) node.disk, true) + " / " + UnitHelper.humanReadableByteCount((long) node.maxdisk, true) + " (" + Math.round(1000 * (node.disk / node.maxdisk)) / 10 + "%)");
                    break;
                case "qemu":
                    Qemu vm = (Qemu) resource;
                    ivType.setImageResource(R.drawable.ic_vm_24dp);
                    tvName.setText(vm.name);
                    tvCPUUsage.setText(Math.round(1000 * vm.cpu)/10+"%");
                    tvRAMUsage.setText(UnitHelper.humanReadableByteCount((long) vm.mem, true) + " / " + UnitHelper.humanReadableByteCount((long) vm.maxmem, true) + " (" + Math.round(1000 * (vm.mem / vm.maxmem)) / 10 + "%)");
                    // For qemu the disk field shows only the maximum size, with no usage or
                    // percentage.
                    tvDiskUsage.setText(UnitHelper.humanReadableByteCount((long) vm.maxdisk, true));
                    break;
                case "lxc":
                    Lxc container = (Lxc) resource;
                    ivType.setImageResource(R.drawable.ic_container_24dp);
                    tvName.setText(container.name);
                    tvCPUUsage.setText(Math.round(1000 * container.cpu)/10+"%");
                    tvRAMUsage.setText(UnitHelper.humanReadableByteCount((long) container.mem, true) + " / " + UnitHelper.humanReadableByteCount((long) container.maxmem, true) + " (" + Math.round(1000 * (container.mem / container.maxmem)) / 10 + "%)");
                    tvDiskUsage.setText(UnitHelper.humanReadableByteCount((long) container.disk, true) + " / " + UnitHelper.humanReadableByteCount((long) container.maxdisk, true) + " (" + Math.round(1000 * (container.disk / container.maxdisk)) / 10 + "%)");
                    break;
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Either spinner triggers the same full reload; the parameters are not needed because
        // updateRRData reads both spinners itself.
        updateRRData();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onAction(String action) {
        // Records the code before any branch, so a later OnYes sends the action of the latest tap.
        actionCode = action;
        if(getActivity() != null) {
            // These three codes open other screens and need Pro; every other code goes to the
            // confirmation dialog below.
            if (action.equals("console") || action.equals("edit") || action.equals("snapshots")) {
                BillingIntermediate.checkPro(getActivity()).then((result) -> {
                    if (action.equals("console")) {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        if(sharedPreferences.getString("vncclient", "noVNC").equals("external")) {
                            ApiClient.getInstance(getActivity()).openVncConnection(resource.node, resource.type, resource.getId()).then((vResult) -> {
                                try {
                                    VncInfo info = vResult.getObject();
                                    WebSocketProxy proxy = new WebSocketProxy();
                                    proxy.startWebSocketProxy(getActivity(), info);
                                    String uri = "vnc://127.0.0.1:" + info.port + "/?VncUsername=" + info.user + "&VncPassword=" + URLEncoder.encode(info.ticket);


                                    Intent consoleIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                    // Starts the VNC app in a task of its own.
                                    consoleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    startActivity(consoleIntent);
                                } catch (Exception e){
                                    DebugUtils.e("Aprox - ConsFag", "Exception", e);
                                    if(e instanceof ActivityNotFoundException){
                                        DialogCreator.createAlertDialog(getActivity(), "No VNC Client found.", "No VNC client supporting vnc:// uri scheme found.", ()->{
                                            SharedPreferences.Editor editor = sharedPreferences.edit();
                                            editor.putString("vncclient", getString(R.string.novnc_value));
                                            // commit puts the change in place before the console
                                            // action rereads the preference on the next line.
                                            editor.commit();
                                            onAction("console");
                                        });
                                    } else {
                                        DialogCreator.createAlertDialog(getActivity(), getString(R.string.attention), getString(R.string.exception) + "\n" + e.getMessage(), () -> {});
                                    }
                                }

                            }).onError((vError) -> {
                                DialogCreator.createAlertDialog(getActivity(), getActivity().getString(R.string.attention), getActivity().getString(R.string.exception) + "\n" + vError.getMessage(), () -> {
                                });
                                DebugUtils.e("Aprox - ConsFag", "Exception", vError);
                            });
                        } else if(sharedPreferences.getBoolean("vnc_console_fullscreen", false)){
                            Intent intent = new Intent(getContext(), FullscreenConsoleActivity.class);
                            // The resource travels as a Gson JSON string under the key resource,
                            // unlike the Serializable used in this fragment's arguments.
                            intent.putExtra("resource", new Gson().toJson(resource));
                            startActivity(intent);
                        } else {
                            // Replaces the content container and adds the change to the back
                            // stack, so Back returns to this screen.
                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.contentContainer, ConsoleFragment.newInstance(resource)).addToBackStack(null).commit();
                        }
                    } else if(action.equals("edit")){
                        // The warning comes first; the editor opens only from the dialog's
                        // callback.
                        DialogCreator.createAlertDialog(getActivity(), "Experimental Feature!", "Please be aware that this feature is higly experimental and might damage your vm config. Use with caution and do not test in a production environment.", ()->{
                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.contentContainer, ConfigEditFragment.newInstance(resource)).addToBackStack(null).commit();
                        });
                    } else if(action.equals("snapshots")){
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.contentContainer, SnapshotsFragment.newInstance((Qemu)resource)).addToBackStack(null).commit();
                    }
                }).onError((error) -> {
                    DebugUtils.d("Aprox - Billing", "Exception", error);
                    // Only the No Pro error offers a purchase, and Yes opens SettingsFragment. Any
                    // other billing error is logged and the tap has no effect.
                    if (error.getMessage().equals("No Pro")) {
                        DialogCreator.createQuestionDialog(getActivity(), "You do not have a PRO license. Do you want to purchase one?", new DialogCreator.OnQuestionResult() {
                            @Override
                            public void OnYes() {
                                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.contentContainer, new SettingsFragment()).addToBackStack(null).commit();
                            }

                            @Override
                            public void OnNo() {

                            }
                        });
                    }
                });
            } else {
                // Logs the code so a crash report shows which action led to the resource lookup
                // below.
                Crashlytics.log("Action Code: "+action);
                int resId = getResources().getIdentifier(action, "string", getActivity().getPackageName());
                // question_action is formatted with the action's string and the resource name.
                // This fragment is the listener, so the answer reaches OnYes or OnNo.
                DialogCreator.createQuestionDialog(getActivity(), this.getString(R.string.question_action, getString(resId), resource.getName()), this);
            }
        }
    }

    @Override
    public void onResume() {
        // Sets the title to the app name and the resource name, only while attached.
        if(getActivity() instanceof Activity){
            getActivity().setTitle(getString(R.string.app_name)+" - "+this.resource.getName());
        }
        if (refresh != null) {
            // Removing first keeps a single pending run, since onCreateView has already posted one
            // before the first resume.
            handler.removeCallbacks(refresh);
            handler.postDelayed(refresh, 5000);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Cancels the pending run. A run that is already executing sees isResumed() as false and
        // does not repost.
        handler.removeCallbacks(refresh);
        super.onPause();
    }
}
