/*
 * Shows a captioned icon row that hands a fixed action code to a listener when tapped. The
 * constructor stores the code, then inflates view_action into this layout, fills in the caption
 * and icon, and registers the view as its own click listener. Each click forwards the stored code
 * to the OnAction listener given through setOnActionListener.
 */
package com.garrivik.proxmoxclient.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrivik.proxmoxclient.R;

public class ActionView extends LinearLayout implements View.OnClickListener {
    private String action_code;
    private OnAction onAction;

    public ActionView(Context context, String caption, String action_code, int icon) {
        super(context);
        this.action_code = action_code;
        init(context, caption, icon);
    }

    public void setOnActionListener(OnAction listener){
        this.onAction = listener;
    }

    void init(Context context, String caption, int icon){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_action, this, true);
        TextView tvName = findViewById(R.id.tvActionName);
        ImageView imgAction = findViewById(R.id.ivActionIcon);
        tvName.setText(caption);
        imgAction.setImageResource(icon);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The listener is called without a check, so setOnActionListener has to be called before
        // the view can be clicked.
        onAction.onAction(action_code);
    }

    public interface OnAction{
        void onAction(String action_code);
    }
}
