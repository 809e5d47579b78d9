/*
 * Shows the cluster's resources in a list that reloads on swipe and every 5 seconds while the
 * fragment is resumed. The timed reloads come from a single Runnable on a shared Handler:
 * onCreateView defines it, onResume re-posts it and onPause removes it. Tapping a row replaces the
 * content container with a detail fragment for that resource and adds the change to the back
 * stack.
 */
package com.garrivik.proxmoxclient.fragments.navigation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garrivik.proxmoxclient.R;
import com.garrivik.proxmoxclient.adapter.ResourcesListAdapter;
import com.garrivik.proxmoxclient.fragments.ClusterDetailStorageFragment;
import com.garrivik.proxmoxclient.fragments.ClusterDetailVMNodeFragment;
import com.garrivik.proxmoxclient.view.NavigationResourceView;

public class ClusterNavigationFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
    ResourcesListAdapter resourcesListAdapter;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Bound to the looper of the thread that constructs the fragment. Because the instance is
     * retained, this handler outlives each view.
     */
    Handler handler = new Handler();
    Runnable refresh;

    public static ClusterNavigationFragment newInstance() {
        ClusterNavigationFragment fragment = new ClusterNavigationFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields when the activity is recreated, so onCreateView can
        // run again on the same object with an old refresh run still queued.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cluster_navigation, container, false);
        ListView lvResources = view.findViewById(R.id.lvResources);
        resourcesListAdapter = new ResourcesListAdapter(getActivity());
        lvResources.setAdapter(resourcesListAdapter);
        lvResources.setOnItemClickListener(this);
        resourcesListAdapter.loadResources();
        swipeRefreshLayout = view.findViewById(R.id.swRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Reload the resources every 5 seconds while the fragment is resumed. A run still pending
        // from an earlier view, which never resumed, is removed first.
        handler.removeCallbacks(refresh);
        refresh = ()->{
            resourcesListAdapter.loadResources();
            // The chain ends the first time it runs while the fragment is not resumed; onPause
            // removes a pending run and onResume starts the chain again.
            if(isResumed())
                handler.postDelayed(refresh, 5000);
        };
        // onResume removes and re-posts this run, so only one stays queued.
        handler.postDelayed(refresh, 5000);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only NavigationResourceView rows are handled; taps on any other view are ignored.
        if(view instanceof NavigationResourceView) {
            NavigationResourceView resourceView = (NavigationResourceView)view;
            // The type "storage" opens the storage detail, and any other type opens the VM/node
            // detail.
            if(resourceView.getResource().type.equals("storage")){
                // addToBackStack lets Back return to this list.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.contentContainer, ClusterDetailStorageFragment.newInstance(resourceView.getResource())).addToBackStack(null).commit();
            }else{
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.contentContainer, ClusterDetailVMNodeFragment.newInstance(resourceView.getResource())).addToBackStack(null).commit();
            }
        }
    }

    @Override
    public void onRefresh() {
        resourcesListAdapter.loadResources();
        // The spinner hides on a fixed 500 ms timer that is not tied to when the load finishes.
        new Handler().postDelayed(()->{
            swipeRefreshLayout.setRefreshing(false);
        }, 500);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        // Any non-null activity passes this check, so the title is set whenever the fragment is
        // attached.
        if(getActivity() instanceof Activity){
            getActivity().setTitle(getString(R.string.app_name) + " - " + getString(R.string.cluster_overview));
        }
        // Removing the run before posting it keeps one chain, which restarts its 5 second wait.
        handler.removeCallbacks(refresh);
        handler.postDelayed(refresh, 5000);
        super.onResume();
    }

    @Override
    public void onPause() {
        // Removing the pending run ends the chain until onResume posts it again.
        handler.removeCallbacks(refresh);
        super.onPause();
    }
}
