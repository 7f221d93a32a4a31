/*
 * Stores and reads named string values through SaveUtil's helpers: in the shared preferences, in a
 * hidden file on external storage, or in an app-private file.
 */
package com.seltebex.texaspoker.aes;

import android.content.Context;

public class AccountsSaveUtil {

	/**
	 * The value comes before the name here, while SaveUtil.savePrefs takes the key first, so the
	 * arguments are swapped on the way through.
	 */
	public static void saveSharedPreferences(Context mContext, String value, String name) {
		SaveUtil.savePrefs(mContext, name, value);
	}

	public static String getSharedPreferences(Context mContext, String name) {
		return SaveUtil.getPrefs(mContext, name);
	}

	public static void saveSdcardData(Context mContext, String value, String name) {
		SaveUtil.writeFile(SaveUtil.sdcardFile(name), value);
	}

	public static String getSdcardData(Context mContext, String name) {
		return SaveUtil.readFile(SaveUtil.sdcardFile(name));
	}

	public static void SaveAppDataUUID(Context mContext, String value, String name) {
		SaveUtil.writeFile(SaveUtil.appDataFile(mContext, name), value);
	}
}
