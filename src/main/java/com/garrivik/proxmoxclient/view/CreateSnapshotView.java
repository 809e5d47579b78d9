/*
 * Compound view that inflates the snapshot form into itself and exposes its three inputs as plain
 * values for the code that builds the snapshot request. Both constructors call init, so the fields
 * are set before any getter runs.
 */
package com.garrivik.proxmoxclient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garrivik.proxmoxclient.R;

/**
 * Dialog content for a new snapshot: name, description and whether the RAM is included.
 */
public class CreateSnapshotView extends LinearLayout {
    EditText etName;
    EditText etDescription;
    CheckBox cbIncludeRam;

    public CreateSnapshotView(Context context){
        super(context);
        init(context);
    }

    public CreateSnapshotView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        init(context);
    }

    void init(Context c){
        LayoutInflater lf = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true the inflated views become children of this LinearLayout,
        // which is why findViewById on this view finds them.
        lf.inflate(R.layout.view_create_snapshot, this, true);
        etName = findViewById(R.id.etName);
        etDescription = findViewById(R.id.etDescription);
        cbIncludeRam = findViewById(R.id.cbIncludeRam);
    }

    /**
     * Reads the field's current text on each call; an untouched field gives an empty string.
     */
    public String getName(){
        return etName.getText().toString();
    }

    public String getDescription(){
        return etDescription.getText().toString();
    }

    public boolean getIncludeRAM(){
        return cbIncludeRam.isChecked();
    }
}
