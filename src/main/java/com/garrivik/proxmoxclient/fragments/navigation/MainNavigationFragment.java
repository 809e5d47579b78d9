/*
 * Shows the saved servers and drives the login for the one the user picks. onConnectServer asks
 * for any missing credentials. checkTwoFa then reads the server's realms to decide whether a
 * one-time code is needed, and onLogin signs in and shows the cluster navigation on success. A
 * certificate error from either request opens a trust dialog, and accepting it stores the
 * certificates and retries the login. selectedServer carries the server across these asynchronous
 * callbacks, while otpCode and doLogin carry a code returned by an external app into the next
 * onResume.
 */
package com.garrivik.proxmoxclient.fragments.navigation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.garrivik.proxmoxclient.R;
import com.garrivik.proxmoxclient.adapter.ServerListAdapter;
import com.garrivik.proxmoxclient.fragments.AddServerFragment;
import com.garrivik.proxmoxclient.fragments.SettingsFragment;
import com.garrivik.proxmoxclient.helpers.DBHelper;
import com.garrivik.proxmoxclient.helpers.DateHelper;
import com.garrivik.proxmoxclient.helpers.DebugUtils;
import com.garrivik.proxmoxclient.helpers.DialogCreator;
import com.garrivik.proxmoxclient.helpers.InstallDateHelper;
import com.garrivik.proxmoxclient.helpers.PackagingTools;
import com.garrivik.proxmoxclient.pve.ApiClient;
import com.garrivik.proxmoxclient.pve.LoginResult;
import com.garrivik.proxmoxclient.pve.TrustedCertificate;
import com.garrivik.proxmoxclient.pve.UntrustedCertificateException;
import com.garrivik.proxmoxclient.pve.resources.PveDomain;
import com.garrivik.proxmoxclient.pve.resources.Result;

import java.security.cert.X509Certificate;
import java.util.Date;

public class MainNavigationFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, ServerListAdapter.OnServerAction, DialogCreator.OnUsernamePasswordDialogResult, DialogCreator.OnCertificateDialogResult, DialogCreator.OnOtpDialogResult, DialogCreator.OnRateDialogResult {
    /**
     * Filled from the database when the view is created and reloaded after every add, update,
     * delete and pull-to-refresh.
     */
    ServerListAdapter serverListAdapter;
    /**
     * Loading dialog shared by checkTwoFa and onLogin; a new one is created only when none is
     * showing, so a call made while one is visible reuses it instead of stacking a second dialog.
     */
    ProgressDialog pd;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The server being connected, set by onConnectServer and checkTwoFa; OnOtp,
     * OnAcceptCertificate, OnUsernamePassword and the onResume retry read it because their
     * callbacks receive no server.
     */
    DBHelper.Server selectedServer;
    FrameLayout contentContainer;
    /**
     * Holds a code delivered by onActivityResult until onResume starts the login with it; doLogin
     * marks that such a login is pending.
     */
    String otpCode = null;
    boolean doLogin = false;

    public MainNavigationFragment() {
        // Required empty public constructor
    }

    public static MainNavigationFragment newInstance() {
        MainNavigationFragment fragment = new MainNavigationFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so selectedServer and a pending
        // code survive while asynchronous callbacks are still outstanding.
        this.setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_navigation, container, false);
        this.contentContainer = view.findViewById(R.id.contentContainer);
        FloatingActionButton btnAdd = view.findViewById(R.id.addServerButton);
        btnAdd.setOnClickListener(this);
        FloatingActionButton btnSettings = view.findViewById(R.id.fabSettings);
        btnSettings.setOnClickListener((v) -> {
            getFragmentManager().beginTransaction().replace(R.id.contentContainer, new SettingsFragment()).addToBackStack(null).commit();
        });
        ListView listViewServers = view.findViewById(R.id.lvServers);
        serverListAdapter = new ServerListAdapter(this.getContext());
        listViewServers.setAdapter(serverListAdapter);
        serverListAdapter.loadServers();
        serverListAdapter.setOnServerActionListener(this);
        swipeRefreshLayout = view.findViewById(R.id.swRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        return view;
    }

    @Override
    public void OnRateDialogResult(float rating) {
        DBHelper dbHelper = new DBHelper(getContext());
        dbHelper.setSetting("asked_rate", "TRUE");
        dbHelper.close();
        if (rating >= 4) {
            DialogCreator.createQuestionDialog(getContext(), getString(R.string.question_rate), new DialogCreator.OnQuestionResult() {
                @Override
                public void OnYes() {
                    String packageName = getContext().getPackageName();
                    try {
                        // The market scheme needs an installed store app; when no activity handles
                        // it, ActivityNotFoundException falls back to the web address of the same
                        // listing.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                    }
                }

                @Override
                public void OnNo() {

                }
            });
        } else {
            DialogCreator.createAlertDialog(getContext(), getString(R.string.thank_rate_title), getString(R.string.thank_rate), () -> {});
        }
    }

    void onAddServerButtonClick(){
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.contentContainer, AddServerFragment.newInstance(this)).addToBackStack(null).commit();
    }

    void removeFragment(){
        getFragmentManager().popBackStackImmediate();
    }

    /**
     * Layouts that contain a navigationContainer get the new navigation fragment there; otherwise
     * it replaces the main contentContainer. Both cases add to the back stack, so Back returns to
     * the server list.
     */
    void replaceNavigationFragment(Fragment fragment){
        if(getActivity().findViewById(R.id.navigationContainer) == null){
            getFragmentManager().beginTransaction().replace(R.id.contentContainer, fragment).addToBackStack(null).commit();
        }else{
            getFragmentManager().beginTransaction().replace(R.id.navigationContainer, fragment).addToBackStack(null).commit();
        }
    }

    /**
     * If addServer throws, the form stays open because removeFragment is skipped, and the error is
     * only logged.
     */
    public void onAddServer(DBHelper.Server server){
        try{
            DBHelper dbHelper = new DBHelper(getContext());
            dbHelper.addServer(server);
            dbHelper.close();
            removeFragment();
            serverListAdapter.loadServers();
        }catch(Exception ex){
            DebugUtils.e("APROX", "Error while adding server.", ex);
        }
    }

    /**
     * Same sequence as onAddServer; the old record is passed alongside the new one so DBHelper can
     * find the entry it replaces.
     */
    public void onUpdateServer(DBHelper.Server oldServer, DBHelper.Server newServer){
        try{
            DBHelper dbHelper = new DBHelper(getContext());
            dbHelper.updateServer(oldServer, newServer);
            dbHelper.close();
            removeFragment();
            serverListAdapter.loadServers();
        }catch (Exception ex){
            DebugUtils.e("APROX", "Error while updating server.", ex);
        }
    }

    /**
     * SUCCESS opens the cluster view and FAIL shows the server's message. Any other result code is
     * treated as a request for a one-time code, and onLogin runs again with the code entered, so
     * this repeats until the server gives another answer.
     */
    void onLogin(DBHelper.Server server, String otpToken){
        if (pd == null || !pd.isShowing()) {
            pd = DialogCreator.createLoadingDialog(getContext());
        }
        ApiClient.getInstance(getActivity()).Login(server, otpToken).then((loginResult) -> {
            //loading Screen!
            pd.dismiss();
            if (loginResult.getResultCode() == LoginResult.SUCCESS) {
                replaceNavigationFragment(ClusterNavigationFragment.newInstance());
            } else {
                if (loginResult.getResultCode() == LoginResult.FAIL) {
                    DialogCreator.createAlertDialog(getContext(), "Attention", "Login failed:\n" + loginResult.getMessage(), () -> {});
                } else {
                    DialogCreator.createOtpDialog(getContext(), (String OTP) -> {
                        onLogin(server, OTP);
                    });
                }
            }
        }).onError((exception) -> {
            pd.dismiss();
            // The test compares classes exactly, so only an UntrustedCertificateException cause
            // (not a subclass) opens the certificate dialog; every other error gets the generic
            // alert.
            if (exception.getCause() != null && exception.getCause().getClass().equals(UntrustedCertificateException.class)) {
                DialogCreator.createCertificateDialog(getContext(), ((UntrustedCertificateException) exception.getCause()).Certificates, this);
            } else {
                DialogCreator.createAlertDialog(getContext(), getContext().getString(R.string.attention), getContext().getString(R.string.login_failed), () -> {});
            }
            DebugUtils.e("Aprox - MainNFragment", "Exception:", exception);
        });
    }

    /**
     * Looks up the server's configured realm in the domain list to learn whether it uses
     * two-factor login before any password is sent. If several domains share the realm name, the
     * last one in the list is used.
     */
    void checkTwoFa(DBHelper.Server server){
        this.selectedServer = server;

        if (pd == null || !pd.isShowing()) {
            pd = DialogCreator.createLoadingDialog(getContext());
        }
        ApiClient.getInstance(getActivity()).getDomains(this.selectedServer).then((objectResult) -> {
            pd.dismiss();
            if (objectResult.getResultCode() == Result.SUCCESS) {
                PveDomain[] domains = objectResult.getObject();
                PveDomain selectedRealm = null;
                for (PveDomain pveDomain : domains) {
                    if (pveDomain.realm.equals(selectedServer.getRealm())) {
                        selectedRealm = pveDomain;
                    }
                }
                // An unmatched realm stops here with an error and no login attempt.
                if (selectedRealm == null) {
                    DialogCreator.createAlertDialog(getActivity(), getString(R.string.error), getString(R.string.realm_invalid), () -> {});
                } else {
                    if (selectedRealm.hasTwoFa()) {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                        // The external app is used only when it is installed and the
                        // simpleotp_integration preference is on. Its result comes back through
                        // onActivityResult with request code 100.
                        if(PackagingTools.appInstalledOrNot("it.ksol.simpleotp", getContext()) && sharedPreferences.getBoolean("simpleotp_integration", false)){
                            pd.hide();
                            Intent sotpIntegration = new Intent("it.ksol.simpleotp.integration");
                            sotpIntegration.setClassName("it.ksol.simpleotp","it.ksol.simpleotp.IntegrationActivity");
                            startActivityForResult(sotpIntegration, 100);
                        }else {
                            // The built-in OTP dialog answers through OnOtp, which logs in with
                            // selectedServer.
                            DialogCreator.createOtpDialog(getActivity(), this);
                        }
                    } else {
                        // No second factor: log in with the stored credentials and no token.
                        onLogin(selectedServer, null);
                    }
                }
            } else {
                DialogCreator.createAlertDialog(getContext(), getString(R.string.attention), getString(R.string.login_failed), () -> {});
            }
        }).onError((exception) -> {
            pd.dismiss();

            if (exception.getCause() != null && exception.getCause().getClass().equals(UntrustedCertificateException.class)) {
                DialogCreator.createCertificateDialog(getContext(), ((UntrustedCertificateException) exception.getCause()).Certificates, this);
            } else {
                // Unlike the alert in onLogin, this one includes the exception message.
                DialogCreator.createAlertDialog(getContext(), getContext().getString(R.string.attention), getContext().getString(R.string.exception) + "\n" + exception.getMessage(), () -> {
                });
            }
            DebugUtils.e("Aprox - MainNFragment", "Exception:", exception);
        });
    }

    @Override
    public void OnOtp(String otpCode) {
        onLogin(selectedServer, otpCode);
    }

    @Override
    public void OnAcceptCertificate(X509Certificate[] untrustedCertificates) {
        DBHelper dbHelper = new DBHelper(getContext());
        for (X509Certificate certificate: untrustedCertificates) {
            try {
                dbHelper.addTrustedCertificate(new TrustedCertificate(certificate.getEncoded()));
            } catch (Exception ex){
                DebugUtils.e("Aprox - MainNFragment", "Exception:", ex);
            }
        }
        dbHelper.close();
        onLogin(selectedServer, null);
    }

    @Override
    public void OnDenyCertificate(X509Certificate[] untrustedCertificates) {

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
    public void onEditServer(DBHelper.Server server) {
        getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.contentContainer, AddServerFragment.newInstance(this, server)).commit();
    }

    @Override
    public void onDeleteServer(DBHelper.Server server) {
        DBHelper dbHelper = new DBHelper(getContext());
        dbHelper.deleteServer(server);
        dbHelper.close();
        serverListAdapter.loadServers();
    }

    @Override
    public void onConnectServer(DBHelper.Server server) {
        this.selectedServer = server;
        if(selectedServer.getPassword().length() == 0 && selectedServer.getUsername().length() == 0){
            DialogCreator.createUsernamePasswordDialog(getContext(), this);
        }else if(selectedServer.getPassword().length() == 0){
            DialogCreator.createUsernamePasswordDialog(getContext(), selectedServer.getUsername(), this);
        }else {
            checkTwoFa(selectedServer);
        }
    }

    @Override
    public void OnUsernamePassword(String username, String password) {
        selectedServer.setUsername(username);
        selectedServer.setPassword(password);
        onLogin(selectedServer, null);
    }

    @Override
    public void onRefresh() {
        serverListAdapter.loadServers();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 500);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.addServerButton){
            onAddServerButtonClick();
        }
    }

    @Override
    public void onResume() {
        if(doLogin){
            doLogin = false;
            onLogin(selectedServer, otpCode);
        }
        if(getActivity() instanceof Activity) {
            getActivity().setTitle(getString(R.string.app_name) + " - " + getString(R.string.servers));
        }
        Date minDate = DateHelper.addMinutesToDate(1440, InstallDateHelper.getFirstInstallDate(getContext()));
        boolean askedRate = false;
        if(new Date().after(minDate)){
            DBHelper dbHelper = new DBHelper(getContext());
            String askedRateString = dbHelper.getSettingsValue("asked_rate");
            dbHelper.close();
            askedRate = askedRateString != null && askedRateString.equals("TRUE");
            if(!askedRate){
                DialogCreator.createRateDialog(getContext(), this);
            }
        }
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 100){
            if(resultCode > 0){
                otpCode = data.getStringExtra("otpCode");
                doLogin = true;
            }
        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
