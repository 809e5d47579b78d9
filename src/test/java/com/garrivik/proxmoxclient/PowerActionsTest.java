package com.garrivik.proxmoxclient;

import android.app.AlertDialog;

import com.garrivik.proxmoxclient.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.function.Supplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Power actions of VMs, containers and nodes: confirmation, command on the server, snackbar. */
public class PowerActionsTest extends ProTestBase {

    private MainActivity activity;

    /** Taps the action with that caption, answers yes and waits for the snackbar; returns the state after. */
    private String act(String caption, String question, Supplier<String> state) {
        act(activity, caption);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(question + "?", shadowOf(dialog).getMessage().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        waitFor("snackbar " + question, () -> snackbars(activity).contains(question));
        return state.get();
    }

    @Test
    public void powerActionsReachTheServer() throws Exception {
        activity = loggedIn();
        open(activity, "qemu/101");
        Supplier<String> vm = () -> pve.guestStatus(101);
        assertEquals("running", act("Start", "Start db01", vm));
        assertEquals("running", act("Restart", "Reboot db01", vm));
        assertEquals("running", act("Reset", "Reset db01", vm));
        assertEquals("stopped", act("Stop", "Stop db01", vm));
        assertEquals("stopped", act("Shut down", "Shut down db01", vm));

        activity.getOnBackPressedDispatcher().onBackPressed();
        open(activity, "lxc/102");
        Supplier<String> ct = () -> pve.guestStatus(102);
        assertEquals("stopped", act("Shut down", "Shut down ct-dns", ct));
        assertEquals("running", act("Start", "Start ct-dns", ct));
        assertEquals("stopped", act("Stop", "Stop ct-dns", ct));

        activity.getOnBackPressedDispatcher().onBackPressed();
        open(activity, "node/pve2");
        Supplier<String> node = () -> pve.nodeStatus("pve2") + " " + pve.guestStatus(200) + " " + pve.guestStatus(201);
        assertEquals("online running stopped", act("Restart", "Reboot pve2", node));
        assertEquals("offline stopped stopped", act("Shut down", "Shut down pve2", node));
    }

    /** Answers yes to the question shown, running the main looper only until the dialog is gone (OnYes ran, its answer is not in yet). */
    private static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        while (dialog.isShowing()) {
            shadowOf(getMainLooper()).runOneTask();
        }
    }

    /** An answer that comes after the user left shows nothing; one that comes after another tap names the confirmed action. */
    @Test
    public void lateAnswers() throws Exception {
        activity = loggedIn();
        open(activity, "qemu/101");
        act(activity, "Start");
        confirm();
        activity.getSupportFragmentManager().popBackStackImmediate();
        long end = System.currentTimeMillis() + 15_000;
        while (!"running".equals(pve.guestStatus(101))) {
            assertTrue("started on the server", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // Its answer comes in now, after the user left.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.emptyList(), snackbars(activity));

        open(activity, "qemu/101");
        act(activity, "Stop");
        confirm();
        // Tapped before the answer comes; its question stays open.
        act(activity, "Start");
        waitFor("snackbar", () -> !snackbars(activity).isEmpty());
        assertEquals(Collections.singletonList("Stop db01"), snackbars(activity));
    }
}
