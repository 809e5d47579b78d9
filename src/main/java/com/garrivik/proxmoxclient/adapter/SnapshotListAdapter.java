/*
 * Lists a Qemu VM's snapshots, fetched asynchronously by node and VM id in loadSnapshots. It
 * starts with an empty array, so nothing shows before the first load. Each row is a new
 * SnapshotView given the snapshot, the VM and the action callback passed to the constructor, so
 * snapshot actions are handled by whoever created the adapter.
 */
package com.garrivik.proxmoxclient.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garrivik.proxmoxclient.R;
import com.garrivik.proxmoxclient.helpers.DebugUtils;
import com.garrivik.proxmoxclient.helpers.DialogCreator;
import com.garrivik.proxmoxclient.pve.ApiClient;
import com.garrivik.proxmoxclient.pve.ObjectResult;
import com.garrivik.proxmoxclient.pve.resources.Qemu;
import com.garrivik.proxmoxclient.pve.resources.Result;
import com.garrivik.proxmoxclient.pve.resources.Snapshot;
import com.garrivik.proxmoxclient.view.SnapshotView;

public class SnapshotListAdapter extends BaseAdapter {

    Context mContext;

    Qemu qemu;

    Snapshot[] snapshots;

    SnapshotView.OnSnapshotAction onSnapshotAction;

    public SnapshotListAdapter(Context context, Qemu qemu, SnapshotView.OnSnapshotAction onSnapshotAction){
        mContext = context;
        snapshots = new Snapshot[0];
        this.onSnapshotAction = onSnapshotAction;
        this.qemu  = qemu;
    }

    public void loadSnapshots(){
        ApiClient.getInstance(mContext).getVMSnapshots(qemu.node ,qemu.getId()).then((ObjectResult<Snapshot[]> result) -> {
            // Only SUCCESS replaces the array; other result codes keep the old snapshots. Thrown
            // errors show an alert with a no-op dismiss action and are logged.
            if(result.getResultCode() == Result.SUCCESS){
                snapshots = result.getObject();
                notifyDataSetChanged();
            }
        }).onError(e -> {
            DialogCreator.createAlertDialog(mContext, mContext.getString(R.string.attention), mContext.getString(R.string.exception) + "\n" + e.getMessage(), () -> {

            });
            DebugUtils.e("Aprox - SnapLADP", "Exception:", e);
        });
    }
    @Override
    public View getView(int i, View view, ViewGroup parent){
        // A new view is built per call; the recycled view argument is not reused.
        SnapshotView convertView = new SnapshotView(mContext, snapshots[i], qemu, onSnapshotAction);
        return convertView;
    }

    @Override
    public int getCount() {
        return snapshots.length;
    }

    @Override
    public Snapshot getItem(int i) {
        return snapshots[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
}
