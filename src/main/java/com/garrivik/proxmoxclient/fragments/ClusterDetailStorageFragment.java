/*
 * Shows one cluster storage resource: its name, id, disk usage and status icon, a usage graph
 * driven by two spinners, and a browse action that needs a Pro license. The resource comes from
 * newInstance or, after recreation, from the arguments; onCreateView binds the views, adds the
 * action, fills the info and graph, and starts a refresh chain on the shared handler. Every 5
 * seconds while resumed, reloadData fetches all resources, keeps the one with the same id and
 * redraws the info through setInfo. Spinner changes call updateRRData, which turns positions into
 * request values and hands the result to setRRData; onResume and onPause start and stop the
 * refresh chain.
 */
package com.garrivik.proxmoxclient.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garrivik.proxmoxclient.R;
import com.garrivik.proxmoxclient.billing.BillingIntermediate;
import com.garrivik.proxmoxclient.helpers.DebugUtils;
import com.garrivik.proxmoxclient.helpers.DialogCreator;
import com.garrivik.proxmoxclient.helpers.UnitHelper;
import com.garrivik.proxmoxclient.pve.ApiClient;
import com.garrivik.proxmoxclient.pve.resources.RRDData;
import com.garrivik.proxmoxclient.pve.resources.Resource;
import com.garrivik.proxmoxclient.pve.resources.Result;
import com.garrivik.proxmoxclient.pve.resources.Storage;
import com.garrivik.proxmoxclient.view.ActionView;
import com.garrivik.proxmoxclient.view.GraphVisualizerView;

public class ClusterDetailStorageFragment extends Fragment implements ActionView.OnAction, AdapterView.OnItemSelectedListener{

    Spinner spTimeFrame;
    Spinner spAggregation;
    LinearLayout linGraphs;
    LinearLayout linActions;
    ImageView ivStatus;
    TextView tvName;
    TextView tvVMId;
    TextView tvDiskUsage;
    /**
     * Read as a Storage in setInfo; updateRRData takes its node and storage name for the graph
     * request.
     */
    Resource resource;

    /**
     * Rebuilt in each onCreateView; onResume and onPause find it here to post or remove it on the
     * handler.
     */
    Runnable refresh;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * refresh runs on that thread.
     */
    Handler handler = new Handler();

    public void setResource(Resource resource) {
        this.resource = resource;
    }

    /**
     * The resource is set on the field and kept in the arguments, from which a fragment that the
     * system recreates takes it back.
     */
    public static ClusterDetailStorageFragment newInstance(Resource resource) {
        ClusterDetailStorageFragment fragment = new ClusterDetailStorageFragment();
        fragment.setResource(resource);
        Bundle args = new Bundle();
        args.putSerializable("resource", resource);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only needed when setResource was not called, as for a fragment the system rebuilt from
        // its arguments.
        if (resource == null && getArguments() != null)
            resource = (Resource) getArguments().getSerializable("resource");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cluster_detail_storage, container, false);

        spTimeFrame = view.findViewById(R.id.spTimeframe);
        spAggregation = view.findViewById(R.id.spAggregation);
        // Spinners usually report their first selection after layout, which calls updateRRData
        // again; setRRData then refreshes the existing graph instead of adding a second one.
        spAggregation.setOnItemSelectedListener(this);
        spTimeFrame.setOnItemSelectedListener(this);
        linGraphs = view.findViewById(R.id.linGraphs);
        linActions = view.findViewById(R.id.linActions);
        ivStatus = view.findViewById(R.id.ivStatus);
        tvName = view.findViewById(R.id.tvName);
        tvVMId = view.findViewById(R.id.tvId);
        tvDiskUsage = view.findViewById(R.id.tvDiskUsage);
        // The "browse" key is the string that onAction compares against.
        ActionView browseAction = new ActionView(getContext(), getString(R.string.browse), "browse", R.drawable.ic_action_browse_white_24dp);
        browseAction.setOnActionListener(this);
        linActions.addView(browseAction);

        // Reload the resource every 5 seconds while the fragment is resumed. A run still pending
        // from an earlier view, which never resumed, is removed first.
        handler.removeCallbacks(refresh);
        refresh = () -> {
            reloadData();
            // The chain reschedules itself only while resumed; onPause removes a pending run and
            // onResume starts the chain again.
            if(isResumed())
                handler.postDelayed(refresh, 5000);
        };
        handler.postDelayed(refresh, 5000);

        // Fills the screen from the resource already held, without waiting 5 seconds for the first
        // reload.
        setInfo();
        updateRRData();

        return view;
    }

    void reloadData() {
        // False when getActivity() returns null, as for a detached fragment, so no request is
        // sent.
        if(getActivity() instanceof Activity)
            ApiClient.getInstance(getActivity()).getResources()
                    .then(result -> {
                        if(result.getResultCode() == Result.SUCCESS){
                            // The loop variable hides the field, hence this.resource; if no
                            // resource matches, the old one and its display stay unchanged.
                            for (Resource resource: result.getObject()) {
                                if(resource.id.equals(this.resource.id)) {
                                    this.resource = resource;
                                    setInfo();
                                }
                            }
                        }
                    }).onError(e -> DebugUtils.e("Aprox - CDVMNODE", "Exception:", e));
    }

    void setInfo() {
        if(this.resource != null) {
            // setInfo requires the resource to be a Storage; any other Resource subtype throws
            // ClassCastException here.
            Storage storage = (Storage) resource;
            tvName.setText(storage.storage);
            tvVMId.setText(resource.id);
            // The ratio is scaled to tenths of a percent, rounded, then integer-divided by 10 to
            // whole percent: disk 123.4 of maxdisk 1000 gives 0.1234, then 123.4, then 123, then
            // 12, shown as "(12%)".
            tvDiskUsage.setText(UnitHelper.humanReadableByteCount((long) storage.disk, true) + " / " + UnitHelper.humanReadableByteCount((long) storage.maxdisk, true) + " (" + (Math.round((storage.disk / storage.maxdisk) * 1000.0F) / 10) + "%)");
            // Any other status leaves the previous icon in place; a null status would throw
            // NullPointerException in the string switch.
            switch (resource.status) {
                case "running":
                    ivStatus.setImageResource(R.drawable.ic_play_button_24dp);
                    break;
                case "stopped":
                    ivStatus.setImageResource(R.drawable.ic_stop_24dp);
                    break;
                case "paused":
                    ivStatus.setImageResource(R.drawable.ic_pause_24dp);
                    break;
                case "offline":
                    ivStatus.setImageResource(R.drawable.ic_error_24dp);
                    break;
                case "available":
                    ivStatus.setImageResource(R.drawable.ic_tick_24dp);
                    break;

            }
        }
    }

    void updateRRData() {
        if(getActivity() instanceof Activity) {
            // The RRD request is keyed by storage name, not resource id.
            String id = resource.storage;
            String aggregation = "AVERAGE";
            // Positions follow the spinner's entry order; any other position keeps the AVERAGE
            // default.
            switch (spAggregation.getSelectedItemPosition()) {
                case 0:
                    aggregation = "AVERAGE";
                    break;
                case 1:
                    aggregation = "MAX";
                    break;
            }
            String timeFrame = "hour";
            // For example, position 2 requests "week"; an unlisted position keeps "hour".
            switch (spTimeFrame.getSelectedItemPosition()) {
                case 0:
                    timeFrame = "hour";
                    break;
                case 1:
                    timeFrame = "day";
                    break;
                case 2:
                    timeFrame = "week";
                    break;
                case 3:
                    timeFrame = "month";
                    break;
                case 4:
                    timeFrame = "year";
                    break;
            }
            // Asks for the "storage" series of this storage name on the resource's node; a
            // non-success result changes nothing.
            ApiClient.getInstance(getActivity())
                    .getRRDData(resource.node, "storage", id, timeFrame, aggregation)
                    .then(result -> {
                        if (result.getResultCode() == Result.SUCCESS) {
                            setRRData(result.getObject());
                        }
                    }).onError(e -> DebugUtils.e("Aprox - CDSTOR", "Exception:", e));
        }
    }

    void setRRData(RRDData[] data) {
        if (getContext() != null) {
            // The first result creates one storage graph; later results refresh every existing
            // graph and keep each graph's own type.
            if (linGraphs.getChildCount() == 0) {
                GraphVisualizerView graph = new GraphVisualizerView(getContext());
                graph.setData(data, GraphVisualizerView.GRAPH_STORAGE);
                linGraphs.addView(graph);
            } else {
                for (int i = 0; i < linGraphs.getChildCount(); i++) {
                    // Assumes linGraphs holds only GraphVisualizerView children, since that cast
                    // would fail otherwise.
                    GraphVisualizerView childAt = (GraphVisualizerView) linGraphs.getChildAt(i);
                    childAt.setData(data, childAt.getGraphType());
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing first keeps one chain only, as the chain started in onCreateView may still be
        // pending.
        handler.removeCallbacks(refresh);
        handler.postDelayed(refresh, 5000);
    }

    @Override
    public void onPause() {
        // Removed before super.onPause so no queued refresh runs while paused.
        handler.removeCallbacks(refresh);
        super.onPause();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A change in either spinner refetches with both current selections.
        updateRRData();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onAction(String action) {
        if (action.equals("browse")) {
            // On success the browse screen replaces this one for the same resource, and the back
            // stack entry lets Back return here.
            BillingIntermediate.checkPro(getActivity())
                    .then(b -> getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.contentContainer, BrowseStorageFragment.newInstance(resource)).addToBackStack(null).commit())
                    .onError(e -> {
                        DebugUtils.d("Aprox - Billing", "Exception", e);
                        // Only the "No Pro" error message brings up the purchase question; other
                        // errors are only logged.
                        if (e.getMessage().equals("No Pro"))
                            DialogCreator.createQuestionDialog(getContext(), "You do not have a PRO license. Do you want to purchase one?", new DialogCreator.OnQuestionResult() {
                                @Override
                                public void OnYes() {
                                    // A yes answer opens the settings screen on the back stack; a
                                    // no answer does nothing.
                                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.contentContainer, new SettingsFragment()).addToBackStack(null).commit();
                                }

                                @Override
                                public void OnNo() {
                                }
                            });
                    });
        }
    }
}
