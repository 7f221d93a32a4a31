/*
 * Builds a per-device UUID, stores it as an encrypted, digest-checked string and reads it back,
 * and applies the same encoding to account records. The UUID is hashed from the Android ID and
 * wrapped as JSON. It is then encrypted by AESUtilNew and prefixed with AESNEWTAG plus the MD5Util
 * digest of the ciphertext. SaveUtil writes the result to shared preferences, to external storage
 * when permitted, and to app data. Reading prefers shared preferences, then external storage, and
 * picks the tagged or the untagged legacy parser by prefix; any failure falls back to computing
 * the UUID afresh.
 */
package com.seltebex.texaspoker.aes;

import android.content.Context;
import android.text.TextUtils;

import com.seltebex.texaspoker.CommonTools;
import com.seltebex.texaspoker.PermissionsUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.UUID;

public class UUIDUtilsNew {

	/**
	 * Marks the newer format, and parseSaveDataNew strips exactly its length (11 characters)
	 * before splitting the key from the ciphertext; values saved under another tag no longer pass
	 * the prefix check in getUUIDFromSave.
	 */
	public static final String AESNEWTAG = "ARTRIXPOKER";
	private static String getJson(HashMap<String, String>map) {
		return JsonUtil.createJson(map);
	}
	
	/**
	 * Yields JSON with a single "uuid" entry, or the JSON of an empty map when getUUID returns an
	 * empty string.
	 */
	public static String getJson(Context mContext) {
		HashMap<String, String>map = new HashMap<String, String>();
		String uuid = getUUID(mContext);
		CommonTools.logDebug("UnityPlugin", "getJsonuuid:"+uuid);
		if (!TextUtils.isEmpty(uuid)) {
			map.put("uuid", uuid);
		}
		return getJson(map);
	}
	/**
	 * Returns null for empty input or when encryption throws; callers treat null as nothing to
	 * store.
	 */
	private static String getAESJson(String json) {
		if (TextUtils.isEmpty(json)) return null;
		String aesJson = null;
		try {
			aesJson = AESUtilNew.encrypt(json);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return aesJson;
	}
	
	/**
	 * Output layout is tag, then a 32-character digest key, then ciphertext, so the ciphertext
	 * starts at index 43; parseSaveDataNew undoes exactly this split and assumes the digest is 32
	 * characters.
	 */
	public static String getMd5JsonNew(String json) {
		CommonTools.logDebug("UnityPlugin", "getMd5Json:"+json);
		String aesJson = getAESJson(json);
		CommonTools.logDebug("UnityPlugin", "getAESJson:"+aesJson);
		if (TextUtils.isEmpty(aesJson)) return null;
		String md5Str = MD5Util.getMD5Str(aesJson);
		CommonTools.logDebug("UnityPlugin", "getMD5Str:"+md5Str);
		return AESNEWTAG + new StringBuilder(String.valueOf(md5Str)).append(aesJson).toString();
	}
	
	public static void saveUUID(Context mContext) {
		saveUUID(mContext, getJson(mContext));
	}
	/**
	 * Writes the same encoded string to every store so getCheckUUIDNew can still find it in
	 * external storage when shared preferences are empty; external storage is written only with
	 * write permission.
	 */
	private static void saveUUID(Context mContext, String json) {
		String md5Str = getMd5JsonNew(json);
		if (TextUtils.isEmpty(md5Str)) return;
		
		CommonTools.logDebug("UnityPlugin", "saveUUID:"+md5Str);
		SaveUtil.saveSharedPreferencesUUID(mContext, md5Str);
		if (PermissionsUtils.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
			SaveUtil.saveSdcardUUID(mContext, md5Str);
		}
		SaveUtil.SaveAppDataUUID(mContext, md5Str);
	}
	
	/**
	 * Legacy untagged format: the first 32 characters must equal the digest of the rest, and only
	 * then is the rest decrypted with AESUtil; a mismatch or decryption error gives null, and
	 * input shorter than 32 characters throws from substring.
	 */
	public static String parseSaveData(String md5Str) {
		if (TextUtils.isEmpty(md5Str)) return null;
		String keyStr = md5Str.substring(0, 32);
		String aesStr = md5Str.substring(32);
		if (keyStr.equals(MD5Util.getMD5Str(aesStr))) {
			
			try {
				return AESUtil.decrypt(aesStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Any exception, including one from short input in parseSaveData, is caught and yields null.
	 */
	public static String parseUUID(String json) {
		try {
			String saveData = parseSaveData(json);
			if (TextUtils.isEmpty(saveData)) return null;
			HashMap<String, String>map = JsonUtil.parseJson(saveData);
			if (map == null || !map.containsKey("uuid")) return null;
			return map.get("uuid");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	

    /**
     * Input shorter than the tag plus 32 characters throws from substring; parseUUIDNew catches
     * that.
     */
    public static String parseSaveDataNew(String md5Str) {
        if (TextUtils.isEmpty(md5Str)) return null;
        md5Str =md5Str.substring(AESNEWTAG.length());

        String keyStr = md5Str.substring(0, 32);
        String aesStr = md5Str.substring(32);

        if (keyStr.equals(MD5Util.getMD5Str(aesStr))) {

            try {
                return AESUtilNew.decrypt(aesStr);
            } catch (java.lang.Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static String parseUUIDNew(String json) {
        try {
            String saveData = parseSaveDataNew(json);
            if (TextUtils.isEmpty(saveData)) return null;
            HashMap<String, String>map = JsonUtil.parseJson(saveData);
            if (map == null || !map.containsKey("uuid")) return null;
            return map.get("uuid");
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Name-based UUID from "android" plus the Android ID, so the same ID always maps to the same
     * value; when the ID is empty a random UUID goes into the name and the result differs on every
     * call.
     */
    public static String getUUID(Context mContext) {
		String androidId = UniqueIdUtil.getAndroidId(mContext);
		String para = "android";
		if (TextUtils.isEmpty(androidId)) {
			para += UniqueIdUtil.getRandomUUID();
		} else {
			para += androidId;
		}
		
		try {
			return UUID.nameUUIDFromBytes(para.getBytes("UTF-8")).toString().toLowerCase();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return para;
	}
	
	
	/**
	 * Only shared preferences and, with permission, external storage are read here; if both are
	 * empty, getUUIDFromSave recomputes the UUID.
	 */
	public static String getCheckUUIDNew(Context mContext) {
		String localStr = SaveUtil.getSharedPreferencesUUID(mContext);
		if (TextUtils.isEmpty(localStr)) {
			if (PermissionsUtils.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
				localStr = SaveUtil.getSdcardValue(mContext);
			}
		}
		String uuid = getUUIDFromSave(mContext, localStr);
		CommonTools.logDebug("UnityPlugin", "getCheckUUIDNew: "+ uuid);
		return uuid;
	}
	
	/**
	 * Tagged values go to parseUUIDNew and others to the legacy parser; an absent or unreadable
	 * value falls back to getUUID, whose result always contains at least "android", so this never
	 * returns empty.
	 */
	public static String getUUIDFromSave(Context mContext, String outValue) {
		String uuid = null;
		if (!TextUtils.isEmpty(outValue)) {
			if (outValue.startsWith(AESNEWTAG)) {
				uuid = parseUUIDNew(outValue);
			}else{
                uuid = parseUUID(outValue);
			}
			if (TextUtils.isEmpty(uuid)) {
				 uuid = getUUID(mContext);
			}
		}else{
			uuid = getUUID(mContext);
		}
		return uuid;
	}
	
	
	/**
	 * The account ID itself, not JSON, is encrypted and tagged, and that encoded string goes to
	 * AccountsSaveUtil with userData; an empty ID encrypts to null and nothing is saved.
	 */
	public static void saveAccountsData(Context mContext, String accountsID, String userData) {
		String md5Str = getMd5JsonNew(accountsID);
		if (TextUtils.isEmpty(md5Str)) return;
		AccountsSaveUtil.saveSharedPreferences(mContext, md5Str,userData);
		if (PermissionsUtils.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
			AccountsSaveUtil.saveSdcardData(mContext, md5Str,userData);
		}
		AccountsSaveUtil.SaveAppDataUUID(mContext, md5Str,userData);
	}
	
	
	/**
	 * Returns "" when nothing is stored, or null when a stored value fails the digest check or
	 * decryption.
	 */
	public static String getAccountsData(Context mContext, String accountsID) {
		String data = "";
		String outValue = AccountsSaveUtil.getSharedPreferences(mContext, accountsID);
		if (TextUtils.isEmpty(outValue)) {
			if (PermissionsUtils.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
				outValue = AccountsSaveUtil.getSdcardData(mContext,accountsID);
			}
		}
		if (!TextUtils.isEmpty(outValue)) {
			data = parseSaveDataNew(outValue);
		}
		return data;
	}

	
}
