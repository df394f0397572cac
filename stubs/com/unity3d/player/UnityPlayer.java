// Stand-in for the Unity engine, the host that loads this plug-in; Unity itself is not rebuilt.
// It holds the activity the game runs in and logs each message sent to the game (tag "Unity").
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
