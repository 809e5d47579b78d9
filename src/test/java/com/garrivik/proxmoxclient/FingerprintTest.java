/*
 * Checks the fingerprint lock in MainActivity. With the preference on, the sensor present and a
 * fingerprint enrolled, the server list (lvServers) stays absent until authentication succeeds.
 * Pressing the negative button finishes the activity. When no fingerprint is enrolled, the list
 * shows at once.
 */
package com.garrivik.proxmoxclient;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.PreferenceManager;

import com.garrivik.proxmoxclient.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Fingerprint lock. */
public class FingerprintTest extends AppTestBase {

    @Test
    public void listOnlyAfterFingerprintAndCancelFinishesUnlessNoneEnrolled() {
        // All three conditions set here (preference, system feature, enrolled sensor) hold
        // together, so start() shows the lock dialog.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("fingerprint", true).commit();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager sensor = Shadow.extract(context.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(true);

        MainActivity activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertNull(activity.findViewById(R.id.lvServers));
        // Success reaches the app through a callback, so the looper must run before the dialog is
        // closed and the list is built.
        sensor.authenticationSucceeds();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertNotNull(activity.findViewById(R.id.lvServers));

        MainActivity second = start();
        // The negative button of the lock dialog on the second activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(second.isFinishing());
        assertNull(second.findViewById(R.id.lvServers));

        // Only enrollment changes here; the preference and hardware remain on.
        sensor.setHasEnrolledFingerprints(false);
        assertNotNull("no fingerprint to ask for", start().findViewById(R.id.lvServers));
    }
}
