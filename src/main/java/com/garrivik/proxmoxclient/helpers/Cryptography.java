package com.garrivik.proxmoxclient.helpers;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Both methods derive the AES key the same way, so text encrypted with a secret decrypts only with
 * that same secret. Encrypt writes AES/GCM with a random IV; Decrypt also reads the older ECB text.
 */
public class Cryptography {
    private static final int IV_LENGTH = 12;

    public static String Decrypt(String data, String secret) throws Exception {
        byte[] secretkey = secret.getBytes("UTF-8");
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        secretkey = sha.digest(secretkey);
        // The 32-byte SHA-256 digest is cut to its first 16 bytes, giving a 128-bit AES key.
        secretkey = Arrays.copyOf(secretkey, 16);
        SecretKeySpec secretKeySpec = new SecretKeySpec(secretkey, "AES");
        byte[] enc = Base64.decode(data.getBytes("UTF-8"), Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] utf8;
        try {
            // The IV comes first, then the ciphertext with its tag.
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new GCMParameterSpec(128, enc, 0, IV_LENGTH));
            utf8 = cipher.doFinal(enc, IV_LENGTH, enc.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            // Text written before, with the provider's default "AES" transformation (ECB).
            cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            utf8 = cipher.doFinal(enc);
        }
        return new String(utf8);
    }

    public static String Encrypt(String data, String key) throws Exception {
        byte[] secretkey = key.getBytes("UTF-8");
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        secretkey = sha.digest(secretkey);
        secretkey = Arrays.copyOf(secretkey, 16);
        SecretKeySpec secretKeySpec = new SecretKeySpec(secretkey, "AES");
        // A fresh random IV each time, so equal plaintexts give different ciphertexts.
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new GCMParameterSpec(128, iv));
        // Plaintext is encoded with the platform default charset, matching the default-charset
        // String built in Decrypt.
        byte[] sealed = cipher.doFinal(data.getBytes());
        byte[] enc = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
        System.arraycopy(sealed, 0, enc, IV_LENGTH, sealed.length);
        return new String(Base64.encode(enc, Base64.NO_WRAP), "UTF-8");
    }
}
