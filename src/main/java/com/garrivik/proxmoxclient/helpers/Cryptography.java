package com.garrivik.proxmoxclient.helpers;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Both methods derive the AES key the same way, so text encrypted with a secret decrypts only with
 * that same secret.
 */
public class Cryptography {
    public static String Decrypt(String data, String secret) throws Exception {
        byte[] secretkey = secret.getBytes("UTF-8");
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        secretkey = sha.digest(secretkey);
        // The 32-byte SHA-256 digest is cut to its first 16 bytes, giving a 128-bit AES key.
        secretkey = Arrays.copyOf(secretkey, 16);
        SecretKeySpec secretKeySpec = new SecretKeySpec(secretkey, "AES");
        byte[] enc = Base64.decode(data.getBytes("UTF-8"), Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
        byte[] utf8 = cipher.doFinal(enc);
        return new String(utf8);
    }

    public static String Encrypt(String data, String key) throws Exception {
        byte[] secretkey = key.getBytes("UTF-8");
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        secretkey = sha.digest(secretkey);
        secretkey = Arrays.copyOf(secretkey, 16);
        SecretKeySpec secretKeySpec = new SecretKeySpec(secretkey, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        // Plaintext is encoded with the platform default charset, matching the default-charset
        // String built in Decrypt.
        byte[] enc = cipher.doFinal(data.getBytes());
        return new String(Base64.encode(enc, Base64.NO_WRAP), "UTF-8");
    }
}
