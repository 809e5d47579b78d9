/*
 * Starts the app: it applies the telemetry and crash-report opt-ins from the default shared
 * preferences, sets the main layout, then either shows a fingerprint dialog or goes straight to
 * run(). run() places the navigation fragment, resets the stored "pro" setting to "false" and
 * starts two billing checks. Their PROResponse callback writes "true" back when a purchase is
 * found. The static active flag records whether the activity is between onStart and onStop, so
 * other classes can tell whether it is showing.
 */
package com.garrivik.proxmoxclient.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.garrivik.proxmoxclient.R;
import com.garrivik.proxmoxclient.billing.BillingConnector;
import com.garrivik.proxmoxclient.fragments.navigation.MainNavigationFragment;
import com.garrivik.proxmoxclient.helpers.DBHelper;
import com.garrivik.proxmoxclient.helpers.DeviceIdHelper;
import com.garrivik.proxmoxclient.helpers.MigrationWizard;

import io.fabric.sdk.android.Fabric;

import me.aflak.libraries.callback.FingerprintDialogCallback;
import me.aflak.libraries.dialog.FingerprintDialog;

/**
 * Entry activity. When the "fingerprint" preference is on and the device can read fingerprints,
 * the main UI is built only after fingerprint authentication succeeds. Cancelling the dialog
 * closes the app.
 */
public class MainActivity extends AppCompatActivity implements BillingConnector.OnCheckSubscriptionResponse, FingerprintDialogCallback {

    /**
     * Read by ResourcesListAdapter to decide whether an error dialog may be shown; being static,
     * it is shared by every instance.
     */
    public static boolean active;

    public MainActivity(){}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Both opt-ins default to false, so analytics and crash upload stay disabled until the
        // user turns on the matching preference.
        firebaseAnalytics.setAnalyticsCollectionEnabled(preferences.getBoolean("upload_telemetry", false));
        final CrashlyticsCore core = new CrashlyticsCore.Builder().disabled(!preferences.getBoolean("upload_debug_log", false)).build();
        Crashlytics.setUserIdentifier(DeviceIdHelper.getID(this));
        Fabric.with(this, new Crashlytics.Builder().core(core).build());
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(this);

        setContentView(R.layout.activity_main);

        // With fingerprint enabled, run() is reached through onAuthenticationSucceeded, or at once
        // on a device that has no sensor or no enrolled fingerprint.
        if (preferences.getBoolean("fingerprint", false)){
                if(fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()){
                FingerprintDialog.initialize(this)
                        .title(R.string.authentication)
                        .message(R.string.fingerprint_auth)
                        .callback(this)
                        .show();
            } else {
                run();
            }
        }else{
            run();
        }
    }

    @Override
    public void onAuthenticationSucceeded() {
        run();
    }

    @Override
    public void onAuthenticationCancel() {
        // Cancelling authentication leaves no way into the main UI, so the activity closes.
        finish();
    }

    void run(){
        MigrationWizard.migrateContainer(this);
        // The fragment goes into navigationContainer when the current layout defines one,
        // otherwise into contentContainer; either way the transaction is added to the back stack.
        if(findViewById(R.id.navigationContainer) == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.contentContainer, MainNavigationFragment.newInstance()).addToBackStack(null).commit();
        }else{
            getSupportFragmentManager().beginTransaction().replace(R.id.navigationContainer, MainNavigationFragment.newInstance()).addToBackStack(null).commit();
        }
        DBHelper dbHelper = new DBHelper(this);
        // Cleared on each run so the flag does not persist from an earlier start; only
        // PROResponse(true) sets it again.
        dbHelper.setSetting("pro","false");
        dbHelper.close();
        BillingConnector billingConnector = new BillingConnector();
        // Two independent checks, each of which may call PROResponse; a false answer writes
        // nothing, so a single true from either check is enough.
        billingConnector.CheckSubscriptions(this, this);
        billingConnector.CheckLifetime(this, this);
    }
    @Override
    public void onBackPressed(){
        super.onBackPressed();

    }

    @Override
    public void PROResponse(boolean pro) {
        if (pro){
            DBHelper dbHelper = new DBHelper(this);
            dbHelper.setSetting("pro", "true");
            dbHelper.close();
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        active = true;
    }
    @Override
    public void onStop(){
        super.onStop();
        active = false;
    }
}
