/*
 * Drives MainActivity's server list under Robolectric through one sequence: it adds a server
 * through the edit form, edits it and deletes it through the row's popup menu, and picks up a row
 * written straight to the database with a pull-to-refresh. After each step it checks both the
 * names the list adapter holds and the rows of the servers table. Each column in that table must
 * carry an "enc:" prefix and decrypt with the device's secure ID. Each step depends on the rows
 * the earlier steps left.
 */
package com.garrivik.proxmoxclient;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garrivik.proxmoxclient.activity.MainActivity;
import com.garrivik.proxmoxclient.helpers.Cryptography;
import com.garrivik.proxmoxclient.helpers.DBHelper;
import com.garrivik.proxmoxclient.helpers.DeviceIdHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Stored servers: add, edit, delete, swipe refresh; stored encrypted. */
public class StoredServersTest extends AppTestBase {

    /**
     * Set once by the test; every helper below finds its views through it.
     */
    private MainActivity activity;

    private ListView list() {
        return activity.findViewById(R.id.lvServers);
    }

    private void fillAndSave(String display, String url, String user, String password) {
        ((EditText) activity.findViewById(R.id.etDisplayName)).setText(display);
        ((EditText) activity.findViewById(R.id.etUrl)).setText(url);
        ((EditText) activity.findViewById(R.id.etUsername)).setText(user);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        // Saving goes through the done button, and the looper is idled so that the list has
        // refreshed before callers read it.
        activity.findViewById(R.id.fabDoneEdit).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Long-clicks the row to open its popup and delivers the chosen item straight to the popup's
     * click listener, as a tap on that item would.
     */
    private void rowMenu(int row, int item) {
        View rowView = list().getChildAt(row);
        rowView.performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem menuItem = menu.getMenu().findItem(item);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menuItem);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads display names from the adapter rather than from row views, after idling so that
     * pending list updates are in.
     */
    private List<String> names() {
        ShadowLooper.idleMainLooper();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            names.add(((DBHelper.Server) list().getAdapter().getItem(i)).getDisplayname());
        }
        return names;
    }

    /**
     * Opens the database file read-only. Each of the five columns must start with "enc:", and the
     * rest is decrypted with the device's secure ID and joined with a trailing '|'.
     */
    private List<String> storedRows() throws Exception {
        List<String> rows = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("database.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT display, url, realm, username, password FROM servers", null);
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < 5; i++) {
                String value = c.getString(i);
                assertTrue(value, value.startsWith("enc:"));
                row.append(Cryptography.Decrypt(value.substring(4), DeviceIdHelper.getSecureID(context))).append('|');
            }
            rows.add(row.toString());
        }
        c.close();
        db.close();
        return rows;
    }

    @Test
    public void addEditDeleteAndRefresh() throws Exception {
        activity = start();
        activity.findViewById(R.id.addServerButton).performClick();
        ShadowLooper.idleMainLooper();
        fillAndSave("", "https://127.0.0.1:8006/", "root", "pw");
        assertEquals(Arrays.asList("https://127.0.0.1:8006/"), names());
        // An empty display name falls back to the URL as typed, while the stored URL loses its
        // trailing slash and the realm is pam.
        assertEquals(Arrays.asList("https://127.0.0.1:8006/|https://127.0.0.1:8006|pam|root|pw|"), storedRows());

        rowMenu(0, R.id.miEditServer);
        fillAndSave("lab", "https://127.0.0.1:8007/", "admin", "");
        assertEquals(Arrays.asList("lab"), names());
        assertEquals(Arrays.asList("lab|https://127.0.0.1:8007|pam|admin||"), storedRows());

        // Written straight to the database, so the list shows it only after the refresh below; the
        // second argument is the name the list shows.
        DBHelper dbHelper = new DBHelper(context);
        dbHelper.addServer("https://127.0.0.2:8006/", "other", "root", "", "pam");
        dbHelper.close();
        swipeDown(activity.findViewById(R.id.swRefreshLayout));
        assertEquals(Arrays.asList("lab", "other"), names());

        rowMenu(0, R.id.miDeleteServer);
        assertEquals(Arrays.asList("other"), names());
        assertEquals(1, storedRows().size());
    }

    /**
     * Drags the list down. Robolectric never ends the spinner's view animation, so the layout's
     * listener is then called as that animation's end would call it.
     */
    private static void swipeDown(SwipeRefreshLayout layout) throws Exception {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Twenty moves of 50 pixels drag from y=10 to y=1000, far enough that the layout is
        // refreshing on release.
        for (int y = 50; y <= 1000; y += 50) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 100, 1000, 0));
        assertTrue(layout.isRefreshing());
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        // Lets the refresh's posted work finish so that the layout stops refreshing.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(layout.isRefreshing());
    }
}
