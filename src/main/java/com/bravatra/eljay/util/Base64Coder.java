/*
 * Thin wrappers over android.util.Base64 with NO_WRAP on both sides, so the text has no line
 * breaks and decode expects none.
 */
package com.bravatra.eljay.util;

import android.util.Base64;

/**
 * Base64 text for binary data stored in text columns and preferences.
 */
public class Base64Coder {
	
	/**
	 * Encodes the first length bytes of in, without line breaks.
	 */
	public static char[] encode(byte[] in, int length) {
		return Base64.encodeToString(in, 0, length, Base64.NO_WRAP).toCharArray();
	}
	
	public static byte[] decode(String s) {
		return Base64.decode(s, Base64.NO_WRAP);
	}
}
