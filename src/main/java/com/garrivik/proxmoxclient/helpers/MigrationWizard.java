/*
 * Moves servers from a legacy encrypted file into the database. If servers.str exists in the app's
 * files directory, it is decrypted with the raw ANDROID_ID, parsed by Gson into a ServerContainer,
 * and each entry goes to DBHelper.addServer, which encrypts it again under the secure id. The file
 * is deleted only after the loop finishes; a failure before that is logged and leaves the file, so
 * the next call tries again.
 */
package com.garrivik.proxmoxclient.helpers;

import android.content.Context;

import com.google.gson.Gson;
import com.garrivik.proxmoxclient.helpers.legacy.Server;
import com.garrivik.proxmoxclient.helpers.legacy.ServerContainer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MigrationWizard {

    public static void migrateContainer(Context context) {
        File f = new File(context.getFilesDir() + "/servers.str");
        if (f.exists()) {
            DBHelper dbHelper = new DBHelper(context);
            try {
                String data = Cryptography.Decrypt(getStringFromFile(f.toString()), DeviceTools.getDeviceUniqueID(context));
                ServerContainer serverContainer = new Gson().fromJson(data, ServerContainer.class);

                for (Server server : serverContainer.servers)
                    dbHelper.addServer(new DBHelper.Server("Migrated: " + server.host, "https://"+ server.host + ":" + server.port + "/", "Migrated: " + server.host, server.user, "", server.realm));
                f.delete();
            } catch (Exception e) {
                DebugUtils.e("Aprox - MigWiz", "Error while Migrating", e);
            }
            // Closed whether the migration succeeded or failed.
            dbHelper.close();
        }
    }

    static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        // readLine drops line endings, and each line gets "\n" back, so the result always ends
        // with a newline.
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    static String getStringFromFile(String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        fin.close();
        return ret;
    }
}
