/*
 * Gives Unity checks and requests for one runtime permission at a time. hasPermission only checks.
 * isPermissionGranter also acts when the permission is missing: it either sends OnRationale to
 * Unity or starts a request. requestPermission attaches a PermissionFragment to the current Unity
 * activity, and that fragment makes the request and reports the answer later. An empty name, or a
 * platform below API 23 where permissions are granted at install, counts as granted.
 */
package com.seltebex.texaspoker;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

public class PermissionsUtils {
    //判断授权是否已经同意
    public static boolean isPermissionGranter(String requestPermission) {
        // The result stays false whenever the permission is not yet granted, even when a request
        // is started, because the answer arrives later through PermissionFragment.
        boolean result = false;
        if (TextUtils.isEmpty(requestPermission)) {
            return true;
        }
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        } else {
            if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, requestPermission) == PackageManager.PERMISSION_GRANTED) {
                result = true;
            } else {
                // If the system advises explaining the permission, Unity is told to show its own
                // prompt via OnRationale, and no request is made here.
                if (ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity, requestPermission)) {
                    //通信 拒绝提示框
                    UnityPlayer.UnitySendMessage("DontDestory", "OnRationale", requestPermission);
                    CommonTools.logDebug("UnityPlugin", "OnRationale:" + requestPermission);
                } else {
                    requestPermission(requestPermission);
                }
            }

        }
        return result;
    }

    /**
     * Runs the same checks as isPermissionGranter with no side effects: it sends no message to
     * Unity and starts no request.
     */
    public static boolean hasPermission(String requestPermission) {
        boolean result = false;
        if (TextUtils.isEmpty(requestPermission)){
            result = true;
        } else {
            if (Build.VERSION.SDK_INT < 23) {
                result = true;
            } else {
                result = ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, requestPermission) == PackageManager.PERMISSION_GRANTED;
            }
        }
        return result;
    }

    //请求指定权限
    public static void requestPermission(String requestPermission) {
        // An empty name is answered at once with OnGranter and an empty string, which matches how
        // PermissionFragment reports an empty result.
        if (TextUtils.isEmpty(requestPermission)) {
            //通信
            UnityPlayer.UnitySendMessage("DontDestory", "OnGranter", "");
            return;
        }
        //动态添加一个 PermissionFragment
        FragmentManager fragmentManager = UnityPlayer.currentActivity.getFragmentManager();
        PermissionFragment permissionFragment = new PermissionFragment();
        //向PermissionFragment添加要申请的权限
        Bundle bundle = new Bundle();
        bundle.putString("PermissionKey", requestPermission);//请求指定需要的权限
        permissionFragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Container id 0 adds the fragment with no view, since only its lifecycle is needed;
        // onStart then fires the request once the commit has run.
        fragmentTransaction.add(0, permissionFragment);
        fragmentTransaction.commit();
    }
}
