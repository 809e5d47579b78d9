/*
 * Lists the saved servers, read synchronously from DBHelper, and turns each row's edit, connect
 * and delete clicks into calls on an OnServerAction listener. The adapter registers itself as the
 * ServerView listener of each row it builds and forwards that row's server to the outer listener.
 */
package com.garrivik.proxmoxclient.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garrivik.proxmoxclient.helpers.DBHelper;
import com.garrivik.proxmoxclient.view.ServerView;

public class ServerListAdapter extends BaseAdapter implements ServerView.OnServerAction {

    Context mContext;

    DBHelper.Server[] mServers;

    OnServerAction onServerAction;

    public ServerListAdapter(Context context){
        mContext = context;
        mServers = new DBHelper.Server[0];
    }

    public void loadServers(){
        // The database is opened, read and closed on the calling thread, and then the list is
        // refreshed.
        DBHelper dbHelper = new DBHelper(mContext);
        mServers = dbHelper.getServers();
        dbHelper.close();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View view, ViewGroup parent){
        ServerView convertView = new ServerView(mContext, mServers[i]);
        convertView.setOnServerAction(this);
        return convertView;
    }

    @Override
    public int getCount() {
        return mServers.length;
    }

    @Override
    public DBHelper.Server getItem(int i) {
        return mServers[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
    
    /**
     * Must be set before any row is clicked, because the forwarding methods call it without a null
     * check.
     */
    public void setOnServerActionListener(OnServerAction onServerAction){
        this.onServerAction = onServerAction;
    }

    @Override
    public void onEditClick(ServerView view) {
        onServerAction.onEditServer(view.getServer());
    }

    @Override
    public void onConnectClick(ServerView view) {
        onServerAction.onConnectServer(view.getServer());
    }

    @Override
    public void onDeleteClick(ServerView view) {
        onServerAction.onDeleteServer(view.getServer());
    }

    /**
     * Implemented by the owner of the list to act on the server that a row refers to.
     */
    public interface OnServerAction {
        void onEditServer(DBHelper.Server server);
        void onConnectServer(DBHelper.Server server);
        void onDeleteServer(DBHelper.Server server);
    }
}
