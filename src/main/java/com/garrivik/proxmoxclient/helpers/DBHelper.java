/*
 * Stores server entries, trusted certificate bytes and key/value settings in a local SQLite
 * database through one handle opened in the constructor and shared by every method. Each server
 * field is encrypted with Cryptography under DeviceIdHelper.getSecureID and stored with an "enc:"
 * prefix; getServers reverses this through decryptData and deletes rows that cannot be read back.
 * A server's id is its stored display text, which is what deleteServer matches, so updateServer
 * inserts the new row before removing the old one. Certificates are kept as Base64 text, and
 * setSetting keeps settings to one row per key.
 */
package com.garrivik.proxmoxclient.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.garrivik.proxmoxclient.pve.TrustedCertificate;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "database.db";
    /**
     * Raising this number makes onUpgrade run, which drops the servers and settings tables but
     * keeps trusted_certs.
     */
    private static final int DATABASE_VERSION = 7;
    private SQLiteDatabase database;
    private Context context;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // getReadableDatabase normally returns a writable database, which the execSQL writes below
        // rely on.
        this.database = getReadableDatabase();
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets onUpgrade call this again after dropping only two tables, leaving
        // trusted_certs untouched.
        db.execSQL("CREATE TABLE IF NOT EXISTS servers(display TEXT, url TEXT, realm TEXT, username TEXT, password TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS trusted_certs(base64 TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS settings(key VARCHAR, value VARCHAR);");
    }

    /**
     * Each of the five values is encrypted on its own with a fresh IV, and each getSecureID call
     * opens and closes another DBHelper to read the key. Any failure is only logged, so the caller
     * cannot tell that no row was added.
     */
    public void addServer(String url, String display, String user, String password, String realm) {
        try {
            database.execSQL("INSERT INTO servers (display, url, realm, username, password) VALUES('enc:" + Cryptography.Encrypt(display, DeviceIdHelper.getSecureID(context)) + "','enc:" + Cryptography.Encrypt(url, DeviceIdHelper.getSecureID(context)) + "','enc:" + Cryptography.Encrypt(realm, DeviceIdHelper.getSecureID(context))+ "','enc:" + Cryptography.Encrypt(user, DeviceIdHelper.getSecureID(context))+ "','enc:" + Cryptography.Encrypt(password, DeviceIdHelper.getSecureID(context))+ "');");
        } catch (Exception e) {
            DebugUtils.e("DBHelper", "Could not add Server", e);
        }
    }

    /**
     * The Server's id is not written; for a row read back, getServers uses the stored display
     * ciphertext as the id instead.
     */
    public void addServer(Server server) {
        try {
            database.execSQL("INSERT INTO servers (display, url, realm, username, password) VALUES('enc:" + Cryptography.Encrypt(server.getDisplayname(), DeviceIdHelper.getSecureID(context)) + "','enc:" + Cryptography.Encrypt(server.getUrl(), DeviceIdHelper.getSecureID(context))+ "','enc:" + Cryptography.Encrypt(server.getRealm(), DeviceIdHelper.getSecureID(context))+ "','enc:" + Cryptography.Encrypt(server.getUsername(), DeviceIdHelper.getSecureID(context))+ "','enc:" + Cryptography.Encrypt(server.getPassword(), DeviceIdHelper.getSecureID(context))+ "');");
        } catch (Exception e) {
            DebugUtils.e("DBHelper", "Could not add Server",  e);
        }
    }

    public Server[] getServers() {
        ArrayList<Server> servers = new ArrayList<>();
        ArrayList<String> broken = new ArrayList<>();
        // Column order is url 0, display 1, username 2, password 3, realm 4, which the constructor
        // call below depends on.
        Cursor cursor = database.rawQuery("Select url, display, username, password, realm FROM servers;", null);
        while(cursor.moveToNext()) {
            try {
                // The raw display column becomes the id, and the decrypted columns fill url,
                // display name, username, password and realm in the constructor's order.
                servers.add(new Server(cursor.getString(1), decryptData(cursor.getString(0)), decryptData(cursor.getString(1)), decryptData(cursor.getString(2)), decryptData(cursor.getString(3)), decryptData(cursor.getString(4))));
            } catch (Exception e){
                // A row whose field is null or fails to decrypt ends up here and is deleted below,
                // so it is dropped for good instead of being shown.
                broken.add(cursor.getString(1));
            }
        }
        cursor.close();
        // Deletion waits until the cursor is closed rather than changing the table during
        // iteration.
        for(String brokenS: broken){
            deleteServer(new Server(brokenS, null,null,null,null,null));
        }
        return servers.toArray(new Server[0]);
    }

    /**
     * Values without the "enc:" prefix are returned as stored. replace removes every "enc:", but
     * Base64 text holds no colon, so only the leading prefix is affected.
     */
    private String decryptData(String input) throws Exception{
        if(!input.startsWith("enc:"))
            return input;
        input = input.replace("enc:", "");
        return Cryptography.Decrypt(input, DeviceIdHelper.getSecureID(context));
    }

    public TrustedCertificate[] getTrustedCerts() {
        ArrayList<TrustedCertificate> certificates = new ArrayList<TrustedCertificate>();
        Cursor cursor = database.rawQuery("Select base64 FROM trusted_certs;", null);
        while(cursor.moveToNext()) {
            // Base64.DEFAULT matches the encoding addTrustedCertificate writes, line breaks
            // included.
            certificates.add(new TrustedCertificate(Base64.decode(cursor.getString(0), Base64.DEFAULT)));
        }
        cursor.close();
        return certificates.toArray(new TrustedCertificate[0]);
    }

    public void addTrustedCertificate(TrustedCertificate certificate) {
        database.execSQL("INSERT INTO trusted_certs (base64) VALUES('" + Base64.encodeToString(certificate.CertBytes, Base64.DEFAULT) + "');");
    }

    public void deleteTrustedCertificate(TrustedCertificate certificate) {
        // The match is on the exact Base64 text, so every stored copy of the same certificate
        // bytes is removed.
        database.execSQL("DELETE FROM trusted_certs WHERE base64 = ?;", new Object[]{Base64.encodeToString(certificate.CertBytes, Base64.DEFAULT)});
    }

    public void deleteServer(Server server) {
        // Only rows whose stored display text equals the id are removed, so the id must come from
        // a Server returned by getServers.
        database.execSQL("DELETE FROM servers WHERE display = ?;", new Object[]{server.getId()});
    }

    /**
     * The new row is added first, and the old one is removed only once it is there. Each encryption
     * has its own IV, so the new row's display text never matches the old id. If addServer fails,
     * it only logs the failure, and the old row stays.
     */
    public void updateServer(Server old, Server server) {
        long rows = DatabaseUtils.queryNumEntries(database, "servers");
        addServer(server);
        if (DatabaseUtils.queryNumEntries(database, "servers") > rows)
            deleteServer(old);
    }

    public String getSettingsValue(String key) {
        String value = null;
        // String.valueOf turns a null key into the text "null" before the lookup.
        Cursor cursor = database.rawQuery("Select value FROM settings WHERE key = ?;", new String[]{String.valueOf(key)});
        // Returns null when the key is absent and also when more than one row holds it.
        if(cursor.getCount() == 1) {
            cursor.moveToFirst();
            value = cursor.getString(0);
        }
        cursor.close();
        return value;
    }

    public void setSetting(String key, String value) {
        // Deleting first keeps a single row per key; String.valueOf stores a null value as the
        // text "null", not SQL NULL.
        database.execSQL("DELETE FROM settings WHERE key = ?;", new Object[]{String.valueOf(key)});
        database.execSQL("INSERT INTO settings (key, value) VALUES(?,?);", new Object[]{String.valueOf(key), String.valueOf(value)});
    }

    public void removeSetting(String key) {
        database.execSQL("DELETE FROM settings WHERE key = ?;", new Object[]{String.valueOf(key)});
    }

    @Override
    public synchronized void close() {
        // endTransaction commits only if the transaction was marked successful, otherwise it rolls
        // back.
        if(database.inTransaction())
            database.endTransaction();
        database.close();
        super.close();
    }

    @Override
    protected void finalize() throws Throwable {
        if(database.isOpen() && database.inTransaction()){
            super.finalize();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The handle passed in is adopted first; dropping settings also discards the cached "id"
        // and "sid", which DeviceIdHelper then derives again.
        this.database = db;
        database.execSQL("DROP TABLE IF EXISTS servers;");
        database.execSQL("DROP TABLE IF EXISTS settings;");
        onCreate(db);
    }

    /**
     * Plain holder for one server entry; id is what deleteServer matches on.
     */
    public static class Server {
        private String id;
        private String url;
        private String displayname;
        private String username;
        private String password;
        private String realm;

        public Server(String id, String url, String displayname, String username, String password, String realm) {
            this.id = id;
            this.url = url;
            this.displayname = displayname;
            this.username = username;
            this.password = password;
            this.realm = realm;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getUrl() {
            if(url.endsWith("/"))
                url = url.substring(0, url.length()-1);
            return url;
        }

        public String getDisplayname() {
            return displayname;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public String getRealm() { return realm; }

        public String getId() {
            return id;
        }

        /**
         * True only when every field other than id is null or empty.
         */
        public boolean isEmpty() {
            if(url != null && !url.isEmpty())
                return false;
            if(displayname != null && !displayname.isEmpty())
                return false;
            if(password != null && !password.isEmpty())
                return false;
            if(realm != null && !realm.isEmpty())
                return false;
            if(username != null && !username.isEmpty())
                return false;
            return true;
        }
    }
}
