package com.garrivik.proxmoxclient;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrivik.proxmoxclient.activity.MainActivity;
import com.garrivik.proxmoxclient.billing.Paid;

import org.junit.After;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** Opens a resource's detail from the cluster overview and taps its actions, as a user does. */
public abstract class ProTestBase extends AppTestBase {

    @After
    public void unpaid() {
        Paid.off();
    }

    /** Taps the overview row of the resource with that id (e.g. "qemu/100") and waits for its detail. */
    protected static void open(MainActivity activity, String id) {
        waitForOverview(activity);
        ClusterOverviewTest.tapRow(activity, id);
    }

    /** Taps the detail action with that caption. */
    protected static void act(MainActivity activity, String caption) {
        ViewGroup actions = activity.findViewById(R.id.linActions);
        for (int i = 0; i < actions.getChildCount(); i++) {
            View action = actions.getChildAt(i);
            if (((TextView) action.findViewById(R.id.tvActionName)).getText().toString().equals(caption)) {
                action.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no action " + caption);
    }

    /** Waits for a new alert dialog with that message (a shown one is taken for the old one). */
    protected static AlertDialog dialogSaying(String message) {
        waitFor("dialog \"" + message + "\"", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The texts of the snackbars in the activity's view tree. */
    protected static List<String> snackbars(MainActivity activity) {
        List<String> texts = new ArrayList<>();
        ArrayDeque<View> views = new ArrayDeque<>(Collections.singleton(activity.getWindow().getDecorView()));
        while (!views.isEmpty()) {
            View v = views.pop();
            if (v.getId() == com.google.android.material.R.id.snackbar_text) {
                texts.add(((TextView) v).getText().toString());
            }
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                views.push(((ViewGroup) v).getChildAt(i));
            }
        }
        return texts;
    }
}
