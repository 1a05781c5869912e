/*
 * Checks which identifier Device.Device_id gives, reading through the current Unity activity. It
 * gives slot zero's telephony id when READ_PHONE_STATE is granted and ANDROID_ID otherwise, and
 * fixed strings when both ids are missing or no activity is current. setUp installs a fresh
 * activity and stores ANDROID_ID, and each test then varies the permission, the slot-zero id or
 * the activity.
 */
package ru.mivimex.alnorex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    private static final String IMEI = "356938035643809";

    private Activity unity;
    private ShadowTelephonyManager telephony;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;
        telephony = shadowOf((TelephonyManager) unity.getSystemService(Context.TELEPHONY_SERVICE));
        resolver = unity.getContentResolver();
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "android-id");
    }

    @Test
    public void telephonyIdOfSlotZeroWhenPhoneStateIsGranted() {
        shadowOf(unity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        telephony.setDeviceId(0, IMEI);
        assertEquals(IMEI, Device.Device_id());
    }

    @Test
    public void androidIdWhenPhoneStateIsNotGranted() {
        // Robolectric grants no permission unless told, so the slot-zero id is set here yet passed
        // over.
        telephony.setDeviceId(0, IMEI);
        assertEquals("android-id", Device.Device_id());
    }

    @Test
    public void fallbacksForThePlaceholderAndForMissingIds() {
        shadowOf(unity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Although the permission is granted, this particular telephony id is passed over in
        // favour of ANDROID_ID.
        telephony.setDeviceId(0, "004999010640000");
        assertEquals("android-id", Device.Device_id());

        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, null);
        telephony.setDeviceId(0, null);
        // With both ids null, a fixed string comes back instead of null.
        assertEquals("0000000000000_wtf_0000000000000", Device.Device_id());

        UnityPlayer.currentActivity = null;
        // With no current activity, a different fixed string is returned.
        assertEquals("000000000_no_activity_000000000", Device.Device_id());
    }
}
