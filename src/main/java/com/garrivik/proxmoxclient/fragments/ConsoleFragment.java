/*
 * Opens the server's web console for a node, LXC container or QEMU VM inside a WebView. The login
 * ticket held by ApiClient is set as cookies for the server URL, and a console URL built from the
 * resource type, node and id is loaded. If the client has no server, the empty view is returned
 * without loading anything.
 */
package com.garrivik.proxmoxclient.fragments;

import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.garrivik.proxmoxclient.R;
import com.garrivik.proxmoxclient.helpers.DBHelper;
import com.garrivik.proxmoxclient.pve.ApiClient;
import com.garrivik.proxmoxclient.pve.PveWebViewClient;
import com.garrivik.proxmoxclient.pve.resources.Resource;

public class ConsoleFragment extends Fragment {

    Resource resource;

    public void setResource(Resource resource) {
        this.resource = resource;
    }

    /**
     * Keeps the resource in the arguments too, so onCreate can restore it after the fragment is
     * recreated.
     */
    public static ConsoleFragment newInstance(Resource resource){
        ConsoleFragment consoleFragment = new ConsoleFragment();
        consoleFragment.setResource(resource);
        Bundle args = new Bundle();
        args.putSerializable("resource", resource);
        consoleFragment.setArguments(args);

        return consoleFragment;
    }

    public ConsoleFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (resource == null && getArguments() != null)
            resource = (Resource) getArguments().getSerializable("resource");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_console, container, false);

        WebView webView = view.findViewById(R.id.webView);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new PveWebViewClient(getActivity()));

        // The console pages are script-driven and use DOM storage, so both settings are needed for
        // them to run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        String ticket = ApiClient.getInstance(getContext()).getTicket();
        DBHelper.Server server = ApiClient.getInstance(getContext()).getServer();
        // A process that the system restarted has no login yet, so there is no console to load.
        if (server == null) return view;
        // The same ticket is set under two cookie names for the server URL, so the console page
        // loads under the current login.
        String cookieString = "ticket=" + ticket + "; path=/";
        CookieManager.getInstance().setCookie(server.getUrl(), cookieString);
        cookieString = "PVEAuthCookie=" + ticket + "; path=/";
        CookieManager.getInstance().setCookie(server.getUrl(), cookieString);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            // Remote WebView debugging is switched on only when the app is built as debuggable.
            WebView.setWebContentsDebuggingEnabled((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        String vmid = "";
        String console = "";
        String consoleType = "novnc";
        
        // A node gets an xterm.js shell with no vmid, a container an xterm.js LXC console, and a
        // VM a noVNC KVM console scaled to fit. Any other type keeps consoleType "novnc" with an
        // empty console name and vmid.
        switch(resource.type){
            case "node":
                consoleType = "shell";
                console = "xtermjs";
                break;
            case "lxc":
                consoleType = "lxc";
                console = "xtermjs";
                vmid = resource.getId();
                break;
            case "qemu":
                consoleType = "kvm&resize=scale";
                console = "novnc";
                vmid = resource.getId();
                break;
        }
        // For VM 100 on node pve1 this gives
        // "<server>/?console=kvm&resize=scale&novnc=1&node=pve1&vmid=100".
        String url = server.getUrl() + "/?console=" + consoleType + "&" + console + "=1&node=" + resource.node + "&vmid=" + vmid;
        // One replace pass can leave doubles behind, since "a///b" becomes "a//b"; the loop
        // repeats until no "//" is left.
        do{
            url = url.replace("//", "/");
        }while(url.contains("//"));
        webView.loadUrl(url);

        return view;
    }
}
