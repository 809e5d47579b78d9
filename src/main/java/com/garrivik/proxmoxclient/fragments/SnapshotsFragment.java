/*
 * Shows one Qemu resource's snapshots in a list and sends restore, delete and create requests for
 * them through ApiClient. The resource comes from newInstance or setResource, or from the fragment
 * arguments after recreation. onCreateView hands the resource and this fragment to
 * SnapshotListAdapter, so the adapter's rows call back into onRestore and onDelete. The add button
 * opens a dialog whose answer arrives in OnSnapshotCreateResult. Every request follows the same
 * path: it stops if the view is gone, alerts on a false result, and on success shows the spinner
 * and reloads the list one second later.
 */
package com.garrivik.proxmoxclient.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.garrivik.proxmoxclient.R;
import com.garrivik.proxmoxclient.adapter.SnapshotListAdapter;
import com.garrivik.proxmoxclient.helpers.DebugUtils;
import com.garrivik.proxmoxclient.helpers.DialogCreator;
import com.garrivik.proxmoxclient.pve.ApiClient;
import com.garrivik.proxmoxclient.pve.resources.Qemu;
import com.garrivik.proxmoxclient.pve.resources.Snapshot;
import com.garrivik.proxmoxclient.view.SnapshotView;

/**
 * Lists the snapshots of one Qemu resource and lets the user restore, delete or create them. Each
 * change is confirmed with a snackbar, and then the list is reloaded; a refused or failed one
 * gives an alert.
 */
public class SnapshotsFragment extends Fragment implements  SnapshotView.OnSnapshotAction,
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, DialogCreator.OnSnapshotCreateResult {
    /**
     * Stays null until setResource runs or onCreate restores it. It is read by the adapter in
     * onCreateView and by OnSnapshotCreateResult.
     */
    private Qemu resource;
    /**
     * Both views are assigned in onCreateView, and the request callbacks and onRefresh use them
     * later.
     */
    SnapshotListAdapter snapshotListAdapter;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The resource must be set before onCreateView runs, because the adapter and snapshot creation
     * both read it. newInstance also puts it into the arguments, from which onCreate takes it back
     * after the system recreates the fragment.
     */
    public void setResource(Qemu resource){
        this.resource = resource;
    }

    /**
     * The resource is stored two ways: directly in the field for immediate use, and under the key
     * "resource" in the arguments, which onCreate reads.
     */
    public static SnapshotsFragment newInstance(Qemu resource){
        SnapshotsFragment fragment = new SnapshotsFragment();
        fragment.setResource(resource);
        Bundle args = new Bundle();
        args.putSerializable("resource", resource);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This restores the resource only when the field is still null, so a resource set by
        // setResource is kept. After the system recreates the fragment, the field is empty and the
        // arguments supply it.
        if (resource == null && getArguments() != null)
            resource = (Qemu) getArguments().getSerializable("resource");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_snapshots, container, false);
        swipeRefreshLayout = view.findViewById(R.id.swRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Passing this as the action listener sends row restore and delete actions back to
        // onRestore and onDelete.
        snapshotListAdapter = new SnapshotListAdapter(getActivity(), resource, this);
        ListView listView = view.findViewById(R.id.lvSnapshots);
        listView.setAdapter(snapshotListAdapter);
        // Fills the list once when the view is built; later fills come from onRefresh and from
        // successful requests.
        snapshotListAdapter.loadSnapshots();
        FloatingActionButton fab = view.findViewById(R.id.fabAddSnapshot);
        // A tap on the button reaches onClick, which opens the create dialog.
        fab.setOnClickListener(this);
        return view;
    }

    @Override
    public void onRestore(final Snapshot snapshot, final Qemu qemu) {
        // The request is sent only from OnYes; OnNo does nothing.
        DialogCreator.createQuestionDialog(getActivity(), getString(R.string.confirm_snapshot_restore, snapshot.name, qemu.name),
                new DialogCreator.OnQuestionResult() {
            @Override
            public void OnYes() {
                ApiClient.getInstance(getActivity()).rollbackSnapshot(qemu.node, qemu.getId(), snapshot).then(result -> {
                    // The response can arrive after the view has been destroyed. Snackbar and the
                    // spinner both need the view, so the callback quits here.
                    if (getView() == null) return;
                    // A false result means the server did not accept the rollback. The alert then
                    // shows only the generic text, with no detail.
                    if (!result.getObject()) {
                        DialogCreator.createAlertDialog(getActivity(), getString(R.string.attention), getString(R.string.exception), () -> {});
                        return;
                    }
                    Snackbar.make(getView(), getString(R.string.restored_snapshot, snapshot.name, qemu.name), Snackbar.LENGTH_SHORT).show();
                    // The spinner is turned on here because no swipe started this reload.
                    swipeRefreshLayout.setRefreshing(true);
                    // The reload runs 1000 ms after success and the spinner hides 500 ms after
                    // that, so it stays visible for about 1.5 s.
                    new Handler().postDelayed(() -> {
                        snapshotListAdapter.loadSnapshots();
                        new Handler().postDelayed(() -> {
                            swipeRefreshLayout.setRefreshing(false);
                        }, 500);
                    }, 1000);
                }).onError(e -> {
                    // The error path checks only for the activity, because the alert needs an
                    // activity and not this fragment's view.
                    DebugUtils.e("Aprox - SnapFrag", "Exception", e);
                    if (getActivity() != null)
                        DialogCreator.createAlertDialog(getActivity(), getString(R.string.attention), getString(R.string.exception) + "\n" + e.getMessage(), () -> {});
                });
            }

            @Override
            public void OnNo() {

            }
        });
    }

    @Override
    public void onDelete(final Snapshot snapshot, final Qemu qemu) {
        DialogCreator.createQuestionDialog(getActivity(), getString(R.string.confirm_snapshot_delete, snapshot.name, qemu.name),
                new DialogCreator.OnQuestionResult() {
                    @Override
                    public void OnYes() {
                        // Same flow as the rollback in onRestore, but it calls deleteSnapshot and
                        // shows a deletion message.
                        ApiClient.getInstance(getActivity()).deleteSnapshot(qemu.node, qemu.getId(), snapshot).then(result -> {
                            if (getView() == null) return;
                            if (!result.getObject()) {
                                DialogCreator.createAlertDialog(getActivity(), getString(R.string.attention), getString(R.string.exception), () -> {});
                                return;
                            }
                            Snackbar.make(getView(), getString(R.string.deleted_snapshot, snapshot.name, qemu.name), Snackbar.LENGTH_SHORT).show();
                            swipeRefreshLayout.setRefreshing(true);
                            new Handler().postDelayed(() -> {
                                snapshotListAdapter.loadSnapshots();
                                new Handler().postDelayed(() -> {
                                    swipeRefreshLayout.setRefreshing(false);
                                }, 500);
                            }, 1000);
                        }).onError(e -> {
                            DebugUtils.e("Aprox - SnapFrag", "Exception", e);
                            if (getActivity() != null)
                                DialogCreator.createAlertDialog(getActivity(), getString(R.string.attention), getString(R.string.exception) + "\n" + e.getMessage(), () -> {});
                        });
                    }

                    @Override
                    public void OnNo() {

                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Passing this sends the dialog's answer to OnSnapshotCreateResult.
        DialogCreator.createSnapshotCreateDialog(getActivity(), this);
    }

    @Override
    public void OnSnapshotCreateResult(final String snapname, String description, boolean vmstate) {
        Snapshot snapshot = new Snapshot();
        // Only spaces are replaced, so "before update" becomes "before-update"; other characters
        // pass through unchanged.
        snapshot.name = snapname.replace(" ", "-");
        snapshot.description = description;
        // The dialog's boolean is sent as 1 or 0.
        snapshot.vmstate=vmstate?1:0;
        // This reads the resource field instead of a parameter, so the resource must already be
        // set.
        ApiClient.getInstance(getActivity()).createSnapshot(resource.node, resource.getId(), snapshot).then(result->{
            if (getView() == null) return;
            if (!result.getObject()) {
                DialogCreator.createAlertDialog(getActivity(), getString(R.string.attention), getString(R.string.exception), () -> {});
                return;
            }
            // The message shows the hyphenated name that was sent, not the text the user typed.
            Snackbar.make(getView(), getString(R.string.created_snapshot, snapshot.name, resource.name), Snackbar.LENGTH_SHORT).show();
            swipeRefreshLayout.setRefreshing(true);
            new Handler().postDelayed(() -> {
                snapshotListAdapter.loadSnapshots();
                new Handler().postDelayed(() -> {
                    swipeRefreshLayout.setRefreshing(false);
                }, 500);
            }, 1000);
        }).onError(e -> {
            DebugUtils.e("Aprox - SnapFrag", "Exception", e);
            if (getActivity() != null)
                DialogCreator.createAlertDialog(getActivity(), getString(R.string.attention), getString(R.string.exception) + "\n" + e.getMessage(), () -> {});
        });

    }

    @Override
    public void onRefresh() {
        snapshotListAdapter.loadSnapshots();
        // The spinner hides 500 ms after the load starts, on a fixed timer that is not tied to
        // when the load finishes.
        new Handler().postDelayed(()->{
            swipeRefreshLayout.setRefreshing(false);
        }, 500);
    }
}
