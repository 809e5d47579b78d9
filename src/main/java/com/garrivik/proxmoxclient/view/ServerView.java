/*
 * Shows one saved server as a button. A tap asks the listener to connect. A long press opens a
 * menu whose connect, edit and delete items call the matching OnServerAction method with this
 * view. The listener reads the server back through getServer.
 */
package com.garrivik.proxmoxclient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garrivik.proxmoxclient.R;
import com.garrivik.proxmoxclient.helpers.DBHelper;

public class ServerView extends LinearLayout implements View.OnLongClickListener, PopupMenu.OnMenuItemClickListener, View.OnClickListener {
    private DBHelper.Server mServer;
    OnServerAction onServerAction;

    /**
     * Must be set before the user taps or long-presses, because onClick and onMenuItemClick call
     * the listener without checking it.
     */
    public void setOnServerAction(OnServerAction onServerAction) {
        this.onServerAction = onServerAction;
    }

    public ServerView(Context c, DBHelper.Server server){
        super(c);
        mServer = server;
        init(c);
    }

    public ServerView(Context c, AttributeSet a){
        super(c,a);
        // The XML path has no server to pass, so it builds one from fixed values, and init reads
        // its display name like any other.
        mServer = new DBHelper.Server("Dummy", "Dummy", "Dummy", "", "", "");
        init(c);
    }

    public DBHelper.Server getServer() {
        return mServer;
    }

    void init(Context c){
        LayoutInflater layoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_navigation_server_button, this, true);
        ((TextView)findViewById(R.id.tvServerName)).setText(mServer.getDisplayname());
        setOnLongClickListener(this);
        setOnClickListener(this);
    }

    @Override
    public boolean onLongClick(View view) {
        PopupMenu pm = new PopupMenu(getContext(), view);
        pm.getMenuInflater().inflate(R.menu.server_menu, pm.getMenu());
        pm.setOnMenuItemClickListener(this);
        pm.show();
        // Returning true consumes the long press, so the plain click listener does not also fire
        // and start a connect.
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()){
            case R.id.miConnectServer:
                onServerAction.onConnectClick(this);
                break;
            case R.id.miDeleteServer:
                onServerAction.onDeleteClick(this);
                break;
            case R.id.miEditServer:
                // Any other item id falls through with no call but is still reported as handled.
                onServerAction.onEditClick(this);
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        onServerAction.onConnectClick(this);
    }

    public interface OnServerAction{
        void onConnectClick(ServerView sv);
        void onEditClick(ServerView sv);
        void onDeleteClick(ServerView sv);
    }
}
