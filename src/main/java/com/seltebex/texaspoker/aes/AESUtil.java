/*
 * Decrypts Base64 text with AES in ECB mode and PKCS5 padding under a fixed key, and returns the
 * plaintext decoded as UTF-8.
 */
package com.seltebex.texaspoker.aes;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
	private static final String KEY = "TexasPokerOldKey";

	public static String decrypt(String content) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"));
		// Base64.DEFAULT accepts input with line breaks; a wrong key or corrupt input makes
		// doFinal throw, and the exception reaches the caller.
		byte[] data = cipher.doFinal(Base64.decode(content, Base64.DEFAULT));
		return new String(data, "UTF-8");
	}
}
