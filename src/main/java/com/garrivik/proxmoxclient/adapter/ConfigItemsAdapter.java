/*
 * Lists a resource's configuration groups. loadConfig fetches them asynchronously for the
 * resource's node, type and id, stores the returned collection and refreshes the list. Until a
 * successful result arrives, the collection is null and getCount reports zero rows.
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
import com.garrivik.proxmoxclient.pve.resources.ConfigItemGroup;
import com.garrivik.proxmoxclient.pve.resources.ConfigItemGroupCollection;
import com.garrivik.proxmoxclient.pve.resources.Resource;
import com.garrivik.proxmoxclient.pve.resources.Result;
import com.garrivik.proxmoxclient.view.ConfigItemView;

public class ConfigItemsAdapter extends BaseAdapter {
    Context mContext;
    ConfigItemGroupCollection collection;
    Resource mResource;

    public ConfigItemGroupCollection getCollection() {
        return collection;
    }

    public void setCollection(ConfigItemGroupCollection collection) {
        this.collection = collection;
    }

    public ConfigItemsAdapter(Context context, Resource resource){
        mContext = context;
        mResource = resource;
    }

    public void loadConfig(){
        // A result whose code is not SUCCESS is ignored and the previous collection is kept; only
        // thrown errors reach onError, which shows an alert with a no-op dismiss action and logs
        // the exception.
        ApiClient.getInstance(mContext).getVMConfig(mResource.node, mResource.type, mResource.getId()).then((ObjectResult<ConfigItemGroupCollection> result) -> {
            if(result.getResultCode() == Result.SUCCESS){
                collection= result.getObject();
                notifyDataSetChanged();
            }
        }).onError(e -> {
            DialogCreator.createAlertDialog(mContext, mContext.getString(R.string.attention), mContext.getString(R.string.exception) + "\n" + e.getMessage(), () -> {

            });
            DebugUtils.e("Aprox - ResListAdapter", "Exception:", e);
        });
    }
    @Override
    public View getView(int position, View view, ViewGroup parent){
        // A new view is built on every call; the recycled view argument is not used.
        ConfigItemView convertView = new ConfigItemView(mContext, collection.getGroups()[position]);
        // Groups keyed "hidden" still take a list position but are collapsed with GONE.
        if(collection.getGroups()[position].getKey().equals("hidden")){
            convertView.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public int getCount() {
        // A missing collection and a collection with no groups both count as empty.
        if(collection == null) {
            return 0;
        }
        if(collection.getGroups() == null) {
            return 0;
        }
        return collection.getGroups().length;
    }

    @Override
    public ConfigItemGroup getItem(int i) {
        // Callers must stay below getCount, because collection is null before the first successful
        // load.
        return collection.getGroups()[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
}
