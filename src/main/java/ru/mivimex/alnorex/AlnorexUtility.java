/*
 * Fetches Unity's current activity by looking its player class up by name, so no compile-time
 * reference to Unity is needed; any failure is logged and gives null.
 */
package ru.mivimex.alnorex;

import android.app.Activity;
import android.util.Log;

public final class AlnorexUtility
{
    // Reads UnityPlayer.currentActivity via reflection; null when it can't be had
    public static Activity GetUnityActivity()
    {
        try
        {
            return (Activity) Class.forName("com.unity3d.player.UnityPlayer").getField("currentActivity").get(null);
        }
        catch (Exception ex)
        {
            Log.d("Alnorex", "Unity activity not found " + ex.toString());
            return null;
        }
    }
}
