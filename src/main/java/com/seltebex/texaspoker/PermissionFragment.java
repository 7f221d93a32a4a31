/*
 * Runs one runtime permission request for Unity. PermissionsUtils.requestPermission adds this
 * fragment with the permission name in its arguments, and onStart asks the system for it. The
 * result callback then reports granted, denied or denied-never-ask to the Unity object
 * "DontDestory" through UnitySendMessage, and the fragment removes itself.
 */
package com.seltebex.texaspoker;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class PermissionFragment extends Fragment {
    public static final int PERMISSIONS_REQUEST_CODE = 1;

    @Override
    public void onStart() {
        super.onStart();
        // Relies on the creator having set arguments that hold the permission name under the key
        // "PermissionKey".
        Bundle bundle = getArguments();//得到权限的key
        String permissionstr = bundle.getString("PermissionKey");
        this.requestPermissions(new String[]{permissionstr}, PERMISSIONS_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSIONS_REQUEST_CODE) {
            return;
        }

        // An empty result is reported as OnGranter with an empty string and returns early, which
        // skips the removal at the end.
        if (permissions == null || permissions.length == 0 || grantResults == null || grantResults.length == 0) {
            UnityPlayer.UnitySendMessage("DontDestory", "OnGranter", "");
            return;
        }

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            //同意授权
            //通信
            UnityPlayer.UnitySendMessage("DontDestory", "OnGranter", permissions[0]);
            CommonTools.logDebug("UnityPlugin","OnGranter:" + permissions[0]);
        } else {
            // Only the first permission is examined. If the system would still show a rationale,
            // the user can be asked again, so OnDenied is sent; otherwise it is OnDeniedNeverAsk.
            if (this.shouldShowRequestPermissionRationale(permissions[0])) {
                //拒绝授权
                //通信
                UnityPlayer.UnitySendMessage("DontDestory", "OnDenied", permissions[0]);
                CommonTools.logDebug("UnityPlugin","OnDenied:" + permissions[0]);
            } else {
                //拒绝不再提醒
                //通信
                UnityPlayer.UnitySendMessage("DontDestory", "OnDeniedNeverAsk", permissions[0]);
                CommonTools.logDebug("UnityPlugin","OnDeniedNeverAsk:" + permissions[0]);
            }
        }
        // Removes itself through the current Unity activity's fragment manager, so a request that
        // gets an answer leaves no fragment attached.
        FragmentTransaction fragmentTransaction = UnityPlayer.currentActivity.getFragmentManager().beginTransaction();
        fragmentTransaction.remove(this);
        fragmentTransaction.commit();
    }

}
