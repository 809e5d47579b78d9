/*
 * Checks signed purchase data against its signature with an RSA public key. verifyPurchase rejects
 * missing input, turns the encoded key into a PublicKey via generatePublicKey, and then calls
 * verify. verify decodes the signature and runs a SHA1withRSA check over the data. Key problems
 * surface as unchecked exceptions, while signature decoding and verification problems come back as
 * false.
 */
package com.garrivik.proxmoxclient.billing;

import android.text.TextUtils;
import android.util.Base64;

import com.garrivik.proxmoxclient.helpers.DebugUtils;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class Security {
    private static final String TAG = "IABUtil/Security";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    public Security() {
    }

    /**
     * All three strings must be non-empty. TextUtils.isEmpty treats null as empty, so a null
     * argument returns false before any key work. Exceptions from generatePublicKey are not caught
     * here and propagate to the caller.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if(!TextUtils.isEmpty(signedData) && !TextUtils.isEmpty(base64PublicKey) && !TextUtils.isEmpty(signature)) {
            PublicKey key = generatePublicKey(base64PublicKey);
            return verify(key, signedData, signature);
        } else {
            DebugUtils.e("IABUtil/Security", "Purchase verification failed: missing data.");
            return false;
        }
    }

    public static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            // Flag 0 is Base64.DEFAULT. A malformed key string makes Base64.decode throw
            // IllegalArgumentException, which is not caught in this method.
            byte[] keyBytes = Base64.decode(encodedPublicKey,0);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // X509EncodedKeySpec expects the DER-encoded SubjectPublicKeyInfo form of the key.
            return keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));
        } catch (NoSuchAlgorithmException noSuchAlgorithm) {
            throw new RuntimeException(noSuchAlgorithm);
        } catch (InvalidKeySpecException invalidKeySpec) {
            DebugUtils.e("IABUtil/Security", "Invalid key specification.");
            // Bad key bytes are rethrown as an unchecked IllegalArgumentException, so
            // verifyPurchase callers receive an exception rather than false.
            throw new IllegalArgumentException(invalidKeySpec);
        }
    }

    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            // A signature that cannot be Base64-decoded counts as a failed verification instead of
            // an exception.
            signatureBytes = Base64.decode(signature,0);
        } catch (IllegalArgumentException decodeError) {
            DebugUtils.e("IABUtil/Security", "Base64 decoding failed.");
            return false;
        }

        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // getBytes() uses the platform default charset, so the bytes checked must match the
            // bytes that were originally signed.
            sig.update(signedData.getBytes());
            if(!sig.verify(signatureBytes)) {
                DebugUtils.e("IABUtil/Security", "Signature verification failed.");
                return false;
            } else {
                return true;
            }
        } catch (NoSuchAlgorithmException noSuchAlgorithm) {
            DebugUtils.e("IABUtil/Security", "NoSuchAlgorithmException.");
        } catch (InvalidKeyException invalidKey) {
            DebugUtils.e("IABUtil/Security", "Invalid key specification.");
        } catch (SignatureException signatureError) {
            DebugUtils.e("IABUtil/Security", "Signature exception.");
        }

        // Reached only after one of the three caught exceptions; each of them counts as a failed
        // verification.
        return false;
    }
}
