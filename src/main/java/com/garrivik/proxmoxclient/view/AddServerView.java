/*
 * Wraps the view_navigation_add_server_button layout so that it can be placed in code or in XML;
 * both constructors inflate the same layout.
 */
package com.garrivik.proxmoxclient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.garrivik.proxmoxclient.R;

public class AddServerView extends LinearLayout {

    public AddServerView(Context context){
        super(context);
        init(context);
    }

    public AddServerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    void init(Context context){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this with attachToRoot true makes the layout's contents children of this
        // LinearLayout instead of returning a separate tree.
        inflater.inflate(R.layout.view_navigation_add_server_button, this, true);
    }
}
