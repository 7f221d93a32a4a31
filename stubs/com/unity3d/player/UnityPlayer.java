// Stand-in for the Unity engine's UnityPlayer: the host that loads this plug-in.
// The host sets currentActivity; a message to the game is written as one log line
// with tag "Unity": gameObject.method(message).
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
