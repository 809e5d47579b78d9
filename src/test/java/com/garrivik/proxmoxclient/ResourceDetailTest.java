/*
 * Drives the detail screen of a VM, a node and a container from the cluster overview. It checks
 * the header texts against the Resource the overview row holds, the graph titles, and the value
 * ranges and time spans of the series. The static helpers series and graphs are also used by
 * StorageDetailTest. The series helper reads whatever graph children exist, so tests call graphs
 * first to wait for them. The second test covers rebuilding after process death and the 5 s reload
 * across pause and resume.
 */
package com.garrivik.proxmoxclient;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrivik.proxmoxclient.activity.MainActivity;
import com.garrivik.proxmoxclient.helpers.UnitHelper;
import com.garrivik.proxmoxclient.pve.resources.Node;
import com.garrivik.proxmoxclient.pve.resources.Qemu;
import com.garrivik.proxmoxclient.pve.resources.Resource;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.Series;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Guest and node detail: texts from the resource, RRD graphs, timeframe and aggregation spinners. */
public class ResourceDetailTest extends AppTestBase {

    /**
     * Waits for the overview, picks the row whose id matches and taps it. If ids repeat, the last
     * match is returned; if none matches, null is returned. Expected texts are then computed from
     * the returned resource's fields.
     */
    private static Resource open(MainActivity activity, String id) {
        waitForOverview(activity);
        Resource resource = null;
        for (Resource r : ClusterOverviewTest.rows(activity)) {
            if (r.id.equals(id)) {
                resource = r;
            }
        }
        ClusterOverviewTest.tapRow(activity, id);
        return resource;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The series of the nth graph. */
    static Series<?> series(MainActivity activity, int n) {
        LinearLayout graphs = activity.findViewById(R.id.linGraphs);
        // Only series 0 of each GraphView is returned, so a graph is judged by its first series.
        return ((GraphView) graphs.getChildAt(n).findViewById(R.id.grph)).getSeries().get(0);
    }

    /** The graph titles, once all are drawn. */
    static List<String> graphs(MainActivity activity, int count) {
        LinearLayout graphs = activity.findViewById(R.id.linGraphs);
        // Blocks until exactly count graph rows exist, so titles are read only once all are built;
        // "" + turns the CharSequence into a String.
        waitFor("graphs", () -> graphs.getChildCount() == count);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            titles.add("" + ((TextView) graphs.getChildAt(i).findViewById(R.id.tvGraphTitle)).getText());
        }
        return titles;
    }

    /**
     * Mirrors the detail's usage text: SI byte counts, then the percent as Math.round(1000 * used
     * / max) / 10 in int arithmetic, which drops the tenth. For example, 3542888786 of
     * 100931731456 gives round(35.1) = 35, then 35 / 10 = 3, shown as "3%".
     */
    private static String usage(float used, float max) {
        return UnitHelper.humanReadableByteCount((long) used, true) + " / " + UnitHelper.humanReadableByteCount((long) max, true)
                + " (" + Math.round(1000 * used / max) / 10 + "%)";
    }

    @Test
    public void detailShowsResourceAndGraphs() throws Exception {
        MainActivity activity = loggedIn();
        Qemu vm = (Qemu) open(activity, "qemu/100");
        // Guests show the bare VMID and only the maximum disk. CPU is a fraction, so 0.073 gives
        // round(73.0) = 73 and 73 / 10 = 7 by int division, shown as "7%".
        assertEquals(Arrays.asList("web01", "100", Math.round(1000 * vm.cpu) / 10 + "%",
                        UnitHelper.humanReadableByteCount((long) vm.mem, true) + " / 2.1 GB (" + Math.round(1000 * vm.mem / vm.maxmem) / 10 + "%)", "34.4 GB"),
                Arrays.asList(text(activity, R.id.tvName), text(activity, R.id.tvId), text(activity, R.id.tvCpuUsage),
                        text(activity, R.id.tvRAMUsage), text(activity, R.id.tvDiskUsage)));
        assertEquals(Arrays.asList("CPU usage", "RAM usage", "Disk", "Network traffic"), graphs(activity, 4));
        // web01 uses 4..16 % CPU and 35..55 % of its RAM; 70 samples an hour apart by 51 s.
        Series<?> cpu = series(activity, 0);
        assertTrue(cpu.getLowestValueY() >= 4 && cpu.getHighestValueY() < 16);
        assertTrue(series(activity, 1).getLowestValueY() >= 35 && series(activity, 1).getHighestValueY() < 55);
        // The x span in ms for the hour timeframe: 70 points leave 69 gaps of 51 000 ms.
        assertEquals(69 * 51_000, cpu.getHighestValueX() - cpu.getLowestValueX(), 0);

        ((Spinner) activity.findViewById(R.id.spTimeframe)).setSelection(1);
        // Index 1 of the timeframe spinner gives samples 1 234 s apart, so the span becomes 69 * 1
        // 234 000 ms; waitFor polls because the reload lands later.
        waitFor("day", () -> series(activity, 0).getHighestValueX() - series(activity, 0).getLowestValueX() == 69 * 1_234_000);
        // The highest point under the first aggregation is kept so that index 1 of the aggregation
        // spinner can be told apart by rising more than 10 % above it.
        double average = series(activity, 0).getHighestValueY();
        ((Spinner) activity.findViewById(R.id.spAggregation)).setSelection(1);
        waitFor("max", () -> series(activity, 0).getHighestValueY() > 1.1 * average);
        // Changing timeframe and aggregation must leave exactly four graphs.
        assertEquals(4, ((LinearLayout) activity.findViewById(R.id.linGraphs)).getChildCount());

        // Back returns to the overview so open can tap the next row.
        activity.getOnBackPressedDispatcher().onBackPressed();
        Node node = (Node) open(activity, "node/pve1");
        // Nodes show the full id "node/pve1" and give both RAM and disk as used / max, formatted
        // like usage().
        assertEquals(Arrays.asList("pve1", "node/pve1", Math.round(1000 * node.cpu) / 10 + "%", usage(node.mem, node.maxmem), usage(node.disk, node.maxdisk)),
                Arrays.asList(text(activity, R.id.tvName), text(activity, R.id.tvId), text(activity, R.id.tvCpuUsage),
                        text(activity, R.id.tvRAMUsage), text(activity, R.id.tvDiskUsage)));
        assertEquals(Arrays.asList("CPU usage", "RAM usage", "IO wait", "Server load", "Network traffic"), graphs(activity, 5));
        // Node samples give memused / memtotal: 3 GiB and more of 64 GiB.
        assertTrue(series(activity, 1).getLowestValueY() > 4 && series(activity, 1).getHighestValueY() < 20);
        // IO wait plots iowait, not the load average that Server load plots.
        assertNotEquals(series(activity, 3).getHighestValueY(), series(activity, 2).getHighestValueY(), 0.001);

        activity.getOnBackPressedDispatcher().onBackPressed();
        open(activity, "lxc/102");
        // Containers show the VMID and disk as used / max, where the VM showed only its maximum.
        assertEquals(Arrays.asList("ct-dns", "102", "2.1 GB / 8.6 GB (25%)"),
                Arrays.asList(text(activity, R.id.tvName), text(activity, R.id.tvId), text(activity, R.id.tvDiskUsage)));
        assertEquals(4, graphs(activity, 4).size());
    }

    /** The VM detail comes back with its resource after the process was killed, and its 5 s reload starts again after a pause past a tick. */
    @Test
    public void detailSurvivesRestoreAndPause() throws Exception {
        // Opens VM 101 in the first activity so restored() has a detail to rebuild.
        open(loggedIn(), "qemu/101");
        MainActivity activity = restored();
        // The rebuilt activity puts a new server list on top of the detail.
        activity.getSupportFragmentManager().popBackStackImmediate();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("db01", "101"), Arrays.asList(text(activity, R.id.tvName), text(activity, R.id.tvId)));
        ImageView status = activity.findViewById(R.id.ivStatus);
        // db01 is stopped here, so the later start must change the icon.
        assertEquals(R.drawable.ic_stop_24dp, ClusterOverviewTest.icon(status));

        // The 6 s pause lets a 5 s tick fall inside it. The server change is made only after
        // resume, so only a reload running after resume can turn the icon to play.
        controller.pause();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        controller.resume();
        ClusterOverviewTest.changeOnServer(activity, "qemu", "101", "start");
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitFor("reload after resume", () -> ClusterOverviewTest.icon(status) == R.drawable.ic_play_button_24dp);
    }
}
