/*
 * Opens the storage local of node pve1 from the cluster overview and checks its header, status
 * icon and single disk graph. It then turns PRO on and browses the storage's volumes. The second
 * test rebuilds the activity after process death and checks that the reload stopped by pause runs
 * again after resume. Graphs are read through ResourceDetailTest's graphs and series helpers.
 */
package com.garrivik.proxmoxclient;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.proxmoxclient.activity.MainActivity;
import com.garrivik.proxmoxclient.billing.Paid;
import com.jjoe64.graphview.series.Series;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/** Storage detail (usage, status, graph) and, paid, browsing its volumes. */
public class StorageDetailTest extends ProTestBase {

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void storageDetailAndBrowse() throws Exception {
        MainActivity activity = loggedIn();
        open(activity, "storage/pve1/local");
        View page = activity.findViewById(R.id.contentContainer);
        // Storage shows the full id and SI sizes: 3 542 888 786 of 100 931 731 456 bytes reads 3.5
        // GB / 100.9 GB, and the percent 35 / 10 truncates to 3%. The icon id is turned into a
        // string to fit the list.
        assertEquals(Arrays.asList("local", "storage/pve1/local", "3.5 GB / 100.9 GB (3%)", "" + R.drawable.ic_tick_24dp),
                Arrays.asList(text(page, R.id.tvName), text(page, R.id.tvId), text(page, R.id.tvDiskUsage),
                        "" + ClusterOverviewTest.icon(page.findViewById(R.id.ivStatus))));
        assertEquals(Arrays.asList("Disk"), ResourceDetailTest.graphs(activity, 1));
        // 3542888786 of 100931731456 bytes used all hour.
        Series<?> used = ResourceDetailTest.series(activity, 0);
        // The disk graph plots percent used, and 3 542 888 786 / 100 931 731 456 ≈ 3.51 holds flat
        // over the hour.
        assertEquals(3.51, used.getLowestValueY(), 0.01);
        assertEquals(3.51, used.getHighestValueY(), 0.01);

        // PRO is turned on while the detail is open, and Browse is the first action row.
        Paid.on();
        LinearLayout actions = activity.findViewById(R.id.linActions);
        assertEquals("Browse", text(actions.getChildAt(0), R.id.tvActionName));
        actions.getChildAt(0).performClick();
        waitFor("volumes", () -> activity.findViewById(R.id.lvContents) != null
                && ((ListView) activity.findViewById(R.id.lvContents)).getAdapter().getCount() > 0);
        ListView list = activity.findViewById(R.id.lvContents);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built through getView rather than read as children, so rows off screen are
            // formatted too.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.tvName) + "|" + text(row, R.id.tvFormat) + "|" + text(row, R.id.tvType) + "|" + text(row, R.id.tvSize));
        }
        // Volume sizes use binary units, unlike the SI sizes in the header.
        assertEquals(Arrays.asList("debian-12.iso|iso|iso|631.0 MiB", "ubuntu-24.04-live-server-amd64.iso|iso|iso|2.6 GiB",
                "debian-12-standard_12.7-1_amd64.tar.zst|tzst|vztmpl|120.4 MiB"), rows);
    }

    /** The storage detail comes back with its resource after the process was killed, and its 5 s reload starts again after a pause past a tick. */
    @Test
    public void storageDetailSurvivesRestoreAndPause() throws Exception {
        open(loggedIn(), "storage/pve1/local");
        MainActivity activity = restored();
        // The rebuilt activity puts a new server list on top of the detail.
        activity.getSupportFragmentManager().popBackStackImmediate();
        ShadowLooper.idleMainLooper();
        View page = activity.findViewById(R.id.contentContainer);
        String usage = "3.5 GB / 100.9 GB (3%)";
        assertEquals(Arrays.asList("local", "storage/pve1/local", usage),
                Arrays.asList(text(page, R.id.tvName), text(page, R.id.tvId), text(page, R.id.tvDiskUsage)));

        controller.pause();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        // A reload that ran during the pause would land now.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        controller.resume();
        // Only a reload writes the usage again.
        ((TextView) page.findViewById(R.id.tvDiskUsage)).setText("");
        // 5 s after resume covers one tick, so the text can only return through a reload running
        // after resume.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitFor("reload after resume", () -> text(page, R.id.tvDiskUsage).equals(usage));
    }
}
