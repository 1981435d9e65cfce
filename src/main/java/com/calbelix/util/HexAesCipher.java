/*
 * Encrypts and decrypts strings with AES and carries the ciphertext as uppercase hex text. Both
 * directions derive a 128-bit key by seeding a SHA1PRNG with the salt's bytes. Decrypt can recover
 * the text only when that derivation yields the same key for the same salt as it did during
 * encryption. Strings become bytes with the platform default charset in both directions.
 */
package com.calbelix.util;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class HexAesCipher {

	public static final String SALT = "YOUR_SALT_HERE";

	private static final String HEX_DIGITS = "0123456789ABCDEF";

	public static String encrypt(String salt, String source) throws Exception {
		byte[] key = generateKey(salt.getBytes());
		byte[] enc = aesEncrypt(key, source.getBytes());
		return bytesToHex(enc);
	}

	public static String decrypt(String salt, String cipher) throws Exception {
		byte[] key = generateKey(salt.getBytes());
		byte[] dec = aesDecrypt(key, hexToBytes(cipher));
		return new String(dec);
	}

	private static byte[] generateKey(byte[] seed) throws Exception {
		KeyGenerator kg = KeyGenerator.getInstance("AES");
		SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
		sr.setSeed(seed);
		kg.init(128, sr);
		return kg.generateKey().getEncoded();
	}

	private static byte[] aesEncrypt(byte[] key, byte[] original) throws Exception {
		SecretKeySpec sks = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, sks);
		return cipher.doFinal(original);
	}

	private static byte[] aesDecrypt(byte[] key, byte[] cipher) throws Exception {
		SecretKeySpec sks = new SecretKeySpec(key, "AES");
		Cipher cipher2 = Cipher.getInstance("AES");
		cipher2.init(Cipher.DECRYPT_MODE, sks);
		return cipher2.doFinal(cipher);
	}

	public static String toHex(String source) {
		return bytesToHex(source.getBytes());
	}

	public static String hexToString(String hex) {
		return new String(hexToBytes(hex));
	}

	public static byte[] hexToBytes(String hex) {
		// Reads the string as pairs of digits, and an odd trailing character is ignored, so "ABC"
		// gives one byte.
		int size = hex.length() / 2;
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			String s = hex.substring(i * 2, i * 2 + 2);
			// Integer.valueOf parses "FF" as 255 and byteValue wraps it to -1, so all 256 byte
			// values round-trip.
			bytes[i] = Integer.valueOf(s, 16).byteValue();
		}
		return bytes;
	}

	public static String bytesToHex(byte[] bytes) {
		// A null array yields an empty string rather than an exception.
		if (bytes == null) {
			return "";
		}
		final StringBuffer hexString = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			appendHexByte(hexString, bytes[i]);
		}
		return hexString.toString();
	}

	/**
	 * Appends the two hexadecimal digits of a byte.
	 *
	 * @param buf The {@link StringBuffer} to append to
	 * @param val The byte to put in hex
	 */
	private static void appendHexByte(final StringBuffer buf, final byte val) {
		// The 0x0F masks pick out each nibble even for negative bytes: -1 (0xFF) shifts to -1,
		// masks to 15 and prints "FF".
		buf.append(HEX_DIGITS.charAt((val >> 4) & 0x0F)).append(HEX_DIGITS.charAt(val & 0x0F));
	}

}
