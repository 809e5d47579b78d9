/*
 * Wraps the one-time-code dialog layout and exposes whatever text is typed into its etOtp field.
 */
package com.garrivik.proxmoxclient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garrivik.proxmoxclient.R;

public class OtpView extends LinearLayout {
    EditText etOtp;

    public OtpView(Context context){
        super(context);
        init(context);
    }

    public OtpView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        init(context);
    }

    /**
     * Both constructors call this, so etOtp is found before getOtp can be called.
     */
    void init(Context c){
        LayoutInflater lf = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        lf.inflate(R.layout.view_dialog_otp, this, true);
        etOtp = findViewById(R.id.etOtp);
    }
    /**
     * Returns the field's current text, an empty string if nothing has been typed.
     */
    public String getOtp(){
        return etOtp.getText().toString();
    }
}
