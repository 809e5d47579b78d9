/*
 * Checks what tapping a server row in MainActivity leads to for various stored credentials: an OTP
 * dialog, a password dialog, a refusal alert, or a request to an OTP app for its result. Each test
 * first stores a row with serverRow and calls trustServerCertificate, then starts the activity. It
 * then answers or inspects the dialogs that follow. A test passes when waitForOverview sees the
 * cluster overview, or when refused shows that no login took place.
 */
package com.garrivik.proxmoxclient;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.garrivik.proxmoxclient.activity.MainActivity;
import com.garrivik.proxmoxclient.fragments.navigation.MainNavigationFragment;
import com.garrivik.proxmoxclient.helpers.DBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tapping a server row asks what is missing (password, OTP), checks the realm and logs in. */
public class ConnectTest extends AppTestBase {

    /**
     * Waits until the latest alert dialog's title is the text of that string resource, so an older
     * dialog with another title does not count.
     */
    private AlertDialog dialog(int title) {
        String text = context.getString(title);
        waitFor(text, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Does not idle the looper, so callers follow it with a wait such as waitForOverview.
     */
    private void ok(AlertDialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The alert's message, once the work started by the tap has settled with no login. */
    private String refused(MainActivity activity, int title) throws Exception {
        tapServer(activity);
        AlertDialog alert = dialog(title);
        // About 500 ms (25 × 20 ms) of real time, draining the main looper each step, so that
        // background work from the tap can post whatever it would show.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Still the same alert and still the navigation fragment below, so no second dialog and no
        // overview came after the refusal.
        assertEquals(alert, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shown(activity) instanceof MainNavigationFragment);
        return String.valueOf(shadowOf(alert).getMessage());
    }

    @Test
    public void twoFactorRealmAsksOtpThenShowsOverview() throws Exception {
        // Realm "otprealm" makes the tap ask for an OTP, while the password is already stored.
        serverRow("alice", "alicepass", "otprealm");
        trustServerCertificate();
        MainActivity activity = start();
        tapServer(activity);
        // The code is made for the user@realm form of the login, "alice@otprealm".
        ok(dialog(R.string.otp_required), R.id.etOtp, pve.otp("alice@otprealm"));
        waitForOverview(activity);
    }

    @Test
    public void missingPasswordIsAskedThenLogsIn() throws Exception {
        // The empty password makes the tap open the credentials dialog, with the username already
        // filled in from the row.
        serverRow("root", "", "pam");
        trustServerCertificate();
        MainActivity activity = start();
        tapServer(activity);
        AlertDialog credentials = dialog(R.string.password_required);
        assertEquals("root", ((EditText) credentials.findViewById(R.id.etUsername)).getText().toString());
        ok(credentials, R.id.etPassword, "rootpass");
        waitForOverview(activity);
    }

    @Test
    public void unknownRealmAndWrongPasswordAreRefused() throws Exception {
        serverRow("root", "rootpass", "nosuch");
        trustServerCertificate();
        assertEquals(context.getString(R.string.realm_invalid), refused(start(), R.string.error));

        DBHelper dbHelper = new DBHelper(context);
        // Overwrites the first stored row with the same URL but realm "pam" and password "wrong",
        // so the next start() logs in with these values.
        dbHelper.updateServer(dbHelper.getServers()[0], new DBHelper.Server("", pve.url(), "stand-in", "root", "wrong", "pam"));
        dbHelper.close();
        assertEquals(context.getString(R.string.login_failed), refused(start(), R.string.attention));
    }

    @Test
    public void simpleOtpAppGivesTheOtp() throws Exception {
        // Installs a package with that name and turns on the preference, so the tap asks that app
        // for the OTP instead of showing the dialog.
        PackageInfo simpleOtp = new PackageInfo();
        simpleOtp.packageName = "it.ksol.simpleotp";
        shadowOf(context.getPackageManager()).installPackage(simpleOtp);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("simpleotp_integration", true).commit();
        serverRow("alice", "alicepass", "otprealm");
        trustServerCertificate();
        // Built through a controller rather than start(), because the result below is delivered
        // between pause() and resume().
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        tapServer(activity);
        waitFor("SimpleOTP", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("it.ksol.simpleotp.IntegrationActivity", started.intent.getComponent().getClassName());

        controller.pause();
        // Request code 1, with the code in the "otpCode" extra.
        shadowOf(activity).receiveResult(started.intent, 1, new Intent().putExtra("otpCode", pve.otp("alice@otprealm")));
        controller.resume();
        waitForOverview(activity);
    }
}
