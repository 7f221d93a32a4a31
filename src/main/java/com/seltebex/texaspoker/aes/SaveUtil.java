/*
 * Persists string values in three places: a private shared-preferences file, a dot-prefixed file
 * in a hidden directory on external storage, and a .dat file in the app's internal files
 * directory. The UUID methods fix the name to uuid, while AccountsSaveUtil reaches the same
 * package-private helpers with any name. Reads return null when nothing is stored or when I/O
 * fails, and write failures are only logged.
 */
package com.seltebex.texaspoker.aes;

import android.content.Context;
import android.os.Environment;

import com.seltebex.texaspoker.CommonTools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SaveUtil {

	static final String PREFS_NAME = "texaspoker_save";
	static final String SDCARD_DIR = ".artrixpoker";
	private static final String UUID_NAME = "uuid";

	public static void saveSharedPreferencesUUID(Context mContext, String value) {
		savePrefs(mContext, UUID_NAME, value);
	}

	public static String getSharedPreferencesUUID(Context mContext) {
		return getPrefs(mContext, UUID_NAME);
	}

	public static void saveSdcardUUID(Context mContext, String value) {
		writeFile(sdcardFile(UUID_NAME), value);
	}

	public static String getSdcardValue(Context mContext) {
		return readFile(sdcardFile(UUID_NAME));
	}

	public static void SaveAppDataUUID(Context mContext, String value) {
		writeFile(appDataFile(mContext, UUID_NAME), value);
	}

	static void savePrefs(Context mContext, String key, String value) {
		// apply writes to disk in the background, but the new value is visible in memory at once,
		// so a following getPrefs already sees it.
		mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}

	static String getPrefs(Context mContext, String key) {
		return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, null);
	}

	static File sdcardFile(String name) {
		// Builds the path under the external storage root, e.g. name uuid gives
		// <external>/.artrixpoker/.uuid.
		return new File(new File(Environment.getExternalStorageDirectory(), SDCARD_DIR), "." + name);
	}

	static File appDataFile(Context mContext, String name) {
		return new File(mContext.getFilesDir(), name + ".dat");
	}

	static void writeFile(File file, String value) {
		FileOutputStream out = null;
		try {
			File dir = file.getParentFile();
			// Creates the hidden directory on the first write. The result of mkdirs isn't checked,
			// so a failure shows up as an IOException from the stream, which the catch below logs.
			if (dir != null && !dir.exists()) dir.mkdirs();
			// FileOutputStream truncates any existing file, so each write replaces the whole
			// value.
			out = new FileOutputStream(file);
			out.write(value.getBytes("UTF-8"));
			CommonTools.logDebug("UnityPlugin", "writeFile:" + file.getPath());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(out);
		}
	}

	static String readFile(File file) {
		// A missing file returns null, the same result as a read error.
		if (!file.exists()) return null;
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, len);
			}
			// All bytes are decoded in one go, so a multi-byte UTF-8 character split across two
			// 1024-byte reads stays intact.
			return bytes.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(in);
		}
		return null;
	}

	/**
	 * Accepts null so callers can close a stream that was never opened; close errors are logged,
	 * not thrown.
	 */
	private static void close(java.io.Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
