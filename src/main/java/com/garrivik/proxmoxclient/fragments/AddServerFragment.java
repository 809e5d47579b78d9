/*
 * Form screen for creating a saved server connection or editing an existing one. A newInstance
 * factory packs the connection fields into arguments, onCreate copies them into fields, and
 * onCreateView fills the text inputs from those fields. When the done button is pressed, a
 * DBHelper.Server is built from the inputs and passed to the navigation fragment. It goes as an
 * update paired with the old values when an id exists, and as a new server otherwise. The
 * navigation fragment is held only in a field set by the factories, not in the arguments.
 */
package com.garrivik.proxmoxclient.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.garrivik.proxmoxclient.R;
import com.garrivik.proxmoxclient.fragments.navigation.MainNavigationFragment;
import com.garrivik.proxmoxclient.helpers.DBHelper;

public class AddServerFragment extends Fragment implements View.OnClickListener{

    /**
     * These keys are shared by the factories, argsFromServer and onCreate; a key renamed in only
     * one place would leave its field null.
     */
    private static final String ARG_ID = "id";
    private static final String ARG_URL = "url";
    private static final String ARG_USERNAME = "username";
    private static final String ARG_PASSWORD = "password";
    private static final String ARG_REALM = "realm";
    private static final String ARG_DISPLAYNAME = "displayname";

    /**
     * Values loaded from the arguments. They stay unchanged while the user edits, and they form
     * the "old" server on an update.
     */
    private String id;
    private String url;
    private String username;
    private String password;
    private String realm;
    private String displayname;

    private EditText etDisplayName;
    private EditText etUrl;
    private EditText etRealm;
    private EditText etUsername;
    private EditText etPassword;

    /**
     * Receives the finished server; each factory sets it.
     */
    private MainNavigationFragment mNavigationFragment;

    public AddServerFragment() {super();}

    public void setNavigationFragment(MainNavigationFragment navigationFragment){
        this.mNavigationFragment = navigationFragment;
    }


    /**
     * Creates Serveredit dialog for existing server connection
     * @param drawer Navigation Drawer of the current Window
     * @param id ID
     * @param url Server URL
     * @param dn User given display name
     * @param p not stored
     * @param un Username
     * @param pw Password
     * @param r Realm
     * @return Serveredit dialog
     */
    public static AddServerFragment newInstance(MainNavigationFragment drawer, String id, String url, String dn, int p, String un, String pw, String r) {
        AddServerFragment fragment = new AddServerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ID, id);
        args.putString(ARG_URL, url);
        args.putString(ARG_DISPLAYNAME,dn);
        args.putString(ARG_USERNAME, un);
        args.putString(ARG_PASSWORD, pw);
        args.putString(ARG_REALM, r);
        fragment.setArguments(args);
        fragment.setNavigationFragment(drawer);
        return fragment;
    }

    /**
     * Creates Serveredit dialog for new server connection
     * @param drawer Navigation drawer of current Window
     * @return Serveredit dialog
     */
    public static AddServerFragment newInstance(MainNavigationFragment drawer) {
        AddServerFragment fragment = new AddServerFragment();
        Bundle args = new Bundle();
        // An empty id marks a new connection, because onFabDoneEditClick treats a null or empty id
        // as an add. The URL and realm are prefilled with defaults.
        args.putString(ARG_ID, "");
        args.putString(ARG_URL, "https://192.168.1.1:8006/");
        args.putString(ARG_DISPLAYNAME,"");
        args.putString(ARG_USERNAME, "");
        args.putString(ARG_PASSWORD, "");
        args.putString(ARG_REALM, "pam");
        fragment.setArguments(args);
        fragment.setNavigationFragment(drawer);
        return fragment;
    }

    /**
     * Create Dialog from existing Proxmox Server object
     * @param drawer Navigation Drawer of current Window
     * @param server Proxmox Server object
     * @return Serveredit dialog
     */
    public static AddServerFragment newInstance(MainNavigationFragment drawer, DBHelper.Server server) {
        AddServerFragment fragment = new AddServerFragment();
        fragment.setArguments(argsFromServer(server));
        fragment.setNavigationFragment(drawer);
        return fragment;
    }

    /**
     * Builds the same six keys as the first factory, taking each value from the Server's getters.
     */
    static Bundle argsFromServer(DBHelper.Server server) {
        Bundle args = new Bundle();
        args.putString(ARG_ID, server.getId());
        args.putString(ARG_URL, server.getUrl());
        args.putString(ARG_DISPLAYNAME, server.getDisplayname());
        args.putString(ARG_USERNAME, server.getUsername());
        args.putString(ARG_PASSWORD, server.getPassword());
        args.putString(ARG_REALM, server.getRealm());
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mNavigationFragment, which the arguments cannot carry,
        // across configuration changes.
        setRetainInstance(true);
        // Without arguments every field stays null, which onCreateView treats as nothing to
        // prefill.
        if (getArguments() != null) {
            id = getArguments().getString(ARG_ID);
            url = getArguments().getString(ARG_URL);
            username = getArguments().getString(ARG_USERNAME);
            displayname = getArguments().getString(ARG_DISPLAYNAME);
            realm = getArguments().getString(ARG_REALM);
            password = getArguments().getString(ARG_PASSWORD);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_server, container, false);
        FloatingActionButton fabDoneEdit = view.findViewById(R.id.fabDoneEdit);
        fabDoneEdit.setOnClickListener(this);

        etDisplayName = view.findViewById(R.id.etDisplayName);
        etUrl = view.findViewById(R.id.etUrl);
        etRealm = view.findViewById(R.id.etRealm);
        etUsername = view.findViewById(R.id.etUsername);
        etPassword = view.findViewById(R.id.etPassword);

        // The null check on displayname gates the whole prefill. The new-server factory stores an
        // empty display name, so its default URL and realm still reach the inputs. The prefill is
        // skipped only when the display name argument is null.
        if (displayname != null) {
            etDisplayName.setText(displayname);
            etUrl.setText(url);
            etRealm.setText(realm);
            etUsername.setText(username);
            etPassword.setText(password);
        }
        return view;
    }

    /**
     * Called when Done button (fabDoneEdit) is clicked
     * Passes the entered server to the navigation fragment
     */
    void onFabDoneEditClick(){
        if (etDisplayName.getText().toString().length() == 0) {
            etDisplayName.setText(etUrl.getText());
        }

        DBHelper.Server server = new DBHelper.Server(id, etUrl.getText().toString(), etDisplayName.getText().toString(), etUsername.getText().toString(), etPassword.getText().toString(), etRealm.getText().toString());
        // A non-empty id means editing. The old server is built from the values loaded in
        // onCreate, not from the inputs, so the navigation fragment receives both the before and
        // after states.
        if (id != null && id.length() > 0) {
            DBHelper.Server old = new DBHelper.Server(id, url, displayname, username, password, realm);
            mNavigationFragment.onUpdateServer(old,server);
        } else {
            mNavigationFragment.onAddServer(server);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the done button registers this listener in onCreateView.
        switch (v.getId()){
            case R.id.fabDoneEdit:
                onFabDoneEditClick();
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        // getActivity() is null while detached, and instanceof is false for null, so the title is
        // set only while attached.
        if (getActivity() instanceof Activity) {
            getActivity().setTitle(getString(R.string.app_name) + " - " + getString(R.string.add_server));
        }
        super.onResume();
    }
}
