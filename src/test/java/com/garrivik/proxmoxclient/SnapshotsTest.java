/*
 * Runs the PRO snapshot screen of VM 100 against the test server pve. It covers the list with
 * dates, create, delete and rollback, a refused create, answers that arrive after leaving, and
 * rebuilding after process death. Each test starts with snapshots(), which turns PRO on, logs in,
 * opens the VM and waits for its two rows. names() reads adapter order and row(name) maps it to
 * the laid-out child. A change is judged both by the snackbar and reload on screen and by the
 * state pve reports.
 */
package com.garrivik.proxmoxclient;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garrivik.proxmoxclient.activity.MainActivity;
import com.garrivik.proxmoxclient.billing.Paid;
import com.garrivik.proxmoxclient.fragments.SnapshotsFragment;
import com.garrivik.proxmoxclient.pve.resources.Snapshot;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A VM's snapshots (PRO): listed with dates, created, deleted and rolled back on the server. */
public class SnapshotsTest extends ProTestBase {
    /**
     * Set by snapshots() and replaced by restored(); every helper reads the list through it.
     */
    private MainActivity activity;

    private ListView list() {
        return activity.findViewById(R.id.lvSnapshots);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            names.add(((Snapshot) list().getAdapter().getItem(i)).name);
        }
        return names;
    }

    private View row(String name) {
        // Maps a name to its child view by adapter position, which holds only while all rows are
        // laid out.
        return list().getChildAt(names().indexOf(name));
    }

    private String date(String name) {
        return ((TextView) row(name).findViewById(R.id.tvDate)).getText().toString();
    }

    /** Waits for the change's snackbar, then for the list that the fragment reloads a second later. */
    private void changed(String snackbar, String... rows) {
        // A reload puts new objects in the adapter, so a different object at position 0 marks it
        // even when the names are unchanged.
        Object before = list().getAdapter().getItem(0);
        waitFor(snackbar, () -> snackbars(activity).contains(snackbar));
        // Moves the main looper past the one-second delay before the reload.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        waitFor("reload", () -> list().getAdapter().getItem(0) != before);
        assertEquals(Arrays.asList(rows), names());
    }

    /** Logs in with PRO and opens the snapshots of VM 100 (web01). */
    private void snapshots() throws Exception {
        Paid.on();
        activity = loggedIn();
        open(activity, "qemu/100");
        act(activity, "Snapshots");
        rows(2);
    }

    private void rows(int count) {
        // Waits for both the SnapshotsFragment on top and the given row count, since the list
        // fills in after the fragment is shown.
        waitFor("snapshot rows", () -> shown(activity) instanceof SnapshotsFragment && list().getAdapter().getCount() == count);
    }

    /** Confirms the dialog and leaves the screen before the main thread can take the server's answer; waits for the change and its answer. */
    private void confirmAndLeave(AlertDialog dialog, BooleanSupplier changedOnServer) {
        ShadowLooper.idleMainLooper();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Sends the request but leaves its answer unrun on the main thread, then pops the screen
        // before the answer can land.
        shadowOf(Looper.getMainLooper()).runOneTask(); // the button's message: the call starts
        activity.getSupportFragmentManager().popBackStackImmediate();
        waitFor("the change on the server", changedOnServer);
        // One more second of wall time lets the answer arrive while the screen is gone. The test
        // then checks that no snackbar appeared.
        long answered = System.currentTimeMillis() + 1000;
        waitFor("the answer", () -> System.currentTimeMillis() > answered);
    }

    /** Opens the create dialog (FAB) with that name typed in. */
    private AlertDialog createDialog(String name) {
        activity.findViewById(R.id.fabAddSnapshot).performClick();
        // The dialog is taken as the latest one shown, so this must follow the FAB click directly.
        AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) create.findViewById(R.id.etName)).setText(name);
        return create;
    }

    private void menu(String name, int item) {
        row(name).performLongClick();
        // A long click opens the row's popup, and its listener is then called directly with the
        // chosen item.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem menuItem = menu.getMenu().findItem(item);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menuItem);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void snapshotsAreListedCreatedDeletedAndRolledBack() throws Exception {
        snapshots();
        assertEquals(Arrays.asList("initial", "current"), names());
        ShadowLooper.idleMainLooper();
        DateFormat day = android.text.format.DateFormat.getDateFormat(context);
        // initial is dated seven days back and current today. Only the date in the device's
        // format, followed by a space, is compared.
        assertTrue(date("initial"), date("initial").startsWith(day.format(new Date(System.currentTimeMillis() - 7 * 86400_000L)) + " "));
        assertTrue(date("current"), date("current").startsWith(day.format(new Date()) + " "));

        AlertDialog create = createDialog("before update");
        ((EditText) create.findViewById(R.id.etDescription)).setText("pre-upgrade state");
        ((CheckBox) create.findViewById(R.id.cbIncludeRam)).setChecked(true);
        press(create, AlertDialog.BUTTON_POSITIVE);
        // The typed name "before update" comes back as "before-update", which both the snackbar
        // and the list use.
        changed("Created snapshot before-update of web01", "initial", "before-update", "current");
        Snapshot made = (Snapshot) list().getAdapter().getItem(1);
        assertEquals("pre-upgrade state", made.description);
        assertTrue(made.isRamIncluded());
        // pve lists only real snapshots, so current, which stays last on screen, is not in its
        // list.
        assertEquals(Arrays.asList("initial", "before-update"), pve.snapshotNames(100));

        menu("before-update", R.id.miDeleteSnapshot);
        press(dialogSaying("Delete snapshot before-update of web01?"), AlertDialog.BUTTON_POSITIVE);
        changed("Deleted snapshot before-update of web01", "initial", "current");
        assertEquals(Arrays.asList("initial"), pve.snapshotNames(100));

        menu("initial", R.id.miRestoreSnapshot);
        press(dialogSaying("Roll web01 back to snapshot initial?"), AlertDialog.BUTTON_POSITIVE);
        changed("Rolled web01 back to snapshot initial", "initial", "current");
        assertEquals("stopped", pve.guestStatus(100)); // the snapshot holds no RAM
    }

    /** A change the server refuses (a name already used) gives an alert, not the success snackbar. */
    @Test
    public void refusedSnapshotGivesAnAlert() throws Exception {
        snapshots();
        // initial already exists, so the server refuses the create. An alert titled with the
        // attention text shows the generic exception text, and the list is unchanged.
        AlertDialog create = createDialog("initial");
        press(create, AlertDialog.BUTTON_POSITIVE);
        AlertDialog alert = dialogSaying(context.getString(R.string.exception));
        assertEquals(context.getString(R.string.attention), String.valueOf(shadowOf(alert).getTitle()));
        assertFalse(snackbars(activity).contains("Created snapshot initial of web01"));
        assertEquals(Arrays.asList("initial"), pve.snapshotNames(100));
    }

    /** A create, roll back or delete whose answer comes after the user left the screen is dropped quietly. */
    @Test
    public void answersAfterLeavingAreDropped() throws Exception {
        snapshots();
        AlertDialog create = createDialog("quick");
        // Each step reopens the screen through the VM's Snapshots action and waits for three rows:
        // initial, quick and current.
        confirmAndLeave(create, () -> pve.snapshotNames(100).contains("quick"));
        act(activity, "Snapshots");
        rows(3);
        menu("quick", R.id.miRestoreSnapshot);
        confirmAndLeave(dialogSaying("Roll web01 back to snapshot quick?"), () -> "stopped".equals(pve.guestStatus(100)));
        act(activity, "Snapshots");
        rows(3);
        menu("quick", R.id.miDeleteSnapshot);
        confirmAndLeave(dialogSaying("Delete snapshot quick of web01?"), () -> !pve.snapshotNames(100).contains("quick"));
        // The server made all three changes, yet none of the late answers posted a snackbar.
        assertTrue(snackbars(activity).isEmpty());
    }

    /** After the process was killed, the restored screen lists the same VM's snapshots. */
    @Test
    public void snapshotsComeBackAfterTheAppIsRestored() throws Exception {
        snapshots();
        // restored() rebuilds the activity from saved state, and the snapshots fragment must load
        // VM 100's list again by itself.
        activity = restored();
        activity.getSupportFragmentManager().popBackStackImmediate(); // the server list MainActivity put on top
        ShadowLooper.idleMainLooper();
        rows(2);
        assertEquals(Arrays.asList("initial", "current"), names());
    }
}
