/*
 * Shows one ConsoleFragment full screen. It hides the status bar and the action bar, reuses the
 * main activity layout, and puts the console fragment into that layout's content container. The
 * fragment is built from the Resource that Gson decodes from the "resource" extra.
 */
package com.garrivik.proxmoxclient.activity;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.garrivik.proxmoxclient.R;
import com.garrivik.proxmoxclient.fragments.ConsoleFragment;
import com.garrivik.proxmoxclient.pve.resources.Resource;
import com.google.gson.Gson;

/**
 * Shows the console of the resource passed as JSON in the extra "resource", full screen and
 * without the action bar.
 */
public class FullscreenConsoleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_main);
        // Gson returns null for a null string, so a missing extra hands a null resource to the
        // fragment.
        Resource resource = new Gson().fromJson(getIntent().getStringExtra("resource"), Resource.class);
        // replace swaps whatever the container holds, so a fragment restored after recreation is
        // replaced by a new one.
        getSupportFragmentManager().beginTransaction().replace(R.id.contentContainer, ConsoleFragment.newInstance(resource)).commit();
    }
}
