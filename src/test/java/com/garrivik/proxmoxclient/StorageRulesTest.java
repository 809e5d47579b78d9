/*
 * Checks DBHelper's tables through its API and raw SQL, Cryptography's round trip and key check,
 * and that DeviceIdHelper keeps the ids it returned first. The helper and the raw queries share
 * one database, so count() shows what the helper wrote or removed.
 */
package com.garrivik.proxmoxclient;

import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import com.garrivik.proxmoxclient.helpers.Cryptography;
import com.garrivik.proxmoxclient.helpers.DBHelper;
import com.garrivik.proxmoxclient.helpers.DeviceIdHelper;
import com.garrivik.proxmoxclient.pve.TrustedCertificate;

import org.junit.Test;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Rules of DBHelper, Cryptography and DeviceIdHelper that the stored-server jobs rest on. */
public class StorageRulesTest extends AppTestBase {

    @Test
    public void dbHelperRules() {
        DBHelper db = new DBHelper(context);
        // The first Server argument is null for a new row.
        db.addServer(new DBHelper.Server(null, "https://127.0.0.1:8006", "lab", "root", "pw", "pve"));
        SQLiteDatabase raw = db.getWritableDatabase();
        // This row is written past the helper. getServers returns only the added server, and
        // afterwards the table holds one row, so this row is gone.
        raw.execSQL("INSERT INTO servers VALUES('enc:AAAA', 'enc:AAAA', 'pam', 'root', '')");
        DBHelper.Server[] servers = db.getServers();
        assertEquals(1, servers.length);
        DBHelper.Server s = servers[0];
        // Each field reads back as given to the constructor after passing through the table.
        assertArrayEquals(new String[]{"https://127.0.0.1:8006", "lab", "root", "pw", "pve"},
                new String[]{s.getUrl(), s.getDisplayname(), s.getUsername(), s.getPassword(), s.getRealm()});
        assertEquals(1, count(raw, "servers"));
        db.deleteServer(s);
        assertEquals(0, db.getServers().length);

        // setSetting on an existing key replaces the value and does not add a row.
        db.setSetting("k", "1");
        db.setSetting("k", "2");
        assertEquals("2", db.getSettingsValue("k"));
        assertEquals(1, count(raw, "settings WHERE key = 'k'"));

        byte[] cert = new byte[300];
        Arrays.fill(cert, (byte) 7);
        // A 300-byte certificate reads back whole, and a new TrustedCertificate with the same
        // bytes is enough to delete it.
        db.addTrustedCertificate(new TrustedCertificate(cert));
        assertArrayEquals(cert, db.getTrustedCerts()[0].CertBytes);
        db.deleteTrustedCertificate(new TrustedCertificate(cert));
        assertEquals(0, db.getTrustedCerts().length);
        db.close();
    }

    private static long count(SQLiteDatabase db, String from) {
        // The text after FROM may be a table name alone or a table with a WHERE clause.
        return android.database.DatabaseUtils.longForQuery(db, "SELECT count(*) FROM " + from, null);
    }

    @Test
    public void cryptographyDecryptsOnlyWithItsKeyAndHidesEqualTexts() throws Exception {
        // Non-ASCII letters and URL characters must survive the round trip.
        String text = "Grüße https://127.0.0.1:8006/";
        String enc = Cryptography.Encrypt(text, "key one");
        assertEquals(text, Cryptography.Decrypt(enc, "key one"));
        // Two encryptions of the same text under the same key differ, so equal plaintexts can't be
        // spotted.
        assertNotEquals("equal texts stay apart", enc, Cryptography.Encrypt(text, "key one"));
        try {
            // The wrong key must throw GeneralSecurityException rather than return text.
            Cryptography.Decrypt(enc, "key two");
            fail("decrypted with another key");
        } catch (GeneralSecurityException expected) {
        }
    }

    @Test
    public void deviceIdsAreDerivedOnceAndKept() {
        String id = DeviceIdHelper.getID(context);
        String sid = DeviceIdHelper.getSecureID(context);
        // The id is 32 upper-case hex digits and differs from the secure id.
        assertTrue(id, id.matches("[0-9A-F]{32}"));
        assertNotEquals(id, sid);
        // Changing ANDROID_ID afterwards leaves both ids as first returned, so they are kept
        // rather than derived again on each call.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "fedcba9876543210");
        assertEquals(id, DeviceIdHelper.getID(context));
        assertEquals(sid, DeviceIdHelper.getSecureID(context));
    }
}
