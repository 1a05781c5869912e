/*
 * Returns an identifier for the device. It uses the IMEI from TelephonyManager when
 * READ_PHONE_STATE is granted, otherwise Settings.Secure.ANDROID_ID. If both fail, it returns a
 * zero-padded placeholder from GetFailedId that carries a short reason.
 */
package ru.mivimex.alnorex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

public final class Device
{
	public static String Device_id()
    {
        String device_id = null;
        Activity activity = AlnorexUtility.GetUnityActivity();
        if(activity == null) return GetFailedId("no_activity");
        // Without the permission the telephony lookup is skipped entirely. The catch below still
        // handles a SecurityException thrown by getDeviceId, leaving device_id null so the
        // fallback runs.
        int permLevel = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
        if(permLevel == PackageManager.PERMISSION_GRANTED)
        {
            try
            {
                TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                if(tm != null)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // From API 23 the IMEI of slot 0 is read; earlier versions use the
                        // no-argument call.
                        device_id = tm.getDeviceId(0);

                    } else {
                        device_id = tm.getDeviceId();
                    }
                }
            }
            catch (SecurityException ex)
            {
                Log.d("Alnorex","Device ID Security Exception " + ex.toString());
            }
        }

        // Fall back to ANDROID_ID when no usable IMEI is available
        if(device_id == null || device_id.length() == 0 || device_id.equals("004999010640000"))
        {
            device_id = Settings.Secure.getString(activity.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // device_id is null here only when the ANDROID_ID lookup also returned null.
        if(device_id == null)
        {
            return GetFailedId("wtf");
        }
        else
        {
            return device_id;
        }
    }

    // Builds a 32-char id of zeros with the error message in the middle
    private static String GetFailedId(String message)
    {
        String error = "_";
        if(message == null)
        {
            error += "";
        }
        else
        {
            error += message;
        }
        error += "_";
        // The error part is capped at 28 characters, so at least two zeros pad each side. For
        // "no_activity", the error part is "_no_activity_" (13 chars) and (32-13)/2 = 9 zeros go
        // on each side, 31 characters in all. Integer division drops one character for odd
        // lengths, while a 28-char part gives 2+28+2 = 32.
        if(error.length() > 6+22)
        {
            error = error.substring(0,6+22);
        }
        String fullid = "00000000000000000000000000000000";
        fullid = fullid.substring(0,(32-error.length())/2);
        return fullid+error+fullid;
    }
}
