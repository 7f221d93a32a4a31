/*
 * Supplies two identifiers: the device's Settings.Secure ANDROID_ID and a random version 4 UUID
 * that is new on every call.
 */
package com.seltebex.texaspoker.aes;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public class UniqueIdUtil {

	public static String getAndroidId(Context mContext) {
		return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getRandomUUID() {
		return UUID.randomUUID().toString();
	}
}
