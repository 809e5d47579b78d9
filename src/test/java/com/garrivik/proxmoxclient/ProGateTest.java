/*
 * Runs as an unpaid user, with Paid.off() applied after each test by ProTestBase. It taps the VM
 * detail's Console, Edit and Snapshots actions and the storage detail's Browse action. Each tap
 * must show the license question. Answering no keeps the detail fragment on screen, and answering
 * yes opens SettingsFragment.
 */
package com.garrivik.proxmoxclient;

import android.app.AlertDialog;

import com.garrivik.proxmoxclient.activity.MainActivity;
import com.garrivik.proxmoxclient.fragments.ClusterDetailStorageFragment;
import com.garrivik.proxmoxclient.fragments.ClusterDetailVMNodeFragment;
import com.garrivik.proxmoxclient.fragments.SettingsFragment;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** Unpaid, the PRO actions ask for a license; yes opens the settings, no does nothing. */
public class ProGateTest extends ProTestBase {
    /**
     * Compared in full against the dialog message by dialogSaying.
     */
    static final String ASK = "You do not have a PRO license. Do you want to purchase one?";

    @Test
    public void proActionsAskForALicenseWhenUnpaid() throws Exception {
        MainActivity activity = loggedIn();
        open(activity, "qemu/100");
        // Answering no to each of these leaves the detail fragment on screen.
        for (int caption : new int[]{R.string.console, R.string.edit, R.string.snapshots}) {
            act(activity, context.getString(caption));
            press(dialogSaying(ASK), AlertDialog.BUTTON_NEGATIVE);
            assertTrue(shown(activity) instanceof ClusterDetailVMNodeFragment);
        }
        act(activity, context.getString(R.string.console));
        // Yes on the same question opens the settings instead.
        press(dialogSaying(ASK), AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown(activity) instanceof SettingsFragment);

        // Two pops take the back stack past the settings and the VM detail, so that open() can tap
        // a row in the overview again.
        activity.getSupportFragmentManager().popBackStackImmediate();
        activity.getSupportFragmentManager().popBackStackImmediate();
        open(activity, "storage/pve1/local");
        // Browse on storage is gated in the same way, with both answers checked.
        act(activity, context.getString(R.string.browse));
        press(dialogSaying(ASK), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shown(activity) instanceof ClusterDetailStorageFragment);
        act(activity, context.getString(R.string.browse));
        press(dialogSaying(ASK), AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown(activity) instanceof SettingsFragment);
    }
}
