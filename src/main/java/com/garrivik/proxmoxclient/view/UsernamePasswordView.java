/*
 * Login form for a username and password that callers can prefill and read back; prefilling a
 * non-empty username moves focus straight to the password field.
 */
package com.garrivik.proxmoxclient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garrivik.proxmoxclient.R;

public class UsernamePasswordView extends LinearLayout {
    EditText etUsername;
    EditText etPassword;
    public UsernamePasswordView(Context context) {
        super(context);
        init(context);
    }

    public UsernamePasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Both constructors call this, so both fields exist before any getter or setter runs.
     */
    void init(Context c){
        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_dialog_username_password, this, true);
        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
    }

    public String getUsername(){
        return etUsername.getText().toString();
    }

    public void setUsername(String username){
        etUsername.setText(username);
        // An empty username leaves focus where it was so the user types it first; with "root" the
        // cursor moves to the password instead.
        if(!username.equals("")){
            etPassword.requestFocus();
        }
    }

    public String getPassword(){
        return etPassword.getText().toString();
    }

    public void setPassword(String password){
        etPassword.setText(password);
    }
}
