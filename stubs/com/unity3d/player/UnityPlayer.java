// Stand-in for Unity's player class, which the Unity engine brings to the game. Not shipped in the jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** The game's activity, which Unity sets before the plugin is called. */
    public static Activity currentActivity;
}
