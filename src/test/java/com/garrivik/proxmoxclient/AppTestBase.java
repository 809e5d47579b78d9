package com.garrivik.proxmoxclient;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import com.garrivik.proxmoxclient.activity.MainActivity;

import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.garrivik.proxmoxclient.fragments.navigation.ClusterNavigationFragment;
import com.garrivik.proxmoxclient.helpers.DBHelper;
import com.garrivik.proxmoxclient.pve.TrustedCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import pvestub.PveStandIn;

import static org.junit.Assert.fail;

/**
 * A device with an ANDROID_ID on which the app was just installed; starts MainActivity as the
 * launcher does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Context context;
    /** The Proxmox VE stand-in, once serverRow started it. */
    protected PveStandIn pve;
    /** The activity that start() built, and rotated() or restored() rebuilt. */
    protected ActivityController<MainActivity> controller;

    @Before
    public void device() {
        context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        installedHoursAgo(0);
    }

    @After
    public void stopServer() {
        if (pve != null) {
            pve.shutdown();
        }
    }

    /** Starts the Proxmox VE stand-in on loopback and stores a server row for it. */
    protected void serverRow(String username, String password, String realm) throws Exception {
        pve = new PveStandIn();
        pve.start(0);
        DBHelper dbHelper = new DBHelper(context);
        dbHelper.addServer(new DBHelper.Server("", pve.url(), "stand-in", username, password, realm));
        dbHelper.close();
    }

    protected void trustServerCertificate() throws Exception {
        DBHelper dbHelper = new DBHelper(context);
        dbHelper.addTrustedCertificate(new TrustedCertificate(pve.certificate().getEncoded()));
        dbHelper.close();
    }

    /** Taps the first server row, as a user does. */
    protected static void tapServer(MainActivity activity) {
        ListView servers = activity.findViewById(R.id.lvServers);
        servers.getAdapter().getView(0, null, servers).performClick();
        ShadowLooper.idleMainLooper();
    }

    protected static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
    }

    /** Logs in as root@pam with the stand-in's certificate trusted and waits for the cluster overview. */
    protected MainActivity loggedIn() throws Exception {
        serverRow("root", "rootpass", "pam");
        trustServerCertificate();
        MainActivity activity = start();
        tapServer(activity);
        waitForOverview(activity);
        return activity;
    }

    /** Waits until the cluster overview is shown with its rows. */
    protected static void waitForOverview(MainActivity activity) {
        waitFor("cluster overview", () -> shown(activity) instanceof ClusterNavigationFragment
                && ((ListView) activity.findViewById(R.id.lvResources)).getAdapter().getCount() > 0);
    }

    protected void installedHoursAgo(int hours) {
        Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .firstInstallTime = System.currentTimeMillis() - hours * 3600_000L;
    }

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Turns the device: the activity is recreated, retained fragments stay, others come back through their empty constructors. */
    protected MainActivity rotated() {
        controller.recreate();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** The activity as the system rebuilds it from its saved state after the process was killed: every fragment comes back through its empty constructor. */
    protected MainActivity restored() {
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop();
        controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Runs the main looper until the condition holds (work on other threads posts back to it). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
