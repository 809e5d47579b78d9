/*
 * Starts the app and checks the first screen: an empty server list with its add button and
 * settings FAB. It also checks that start resets the stored pro flag to "false", and that
 * analytics and crash reporting stay off unless their preferences are set.
 */
package com.garrivik.proxmoxclient;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.garrivik.proxmoxclient.activity.MainActivity;
import com.garrivik.proxmoxclient.helpers.DBHelper;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** App start. */
public class StartTest extends AppTestBase {

    @Test
    public void startShowsEmptyServerListAndResetsPro() {
        // Stored pro is set to "true" first so that the reset at start can be seen.
        new DBHelper(context).setSetting("pro", "true");
        MainActivity activity = start();
        assertEquals("app - servers", activity.getTitle().toString());
        ListView servers = activity.findViewById(R.id.lvServers);
        assertEquals(0, servers.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.addServerButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fabSettings).getVisibility());
        DBHelper dbHelper = new DBHelper(context);
        assertEquals("false", dbHelper.getSettingsValue("pro"));
        dbHelper.close();
        assertFalse(FirebaseAnalytics.getInstance(context).collectionEnabled);
        assertTrue(Crashlytics.getInstance().core.disabled);
    }

    @Test
    public void telemetryAndDebugLogFollowTheirSettings() {
        // commit writes synchronously, so start reads both flags; without them the first test
        // shows both services off.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("upload_telemetry", true).putBoolean("upload_debug_log", true).commit();
        start();
        assertTrue(FirebaseAnalytics.getInstance(context).collectionEnabled);
        assertFalse(Crashlytics.getInstance().core.disabled);
        // A non-empty collected list shows the debug log is taken once its setting is on.
        assertFalse(Crashlytics.getInstance().core.collected.isEmpty());
    }
}
