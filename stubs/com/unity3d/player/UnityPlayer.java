/*
 * Stand-in for Unity's player, the host program that loads this plug-in; it is not rebuilt. It holds
 * only the field that the plug-in reads, and lies on the test class path alone, never in the jar.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

    /** The game's activity, set by whoever plays Unity's part. */
    public static Activity currentActivity;
}
