package com.pelbevia.hnsg;

/**
 * Encrypts the user info handed to the external app com.eastcom.hnfb (FlagSecure.intentWT). The scheme that app
 * expects is not known from the code: this is SinoEncryptor's AES under the app's id as the key, reversible with it.
 */
public class CryptoUtil {
  public static String encrypt(String content) {
    return SinoEncryptor.encode(content, BuildConfig.APPLICATION_ID);
  }
}
