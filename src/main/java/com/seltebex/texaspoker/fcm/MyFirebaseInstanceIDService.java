/*
 * Forwards each refreshed FCM registration token to the Unity side of the app.
 */
package com.seltebex.texaspoker.fcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.seltebex.texaspoker.CommonTools;
import com.unity3d.player.UnityPlayer;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
	private static final String TAG = "UnityPlugin";

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        CommonTools.logDebug(TAG, "FCM-------------Refreshed token: " + refreshedToken);
        // Sends the token to the Unity object "DontDestory", method "GetGcmId"; both names must
        // match the scene exactly.
        UnityPlayer.UnitySendMessage("DontDestory", "GetGcmId", refreshedToken);
    }
}
