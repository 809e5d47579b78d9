/*
 * Shows the contents of a storage resource in a pull-to-refresh list. newInstance stores the
 * resource both in a field and as a Serializable argument. onCreateView wraps it in a
 * StorageContentListAdapter and loads it. Each swipe reloads the list and hides the spinner after
 * a fixed delay.
 */
package com.garrivik.proxmoxclient.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garrivik.proxmoxclient.R;
import com.garrivik.proxmoxclient.adapter.StorageContentListAdapter;
import com.garrivik.proxmoxclient.pve.resources.Resource;
import com.garrivik.proxmoxclient.pve.resources.Storage;

public class BrowseStorageFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemSelectedListener {

    SwipeRefreshLayout swipeRefreshLayout;
    Resource resource;
    StorageContentListAdapter storageContentListAdapter;

    public void setResource(Resource resource){
        this.resource = resource;
    }

    public BrowseStorageFragment(){

    }

    public static BrowseStorageFragment newInstance(Resource resource){
        BrowseStorageFragment fragment = new BrowseStorageFragment();
        fragment.setResource(resource);
        Bundle args = new Bundle();
        args.putSerializable("resource", resource);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field set by newInstance takes precedence. The argument copy is used only when the
        // field is null, as when the system recreates the fragment from its arguments.
        if (resource == null && getArguments() != null)
            resource = (Resource) getArguments().getSerializable("resource");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_browse_storage, container, false);
        swipeRefreshLayout = view.findViewById(R.id.swRefreshLayout);
        ListView lvFiles = view.findViewById(R.id.lvContents);
        // The cast requires the resource to be a Storage; any other Resource subtype throws
        // ClassCastException here.
        storageContentListAdapter = new StorageContentListAdapter(getActivity(),(Storage)resource);
        lvFiles.setAdapter(storageContentListAdapter);

        storageContentListAdapter.loadResources();

        swipeRefreshLayout.setOnRefreshListener(this);
        return view;
    }

    @Override
    public void onRefresh() {
        storageContentListAdapter.loadResources();
        // Nothing here waits for loadResources to finish, so the spinner is hidden after a flat
        // 500 ms whether or not the load has completed. The no-argument Handler posts to the
        // current thread's looper.
        new Handler().postDelayed(() -> swipeRefreshLayout.setRefreshing(false),500);

    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
