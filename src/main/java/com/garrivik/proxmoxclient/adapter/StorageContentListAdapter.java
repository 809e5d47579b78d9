/*
 * Lists the files held on one storage, requested asynchronously through loadResources by the
 * storage's node and name. The array starts empty and is replaced only on a SUCCESS result. Each
 * position is drawn as a new ContentFileView.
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
import com.garrivik.proxmoxclient.pve.resources.ContentFile;
import com.garrivik.proxmoxclient.pve.resources.Result;
import com.garrivik.proxmoxclient.pve.resources.Storage;
import com.garrivik.proxmoxclient.view.ContentFileView;

public class StorageContentListAdapter extends BaseAdapter {
    Context mContext;

    Storage storage;

    ContentFile[] contents;

    public StorageContentListAdapter(Context context, Storage storage){
        mContext = context;
        // Starting empty lets getCount return 0 before the first load.
        contents = new ContentFile[0];
        this.storage = storage;
    }

    public void loadResources(){
        // Other result codes leave the current contents in place; a thrown error shows an alert
        // that does nothing on dismiss and is logged under the StorContLADP tag.
        ApiClient.getInstance(mContext).getStorageContents(storage.node ,storage.storage).then((ObjectResult<ContentFile[]> result) -> {
            if(result.getResultCode() == Result.SUCCESS){
                contents = result.getObject();
                notifyDataSetChanged();
            }
        }).onError(e -> {
            DialogCreator.createAlertDialog(mContext, mContext.getString(R.string.attention), mContext.getString(R.string.exception) + "\n" + e.getMessage(), () -> {

            });
            DebugUtils.e("Aprox - StorContLADP", "Exception:", e);
        });
    }
    @Override
    public View getView(int i, View view, ViewGroup parent){
        // The view passed in for reuse is ignored, so each call builds a fresh row.
        ContentFileView convertView = new ContentFileView(mContext, contents[i]);
        return convertView;
    }

    @Override
    public int getCount() {
        return contents.length;
    }

    @Override
    public ContentFile getItem(int i) {
        return contents[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
}
