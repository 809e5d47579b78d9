/*
 * Derives two per-device strings from ANDROID_ID and caches them as "id" and "sid" settings in
 * DBHelper. Each getter opens and closes a DBHelper to look up its key and only on a miss hashes
 * ANDROID_ID and stores the result. getID returns uppercase hex of a double MD5; getSecureID
 * returns URL-safe Base64 of a single MD5, which DBHelper uses as the secret for server fields.
 */
package com.garrivik.proxmoxclient.helpers;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceIdHelper {

    public static String getID(Context context){
        DBHelper dbHelper = new DBHelper(context);
        String id = dbHelper.getSettingsValue("id");
        dbHelper.close();
        if(id != null)
            return id;
        id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Two MD5 rounds give 16 bytes, so the id is 32 hex characters.
        String hashed = bytesToHex(MD5_Hash(MD5_Hash(id.getBytes())));
        dbHelper = new DBHelper(context);
        dbHelper.setSetting("id", hashed);
        dbHelper.close();
        return hashed;
    }

    public static String getSecureID(Context context){
        DBHelper dbHelper = new DBHelper(context);
        String id = dbHelper.getSettingsValue("sid");
        dbHelper.close();
        if(id != null)
            return id;
        id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Without NO_WRAP or NO_PADDING the 16 bytes become 24 characters ending "==" plus a
        // newline, and that exact text is the secret, so changing the flags would leave stored
        // servers unreadable.
        String hashed = Base64.encodeToString(MD5_Hash(id.getBytes()), Base64.URL_SAFE);
        dbHelper = new DBHelper(context);
        dbHelper.setSetting("sid", hashed);
        dbHelper.close();
        return hashed;
    }

    public static byte[] MD5_Hash(byte[] bytes) {

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            DebugUtils.e("MD5", "error while generating md5", e);
        }
        md.update(bytes, 0, bytes.length);

        return md.digest();
    }

    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte gives two digits, high nibble first; masking with 0xFF keeps negative bytes
     * positive, so byte -1 becomes 255 and then "FF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
