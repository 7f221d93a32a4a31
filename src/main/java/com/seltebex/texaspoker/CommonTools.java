/*
 * Holds two static helpers: one reports whether an app with a given package name is installed, and
 * the other writes debug logs only when a shared flag is on.
 */
package com.seltebex.texaspoker;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class CommonTools {
    /**
     * Shared switch for logDebug; while it is false, every logDebug call writes nothing.
     */
    public static boolean isDebug = false;

    /**
     * Asks the package manager for the package info with no extra flags; a NameNotFoundException
     * means the app is not installed and gives false.
     */
    public static boolean isApkAvailable(Context context, String packageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false; // 没找到
        }
        return packageInfo != null;
    }

    public static void logDebug(String tag, String content)
    {
        if(isDebug)
            Log.d(tag, content);
    }
}
