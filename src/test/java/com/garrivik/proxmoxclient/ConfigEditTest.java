/*
 * Drives the PRO config editor of VM 100 end to end. After the experimental-feature warning is
 * accepted, it opens each group's edit dialog from the list, changes fields and saves. It then
 * checks the resulting key in the server's guest config, and adds disk, CD-ROM and network devices
 * through the add button's menu. save is the shared step: it presses the positive button, asserts
 * that no group name appears twice, then waits until the server holds the expected value and the
 * adapter holds a new collection object. Steps depend on their order, because each starts from the
 * config the previous one left.
 */
package com.garrivik.proxmoxclient;

import android.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.garrivik.proxmoxclient.activity.MainActivity;
import com.garrivik.proxmoxclient.adapter.ConfigItemsAdapter;
import com.garrivik.proxmoxclient.billing.Paid;
import com.garrivik.proxmoxclient.fragments.ConfigEditFragment;
import com.garrivik.proxmoxclient.pve.resources.ConfigItemGroupCollection;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** VM config edit (PRO): each group's edit view saves to the server, and the add dialog adds devices. */
public class ConfigEditTest extends ProTestBase {
    private MainActivity activity;

    /**
     * The list's adapter is the ConfigItemsAdapter, which exposes the grouped collection that save
     * compares.
     */
    private ConfigItemsAdapter adapter() {
        return (ConfigItemsAdapter) ((ListView) activity.findViewById(R.id.lvConfigItems)).getAdapter();
    }

    private List<String> groups() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter().getCount(); i++) {
            names.add(adapter().getItem(i).getName());
        }
        return names;
    }

    /**
     * Reads guest 100's config straight from the server, not through the app, so checks see what
     * was really saved.
     */
    private Map<String, String> config() {
        return pve.guestConfig(100);
    }

    /** Taps the row of that group and returns its edit dialog. */
    private AlertDialog edit(String group) {
        ListView list = activity.findViewById(R.id.lvConfigItems);
        // The position is taken from groups(), which follows the adapter's order, so it matches
        // the row the adapter draws.
        int i = groups().indexOf(group);
        list.performItemClick(adapter().getView(i, null, list), i, i);
        ShadowLooper.idleMainLooper();
        // The newest alert dialog is taken as the one the row tap just opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks an entry of the add dialog (FAB) and returns the edit dialog it opens. */
    private AlertDialog add(int item) {
        activity.findViewById(R.id.fabAdd).performClick();
        ShadowLooper.idleMainLooper();
        // The add menu's item index picks the device kind; the calls below use 0 for a disk, 1 for
        // a CD-ROM and 2 for a network device.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Saves (the list then shows each group once), waits until the server holds value under key (null: no such key), then for the list to reload. */
    private void save(AlertDialog dialog, String key, String value) {
        // The reload is detected by reference: the adapter must hold a different collection
        // instance, not merely equal content.
        ConfigItemGroupCollection before = adapter().getCollection();
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // Checked right after pressing and before the reload, so duplicates in the list's
        // immediate update are caught.
        assertEquals("each group once: " + groups(), new HashSet<>(groups()).size(), groups().size());
        // Objects.equals lets a null value mean that the key must be absent.
        waitFor(key + "=" + value, () -> Objects.equals(value, config().get(key)));
        waitFor("reload", () -> adapter().getCollection() != before);
    }

    private static void select(AlertDialog dialog, int spinner, int position) {
        ((Spinner) dialog.findViewById(spinner)).setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void configGroupsAreEditedAndDevicesAdded() throws Exception {
        Paid.on();
        activity = loggedIn();
        open(activity, "qemu/100");
        act(activity, "Edit");
        // Edit first shows a warning with this title; waitFor is used because it may appear only
        // after other work on the looper.
        waitFor("warning", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Experimental Feature!".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // Also waits for the latest dialog to be closed, so the list is read once loading has
        // finished.
        waitFor("config and pools", () -> shown(activity) instanceof ConfigEditFragment && adapter().getCount() > 0
                && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("generic", "cpu", "memory", "ide2-cdrom", "scsi0", "net0", "options"), groups());

        AlertDialog d = edit("generic");
        ((EditText) d.findViewById(R.id.etName)).setText("web01-new");
        save(d, "name", "web01-new");
        d = edit("cpu");
        d.findViewById(R.id.btnAddCore).performClick();
        // A single add-core click must make the server's cores 3.
        save(d, "cores", "3");
        d = edit("memory");
        ((EditText) d.findViewById(R.id.etMaxRAM)).setText("3072");
        ((EditText) d.findViewById(R.id.etMinRAM)).setText("1024");
        // Max RAM is saved as memory and min RAM as balloon in the same save.
        save(d, "memory", "3072");
        assertEquals("1024", config().get("balloon"));
        d = edit("options");
        ((CompoundButton) d.findViewById(R.id.swOnBoot)).setChecked(false);
        ((EditText) d.findViewById(R.id.etBootOrder)).setText("4");
        // Unchecking start on boot yields onboot=0, and a boot order of 4 yields startup=order=4.
        save(d, "startup", "order=4");
        assertEquals("0", config().get("onboot"));
        d = edit("net0");
        select(d, R.id.spNetModel, 1);
        select(d, R.id.spNetInterface, 1);
        ((EditText) d.findViewById(R.id.etMacAddress)).setText("");
        // Model index 1 with interface index 1 gives e1000 on vmbr1; with the MAC field cleared,
        // no MAC is written after the model.
        save(d, "net0", "e1000,bridge=vmbr1");
        d = edit("ide2-cdrom"); // its ISO lies on pve1's last storage
        // Saved without changes, the dialog still writes the ISO path with media=cdrom.
        save(d, "ide2", "nfs-iso:iso/alpine-3.20.iso,media=cdrom");
        assertEquals("nfs-iso:iso/alpine-3.20.iso,media=cdrom", config().get("ide2"));
        d = edit("ide2-cdrom");
        ((CompoundButton) d.findViewById(R.id.rbNone)).setChecked(true);
        // Choosing no media leaves just "none,media=cdrom".
        save(d, "ide2", "none,media=cdrom");
        d = edit("scsi0");
        select(d, R.id.spBus, 1);
        // Bus index 1 moves the disk: scsi0 vanishes from the config and the disk reappears as
        // sata0, keeping its storage and 32G size.
        save(d, "scsi0", null);
        assertTrue(config().get("sata0"), config().get("sata0").matches("local-lvm:.*,size=32G"));

        save(add(0), "ide0", "local:100/new-disk.qcow2,size=32G");
        save(add(1), "ide1", "none,media=cdrom");
        d = add(2);
        ((EditText) d.findViewById(R.id.etMacAddress)).setText("BC:24:11:00:00:01");
        save(d, "net1", "e1000=BC:24:11:00:00:01,bridge=vmbr0");
        // The new ide0 and ide1-cdrom groups take their places among the devices, and sata0 stands
        // where scsi0 was.
        assertEquals(Arrays.asList("generic", "cpu", "memory", "ide0", "ide1-cdrom", "ide2-cdrom", "sata0", "net0", "net1", "options"), groups());
        d = add(0); // ide0 to ide2 and sata0 are taken
        // The add dialog preselects its bus and device pair; here it must be SATA 1.
        assertEquals("SATA 1", ((Spinner) d.findViewById(R.id.spBus)).getSelectedItem() + " "
                + ((Spinner) d.findViewById(R.id.spDevice)).getSelectedItem());
        // Bus index 3 keeps device number 1, so the new disk must land at virtio1.
        select(d, R.id.spBus, 3);
        save(d, "virtio1", "local:100/new-disk.qcow2,size=32G");
    }
}
