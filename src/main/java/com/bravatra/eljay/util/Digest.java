package com.bravatra.eljay.util;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Digest {

	/**
	 * Cached per instance; MessageDigest is not thread-safe, so one Digest must not hash on two
	 * threads at once.
	 */
	private MessageDigest mdDigest = null; 
	
	/**
	 * Create a lowercase hex MD5 digest of the input string passed to the method.
	 * @param dataToDigest - Data you wish to encode.
	 * @return the hex digest, or an empty string if MD5 is unavailable
	 */
	public String md5Hex(String dataToDigest) {
		
		if ( mdDigest == null ) {
			try { 
				mdDigest = MessageDigest.getInstance("MD5");
			} catch ( NoSuchAlgorithmException e ) {
				Log.d("Digest", "MD5 unavailable on this platform, something is very wrong.");
				return "";
			}
		}

		// getBytes() uses the platform default charset.
		mdDigest.update(dataToDigest.getBytes());
        StringBuffer hexString = new StringBuffer();
        byte[] digest = mdDigest.digest();
        mdDigest.reset();
        // Each byte yields exactly two hex digits, so the 16 MD5 bytes give 32 characters; 0x0a
        // becomes "0a", not "a".
        for (byte b : digest) {
        	// high nibble first, then low nibble, one hex digit each
        	int highNibble = b >>> 4 & 0xf;
        	try {
        		hexString.append(Integer.toHexString(highNibble));
        		hexString.append(Integer.toHexString(b & 0xf));
        	} catch (Exception e) {
        		Log.d("Digest", "Exception occurred while adding bytes.");
        		e.printStackTrace();
        	}
        }
        return hexString.toString();
	}
}
