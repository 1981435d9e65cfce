package com.calbelix.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of stored texts (AES, hex output). The same text always gives the same
 * cipher text, so a store can look a key up by encrypting it again. Null stays null.
 */
public class EncryptUtils {
    private static final String TAG = "EncryptUtils";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public static String encrypt(String plain) {
        if (plain == null) return null;
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key());
            return HexAesCipher.bytesToHex(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A text that is not cipher text of this class is logged and returned as it is.
     */
    public static String decrypt(String encrypted) {
        if (encrypted == null) return null;
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key());
            return new String(cipher.doFinal(HexAesCipher.hexToBytes(encrypted)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Logger.warn(TAG, "Not an encrypted text: " + e.getMessage());
            return encrypted;
        }
    }

    private static SecretKeySpec key() throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(HexAesCipher.SALT.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }
}
