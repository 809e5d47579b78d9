/*
 * Builds one navigation row for a cluster resource. The constructor stores the resource and calls
 * init, which picks a layout by the resource's type and fills its icon and text through
 * initStorage or initSimple. It then sets a status icon. Storage rows also get a usage bar. A view
 * built without a resource, as from XML, hides itself.
 */
package com.garrivik.proxmoxclient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.proxmoxclient.R;
import com.garrivik.proxmoxclient.pve.resources.Resource;
import com.garrivik.proxmoxclient.pve.resources.Storage;

public class NavigationResourceView extends LinearLayout {
    Context context;
    Resource resource;

    public NavigationResourceView(Context c, Resource r){
        super(c);
        this.context = c;
        this.resource = r;
        init();
    }

    /**
     * Used when inflated from XML; resource stays null here, so init makes the whole view GONE.
     */
    public NavigationResourceView(Context c, AttributeSet a){
        super(c,a);
        this.context = c;
        init();
    }

    public Resource getResource() {
        return resource;
    }

    void init(){
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(resource != null) {
            switch (resource.type){
                case "storage":
                    // initStorage has to run after inflation because it looks up its views inside
                    // the layout just inflated.
                    li.inflate(R.layout.view_navigation_storage, this, true);
                    initStorage();
                    break;
                default:
                    li.inflate(R.layout.view_navigation_simple_element, this, true);
                    initSimple();
            }
            // Both layouts must contain ivStatus, since it is looked up after either branch has
            // inflated.
            ImageView ivStatus = findViewById(R.id.ivStatus);
            // Concatenating with an empty string turns a null status into the text "null", which
            // matches no case and hides the icon instead of making the switch throw.
            switch (""+resource.status){
                case "available": ivStatus.setImageResource(R.drawable.ic_tick_24dp); break;
                case "offline": ivStatus.setImageResource(R.drawable.ic_error_24dp); break;
                case "paused": ivStatus.setImageResource(R.drawable.ic_pause_24dp); break;
                case "running": ivStatus.setImageResource(R.drawable.ic_play_button_24dp); break;
                case "stopped": ivStatus.setImageResource(R.drawable.ic_stop_24dp); break;
                default: ivStatus.setVisibility(GONE);
            }
        }
        else {
            setVisibility(GONE);
        }
    }

    void initSimple(){
        ImageView ivType = findViewById(R.id.ivType);
        TextView tvName = findViewById(R.id.tvName);

        // Other types keep the layout's default icon and text.
        switch (resource.type){
            case "lxc":
                ivType.setImageResource(R.drawable.ic_container_24dp);
                tvName.setText(resource.name);
                break;
            case "qemu":
                ivType.setImageResource(R.drawable.ic_vm_24dp);
                tvName.setText(resource.name);
                break;
            case "node":
                ivType.setImageResource(R.drawable.ic_node_24dp);
                tvName.setText(resource.node);
                break;
        }
    }

    void initStorage(){
        // Any resource whose type is "storage" must be a Storage instance, or this cast throws
        // ClassCastException.
        Storage s = (Storage) resource;
        ImageView ivType = findViewById(R.id.ivType);
        TextView tvName = findViewById(R.id.tvName);
        ProgressBar pbUsage = findViewById(R.id.pbUsage);

        ivType.setImageResource(R.drawable.ic_storage_24dp);
        tvName.setText(s.storage);
        // Both values are divided by 1024 twice before the int cast, so large totals fit the bar's
        // int range and keep their ratio; with maxdisk 10737418240 and disk 5368709120 the bar
        // gets max 10240 and progress 5120, half full.
        pbUsage.setMax((int) (s.maxdisk / 1024f / 1024f));
        pbUsage.setProgress((int) (s.disk / 1024f / 1024f));
    }
}
