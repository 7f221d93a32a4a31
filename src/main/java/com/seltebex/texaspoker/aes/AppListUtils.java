/*
 * Collects the package names of all packages the package manager reports as installed into a JSON
 * array string, and logs only their count.
 */
package com.seltebex.texaspoker.aes;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.seltebex.texaspoker.CommonTools;

import org.json.JSONArray;

public class AppListUtils {

	public static String GetAppList(Context mContext) {
		JSONArray array = new JSONArray();
		// Flag 0 asks for no extra PackageInfo fields, since only packageName is read.
		for (PackageInfo info : mContext.getPackageManager().getInstalledPackages(0)) {
			array.put(info.packageName);
		}
		CommonTools.logDebug("UnityPlugin", "GetAppList:" + array.length());
		return array.toString();
	}
}
