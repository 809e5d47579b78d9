/*
 * Draws one VM snapshot with its name, description and a localized date and time, and on long
 * press offers restore or delete through a menu. The snapshot, its Qemu and the callback are fixed
 * at construction, and the menu hands both objects back through OnSnapshotAction. The snapshot
 * named "current" is treated as the live state: it gets the VM icon and opens no menu.
 */
package com.garrivik.proxmoxclient.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garrivik.proxmoxclient.R;
import com.garrivik.proxmoxclient.pve.resources.Qemu;
import com.garrivik.proxmoxclient.pve.resources.Snapshot;

import java.text.DateFormat;

public class SnapshotView extends LinearLayout implements View.OnLongClickListener, PopupMenu.OnMenuItemClickListener {
    Snapshot snapshot;
    Qemu qemu;
    OnSnapshotAction onSnapshotAction;
    /**
     * There is no AttributeSet constructor, so this view is only built in code with all three
     * arguments.
     */
    public SnapshotView(Context c, Snapshot s, Qemu q, OnSnapshotAction osa){
        super(c);
        qemu = q;
        snapshot = s;
        onSnapshotAction = osa;
        init(c);
    }

    public Qemu getQemu() {
        return qemu;
    }

    void init(Context c){
        LayoutInflater lf = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        lf.inflate(R.layout.view_snapshot, this, true);
        TextView nameView = findViewById(R.id.tvName);
        TextView summaryView = findViewById(R.id.tvSummary);
        TextView dateView = findViewById(R.id.tvDate);
        ImageView iv = findViewById(R.id.ivIcon);
        nameView.setText(snapshot.name);
        summaryView.setText(snapshot.description);
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(c);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(c);
        // Applies the device's locale date format and time format to the same snaptime and joins
        // them with a space.
        dateView.setText(dateFormat.format(snapshot.getSnaptime())+ " " + timeFormat.format(snapshot.getSnaptime()));
        // Every other snapshot keeps the icon set in the layout.
        if(snapshot.name.equals("current")){
            iv.setImageResource(R.drawable.ic_vm_24dp);
        }
        setOnLongClickListener(this);
    }

    @Override
    public boolean onLongClick(View view) {
        // The live state is not offered for restore or delete, so no menu is shown, yet the press
        // is still consumed by the true below.
        if(!snapshot.name.equals("current")) {
            PopupMenu pm = new PopupMenu(getContext(), view);
            pm.getMenuInflater().inflate(R.menu.snapshot_menu, pm.getMenu());
            pm.setOnMenuItemClickListener(this);
            pm.show();
        }
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()){
            case R.id.miDeleteSnapshot:
                onSnapshotAction.onDelete(snapshot, qemu);
                break;
            case R.id.miRestoreSnapshot:
                onSnapshotAction.onRestore(snapshot, qemu);
                break;
        }
        return true;
    }

    public interface OnSnapshotAction{
        void onRestore(Snapshot snapshot, Qemu qemu);
        void onDelete(Snapshot snapshot, Qemu qemu);
    }
}
