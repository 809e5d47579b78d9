/*
 * Backs the resource navigation list with the array returned by ApiClient.getResources. It starts
 * from an empty array, so getCount is zero until loadResources completes. Each row is a new
 * NavigationResourceView for the resource at that position.
 */
package com.garrivik.proxmoxclient.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garrivik.proxmoxclient.R;
import com.garrivik.proxmoxclient.activity.MainActivity;
import com.garrivik.proxmoxclient.helpers.DebugUtils;
import com.garrivik.proxmoxclient.helpers.DialogCreator;
import com.garrivik.proxmoxclient.pve.ApiClient;
import com.garrivik.proxmoxclient.pve.ObjectResult;
import com.garrivik.proxmoxclient.pve.resources.Resource;
import com.garrivik.proxmoxclient.pve.resources.Result;
import com.garrivik.proxmoxclient.view.NavigationResourceView;

public class ResourcesListAdapter extends BaseAdapter {

    Context mContext;

    Resource[] mResources;

    public ResourcesListAdapter(Context context){
        mContext = context;
        // Starting non-null lets getCount return 0 before the first load.
        mResources = new Resource[0];
    }

    public void loadResources(){
        ApiClient.getInstance(mContext).getResources().then((ObjectResult<Resource[]> result) -> {
            if(result.getResultCode() == Result.SUCCESS){
                // The array is replaced wholesale on success; a non-SUCCESS result leaves the old
                // list on screen.
                mResources = result.getObject();
                notifyDataSetChanged();
            }
        }).onError(e -> {
            // The alert is shown only while MainActivity is between onStart and onStop; the
            // exception is logged either way.
            if(MainActivity.active) {
                DialogCreator.createAlertDialog(mContext, mContext.getString(R.string.attention), mContext.getString(R.string.exception) + "\n" + e.getMessage(), () -> {

                });
            }
            DebugUtils.e("Aprox - ResListAdapter", "Exception:", e);
        });
    }
    @Override
    public View getView(int i, View view, ViewGroup parent){
        // A fresh view is built per call; the recycled view is ignored.
        NavigationResourceView convertView = new NavigationResourceView(mContext, mResources[i]);
        return convertView;
    }

    @Override
    public int getCount() {
        return mResources.length;
    }

    @Override
    public Resource getItem(int i) {
        return mResources[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
}
