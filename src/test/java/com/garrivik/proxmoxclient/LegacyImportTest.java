/*
 * Writes a servers.str file in the old encrypted format and starts MainActivity, then checks that
 * the servers it holds are imported. A file that decrypts becomes server rows and is deleted. A
 * file encrypted with a different key is left in place and adds no rows.
 */
package com.garrivik.proxmoxclient;

import android.widget.ListView;

import com.garrivik.proxmoxclient.helpers.DBHelper;
import com.garrivik.proxmoxclient.helpers.legacy.Server;
import com.garrivik.proxmoxclient.helpers.legacy.ServerContainer;
import com.google.gson.Gson;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Import of the old app's servers.str. */
public class LegacyImportTest extends AppTestBase {

    /** Written as the old app wrote it: AES with the provider's default (ECB) transformation. */
    private File writeLegacyFile(String key, String... hosts) throws Exception {
        ServerContainer container = new ServerContainer();
        for (String host : hosts) {
            Server s = new Server();
            s.host = host;
            s.user = "root";
            s.password = "secret";
            s.realm = "pam";
            container.addServer(s);
        }
        File f = new File(context.getFilesDir(), "servers.str");
        // "AES" alone leaves the mode and padding to the provider, which is how the old app's file
        // has to be reproduced.
        Cipher cipher = Cipher.getInstance("AES");
        // SHA-256 of the UTF-8 key, cut to its first 16 bytes, gives a 128-bit AES key.
        byte[] aesKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), 16);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
        byte[] enc = cipher.doFinal(new Gson().toJson(container).getBytes("UTF-8"));
        // The file holds the Base64 text of the ciphertext, not the raw bytes.
        Files.write(f.toPath(), Base64.getEncoder().encode(enc));
        return f;
    }

    @Test
    public void oldServersBecomeRowsAndFileIsDeleted() throws Exception {
        // Two hosts, so two rows are expected.
        File f = writeLegacyFile("0123456789abcdef", "127.0.0.1", "127.0.0.2");
        ListView list = start().findViewById(R.id.lvServers);
        assertFalse(f.exists());
        assertEquals(2, list.getAdapter().getCount());
        DBHelper.Server first = (DBHelper.Server) list.getAdapter().getItem(0);
        assertEquals("Migrated: 127.0.0.1", first.getDisplayname());
        // The bare host becomes an https URL on port 8006, and the display name gets a "Migrated:
        // " prefix.
        assertEquals("https://127.0.0.1:8006", first.getUrl());
        // The stored password "secret" is not carried over; the imported row has an empty
        // password.
        assertArrayEquals(new String[]{"root", "", "pam"}, new String[]{first.getUsername(), first.getPassword(), first.getRealm()});
    }

    @Test
    public void fileThatDoesNotDecryptStays() throws Exception {
        // A different key, so decryption fails and the import adds nothing.
        File f = writeLegacyFile("another device", "127.0.0.1");
        ListView list = start().findViewById(R.id.lvServers);
        assertTrue(f.exists());
        assertEquals(0, list.getAdapter().getCount());
    }
}
