/*
 * Opens the settings from the server list's FAB and walks the preference screen: the keys in
 * order, the rows' titles and summaries, and what clicks on the PRO, device id and docs rows do.
 * Rows are read with RecyclerView.getChildAt(position), which matches adapter positions only while
 * every row is laid out at once, hence the tall h1500dp screen.
 */
package com.garrivik.proxmoxclient;

import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import com.garrivik.proxmoxclient.activity.MainActivity;
import com.garrivik.proxmoxclient.fragments.SettingsFragment;
import com.garrivik.proxmoxclient.helpers.DBHelper;
import com.garrivik.proxmoxclient.helpers.DeviceIdHelper;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Settings. */
@Config(qualifiers = "h1500dp")
public class SettingsTest extends AppTestBase {

    @Test
    public void settingsShowEveryRowAndActOnClicks() {
        MainActivity activity = start();
        activity.findViewById(R.id.fabSettings).performClick();
        ShadowLooper.idleMainLooper();
        SettingsFragment fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
        assertEquals("app - settings", activity.getTitle().toString());
        PreferenceScreen screen = fragment.getPreferenceScreen();
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            keys.add(screen.getPreference(i).getKey());
        }
        // Six keyed preferences come first. The five rows after them have no key and are reached
        // by positions 6 to 10 below.
        assertEquals(Arrays.asList("vncclient", "vnc_console_fullscreen", "fingerprint", "simpleotp_integration",
                "upload_telemetry", "upload_debug_log", null, null, null, null, null), keys);
        RecyclerView rows = fragment.getListView();
        assertEquals(11, rows.getAdapter().getItemCount());

        String notPro = context.getString(R.string.pro_inactive);
        assertEquals(Arrays.asList("PRO subscription", notPro), rowTexts(rows, 6));
        assertEquals(Arrays.asList("PRO lifetime", notPro), rowTexts(rows, 7));
        // A click on the subscription row with no purchase leaves the summary inactive and the
        // stored pro setting at "false".
        rows.getChildAt(6).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(notPro, rowTexts(rows, 6).get(1));
        DBHelper dbHelper = new DBHelper(context);
        assertEquals("false", dbHelper.getSettingsValue("pro"));
        dbHelper.close();

        // The row shows the id DeviceIdHelper returns, and a click copies that same id to the
        // clipboard.
        String id = DeviceIdHelper.getID(context);
        assertEquals(Arrays.asList(context.getString(R.string.pref_device_id), id), rowTexts(rows, 8));
        rows.getChildAt(8).performClick();
        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        assertEquals(id, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The last row opens the docs link as an ACTION_VIEW intent, which Robolectric records as
        // the next started activity.
        rows.getChildAt(10).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(context.getString(R.string.link_docs), link.getDataString());
    }

    /**
     * Returns title and summary of the laid-out row at that position.
     */
    private static List<String> rowTexts(RecyclerView rows, int position) {
        View row = rows.getChildAt(position);
        return Arrays.asList(((TextView) row.findViewById(R.id.tvTitle)).getText().toString(),
                ((TextView) row.findViewById(R.id.tvSummary)).getText().toString());
    }
}
