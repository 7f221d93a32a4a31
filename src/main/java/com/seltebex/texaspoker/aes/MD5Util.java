/*
 * Returns the MD5 digest of a string's UTF-8 bytes as 32 lowercase hex digits, or null if hashing
 * fails.
 */
package com.seltebex.texaspoker.aes;

import java.math.BigInteger;
import java.security.MessageDigest;

public class MD5Util {

	public static String getMD5Str(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			// Signum 1 keeps the number non-negative, and %032x restores leading zeros, e.g. a
			// digest starting 0x0a prints as "0a…", not "a…".
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
