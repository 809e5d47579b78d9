package com.garrivik.proxmoxclient;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garrivik.proxmoxclient.activity.MainActivity;
import com.garrivik.proxmoxclient.fragments.ClusterDetailStorageFragment;
import com.garrivik.proxmoxclient.fragments.ClusterDetailVMNodeFragment;
import com.garrivik.proxmoxclient.pve.ApiClient;
import com.garrivik.proxmoxclient.pve.resources.Resource;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cluster overview: rows with status icons, sorted, reloaded every 5 s and on swipe; taps open details. */
public class ClusterOverviewTest extends AppTestBase {

    static List<Resource> rows(MainActivity activity) {
        ListView list = activity.findViewById(R.id.lvResources);
        List<Resource> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add((Resource) list.getAdapter().getItem(i));
        }
        return rows;
    }

    private static int position(MainActivity activity, String id) {
        List<Resource> rows = rows(activity);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).id.equals(id)) {
                return i;
            }
        }
        throw new AssertionError("no row " + id);
    }

    /** Taps the row of the resource with that id, as a user does. */
    static void tapRow(MainActivity activity, String id) {
        ListView list = activity.findViewById(R.id.lvResources);
        int i = position(activity, id);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        ShadowLooper.idleMainLooper();
    }

    /** The drawable resource shown, 0 when hidden. */
    static int icon(ImageView iv) {
        return iv.getVisibility() != View.VISIBLE ? 0 : shadowOf(iv.getDrawable()).getCreatedFromResId();
    }

    private static String row(MainActivity activity, String id) {
        ListView list = activity.findViewById(R.id.lvResources);
        View v = list.getAdapter().getView(position(activity, id), null, list);
        return ((TextView) v.findViewById(R.id.tvName)).getText() + ":" + icon(v.findViewById(R.id.ivStatus));
    }

    /** Runs the command on the server, past the app's screens. */
    static void changeOnServer(MainActivity activity, String type, String vmid, String command) {
        boolean[] done = {false};
        ApiClient.getInstance(activity).manageVMState("pve1", type, vmid, command).then(r -> done[0] = true);
        waitFor(command, () -> done[0]);
    }

    /** Counts the loads that reach the overview's list from now on. */
    private static int[] loads(MainActivity activity) {
        int[] loads = {0};
        ((ListView) activity.findViewById(R.id.lvResources)).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                loads[0]++;
            }
        });
        return loads;
    }

    /** One 5 s tick gives one load: a chain left pending when the detail opened or the device turned would run too. */
    private static void oneLoadATick(MainActivity activity) throws InterruptedException {
        int[] loads = loads(activity);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitFor("5 s reload", () -> loads[0] > 0);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(1, loads[0]);
    }

    /** The 5 s reload: one chain after coming back from a detail within 5 s or after the device turned, and started again after a pause past a tick. */
    @Test
    public void reloadRunsOnceAfterDetailOrTurnAndAgainAfterPause() throws Exception {
        MainActivity activity = loggedIn();
        tapRow(activity, "qemu/100");
        activity.getOnBackPressedDispatcher().onBackPressed();
        waitForOverview(activity);
        oneLoadATick(activity);
        MainActivity turned = rotated();
        turned.getSupportFragmentManager().popBackStackImmediate(); // the server list MainActivity put on top
        waitForOverview(turned);
        oneLoadATick(turned);

        controller.pause();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        controller.resume();
        changeOnServer(turned, "qemu", "101", "start");
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitFor("reload after resume", () -> row(turned, "qemu/101").equals("db01:" + R.drawable.ic_play_button_24dp));
    }

    @Test
    public void overviewListsReloadsAndOpensDetails() throws Exception {
        MainActivity activity = loggedIn();
        List<String> ids = new ArrayList<>();
        for (Resource r : rows(activity)) {
            ids.add(r.id);
        }
        assertEquals(Arrays.asList("lxc/102", "lxc/202", "node/pve1", "node/pve2", "qemu/100", "qemu/101", "qemu/200", "qemu/201",
                "storage/pve1/local", "storage/pve1/local-lvm", "storage/pve1/nfs-iso", "storage/pve2/local", "storage/pve2/local-lvm"), ids);
        assertEquals("web01:" + R.drawable.ic_play_button_24dp, row(activity, "qemu/100"));
        assertEquals("ct-proxy:" + R.drawable.ic_stop_24dp, row(activity, "lxc/202"));
        assertEquals("local-lvm:" + R.drawable.ic_tick_24dp, row(activity, "storage/pve2/local-lvm"));
        assertTrue(row(activity, "node/pve1").startsWith("pve1:"));

        // A VM started on the server shows up running with the reload 5 s after the load.
        changeOnServer(activity, "qemu", "101", "start");
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals("db01:" + R.drawable.ic_stop_24dp, row(activity, "qemu/101"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        waitFor("5 s reload", () -> row(activity, "qemu/101").equals("db01:" + R.drawable.ic_play_button_24dp));

        // A swipe reloads too.
        changeOnServer(activity, "lxc", "102", "stop");
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swRefreshLayout))).onRefresh();
        waitFor("swipe reload", () -> row(activity, "lxc/102").equals("ct-dns:" + R.drawable.ic_stop_24dp));

        tapRow(activity, "qemu/100");
        assertTrue(shown(activity) instanceof ClusterDetailVMNodeFragment);
        activity.getOnBackPressedDispatcher().onBackPressed();
        waitFor("list again", () -> rows(activity).size() > 0);
        tapRow(activity, "storage/pve1/local");
        assertTrue(shown(activity) instanceof ClusterDetailStorageFragment);
    }
}
