/*
 * Checks the certificate trust flow against the loopback server. Tapping a server row with no
 * stored certificate shows the untrusted-certificate dialog. Deny stores nothing, while Accept
 * stores the server's certificate and reaches the cluster overview. A later start with that
 * certificate stored logs in without another dialog. The helpers pick the trust dialogs out of all
 * shown dialogs by title, count them to spot a new one, and read the stored certificates back from
 * the database.
 */
package com.garrivik.proxmoxclient;

import android.app.AlertDialog;

import com.garrivik.proxmoxclient.activity.MainActivity;
import com.garrivik.proxmoxclient.fragments.navigation.ClusterNavigationFragment;
import com.garrivik.proxmoxclient.helpers.DBHelper;
import com.garrivik.proxmoxclient.pve.TrustedCertificate;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The first connection asks to trust the certificate; Accept stores it and logs in. */
public class CertificateTrustTest extends AppTestBase {

    /**
     * Matching the title against the string resource ignores every other dialog. getShownDialogs
     * keeps all dialogs shown during the test, so this count only grows.
     */
    private List<AlertDialog> certificateDialogs() {
        String title = context.getString(R.string.untrusted_certificate);
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
                .map(d -> (AlertDialog) d).collect(Collectors.toList());
    }

    /**
     * Counts before tapping, so the dialog at index before is the new one. For example, after Deny
     * one dialog exists, so the second call returns index 1.
     */
    private AlertDialog certificateDialog(MainActivity activity) {
        int before = certificateDialogs().size();
        tapServer(activity);
        waitFor("certificate dialog", () -> certificateDialogs().size() > before);
        return certificateDialogs().get(before);
    }

    private TrustedCertificate[] stored() {
        DBHelper dbHelper = new DBHelper(context);
        TrustedCertificate[] certs = dbHelper.getTrustedCerts();
        dbHelper.close();
        return certs;
    }

    @Test
    public void denyStoresNothingAcceptStoresChainAndLogsIn() throws Exception {
        serverRow("root", "rootpass", "pam");
        MainActivity activity = start();
        // serverRow stored no certificate, so the tap must raise the dialog; Deny must leave the
        // table empty.
        certificateDialog(activity).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, stored().length);

        certificateDialog(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("cluster overview", () -> shown(activity) instanceof ClusterNavigationFragment);
        assertEquals(1, stored().length);
        assertArrayEquals(pve.certificate().getEncoded(), stored()[0].CertBytes);

        // A fresh activity logs in with the certificate now stored. The dialog count staying at 2
        // shows no third prompt appeared, and the stored count staying at 1 shows nothing was
        // duplicated.
        MainActivity again = start();
        tapServer(again);
        waitFor("cluster overview", () -> shown(again) instanceof ClusterNavigationFragment);
        assertEquals(1, stored().length);
        assertEquals(2, certificateDialogs().size());
    }
}
