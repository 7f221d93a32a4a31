/*
 * Encrypts and decrypts strings with AES in CBC mode and PKCS5 padding under a fixed key and IV,
 * carrying the ciphertext as single-line Base64. decrypt exactly reverses encrypt, and both build
 * their cipher through getCipher.
 */
package com.seltebex.texaspoker.aes;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtilNew {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String KEY = "ArtrixPoker@2018";
	private static final String IV = "SeltebexTexasIV1";

	/**
	 * A new Cipher is built on every call, so callers on different threads never share cipher
	 * state.
	 */
	private static Cipher getCipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"),
				new IvParameterSpec(IV.getBytes("UTF-8")));
		return cipher;
	}

	public static String encrypt(String content) throws Exception {
		byte[] data = getCipher(Cipher.ENCRYPT_MODE).doFinal(content.getBytes("UTF-8"));
		// NO_WRAP keeps the output on one line and matches the NO_WRAP decode in decrypt.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static String decrypt(String content) throws Exception {
		byte[] data = getCipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(content, Base64.NO_WRAP));
		return new String(data, "UTF-8");
	}
}
