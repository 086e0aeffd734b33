/*
 * encrypt draws a fresh 16-byte IV, encrypts the UTF-8 bytes with AES/CBC/PKCS5Padding and returns
 * Base64 of the IV followed by the cipher text. decrypt splits that layout apart again. Both build
 * the same key in getKey, so text made by encrypt decrypts in any later run.
 */
package com.bravatra.eljay.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of stored passwords: AES with a random IV kept in front of the cipher
 * text, the whole given as Base64 text.
 */
public class Cryptor {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	
	private static SecretKeySpec getKey() throws Exception {
		// The key is the first 16 bytes of a SHA-256 digest of a fixed string, giving AES-128, and
		// it is rebuilt on every call.
		byte[] key = MessageDigest.getInstance("SHA-256").digest("com.bravatra.eljay".getBytes(UTF8));
		return new SecretKeySpec(key, 0, 16, "AES");
	}
	
	public static String encrypt(String plain) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
		byte[] crypted = cipher.doFinal(plain.getBytes(UTF8));
		// For example, an 8-byte password pads to one 16-byte block, so out is 32 bytes and the
		// Base64 text is 44 characters.
		byte[] out = new byte[IV_LENGTH + crypted.length];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(crypted, 0, out, IV_LENGTH, crypted.length);
		return new String(Base64Coder.encode(out, out.length));
	}
	
	/**
	 * Throws IllegalArgumentException for text that encrypt did not make.
	 */
	public static String decrypt(String crypted) {
		try {
			byte[] in = Base64Coder.decode(crypted);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(in, 0, IV_LENGTH));
			return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), UTF8);
		} catch (Exception e) {
			throw new IllegalArgumentException("Unable to decrypt", e);
		}
	}
}
