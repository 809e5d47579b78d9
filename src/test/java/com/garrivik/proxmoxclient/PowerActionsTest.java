package com.garrivik.proxmoxclient;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrivik.proxmoxclient.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J9: power actions of VMs, containers and nodes: confirmation, command on the server, snackbar. */
public class PowerActionsTest extends AppTestBase {

    private MainActivity activity;

    private static boolean hasText(View v, int id, String text) {
        if (v.getId() == id && ((TextView) v).getText().toString().equals(text)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), id, text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps the action with that caption, answers yes and waits for the snackbar; returns the state after. */
    private String act(String caption, String question, Supplier<String> state) {
        LinearLayout actions = activity.findViewById(R.id.linActions);
        for (int i = 0; i < actions.getChildCount(); i++) {
            if (hasText(actions.getChildAt(i), R.id.tvActionName, caption)) {
                actions.getChildAt(i).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(question + "?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("snackbar " + question, () -> hasText(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text, question));
        return state.get();
    }

    @Test
    public void powerActionsReachTheServer() throws Exception {
        activity = loggedIn();
        ClusterOverviewTest.tapRow(activity, "qemu/101");
        Supplier<String> vm = () -> pve.guestStatus(101);
        assertEquals("running", act("Start", "Start db01", vm));
        assertEquals("running", act("Restart", "Reboot db01", vm));
        assertEquals("running", act("Reset", "Reset db01", vm));
        assertEquals("stopped", act("Stop", "Stop db01", vm));
        assertEquals("stopped", act("Shut down", "Shut down db01", vm));

        activity.getOnBackPressedDispatcher().onBackPressed();
        waitFor("list", () -> ClusterOverviewTest.rows(activity).size() > 0);
        ClusterOverviewTest.tapRow(activity, "lxc/102");
        Supplier<String> ct = () -> pve.guestStatus(102);
        assertEquals("stopped", act("Shut down", "Shut down ct-dns", ct));
        assertEquals("running", act("Start", "Start ct-dns", ct));
        assertEquals("stopped", act("Stop", "Stop ct-dns", ct));

        activity.getOnBackPressedDispatcher().onBackPressed();
        waitFor("list", () -> ClusterOverviewTest.rows(activity).size() > 0);
        ClusterOverviewTest.tapRow(activity, "node/pve2");
        Supplier<String> node = () -> pve.nodeStatus("pve2") + " " + pve.guestStatus(200) + " " + pve.guestStatus(201);
        assertEquals("online running stopped", act("Restart", "Reboot pve2", node));
        assertEquals("offline stopped stopped", act("Shut down", "Shut down pve2", node));
    }
}
