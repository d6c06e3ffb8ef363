/*
 * Robolectric tests of MainActivity. Building it requests permissions that include writing
 * external storage. Its Start button opens StartActivity with an ISLOGIC extra that depends on the
 * WiFi connection info. The permission test feeds results straight to onRequestPermissionsResult
 * and reads the static flags writeExternalEnable, bleEnable and readExternalEnable, which only
 * request code 104 changes.
 */
package com.telvatix.hs;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.telvatix.hs.activity.MainActivity;
import com.telvatix.hs.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static Intent clickStart(MainActivity activity) {
        TextView start = activity.findViewById(R.id.start);
        // Also checks the button's label before clicking it.
        assertEquals("Start", start.getText().toString());
        start.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startAsksForPermissionsAndOpensTheLiveViewByNetwork() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        Intent next = clickStart(activity);
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        // With no WiFi connection info set, ISLOGIC is 2.
        assertEquals(2, next.getIntExtra(MainActivity.ISLOGIC, 0));

        WifiInfo info = ShadowWifiInfo.newInstance();
        // Giving WiFi an address makes Start pass 1 on the same activity, so the value is chosen
        // at click time, not at creation.
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[]{(byte) 172, 16, 11, 7}));
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        assertEquals(1, clickStart(activity).getIntExtra(MainActivity.ISLOGIC, 0));
    }

    @Test
    public void permissionResultsSetTheFlagsPastAnUnhandledPermission() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int granted = PackageManager.PERMISSION_GRANTED, denied = PackageManager.PERMISSION_DENIED;
        // Flags are matched by permission name, not position: the fine location result sets
        // bleEnable.
        activity.onRequestPermissionsResult(104,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{granted, denied, granted});
        assertArrayEquals(new boolean[]{true, false, true},
                new boolean[]{MainActivity.writeExternalEnable, MainActivity.bleEnable, MainActivity.readExternalEnable});

        // Any other request code leaves the flags as they were, even for a denial.
        activity.onRequestPermissionsResult(7,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{denied});
        assertTrue(MainActivity.writeExternalEnable);
        // The first request asks for coarse location first; the flags after it are still set.
        activity.onRequestPermissionsResult(104,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{granted, granted, denied});
        assertTrue(MainActivity.bleEnable);
        // A later denial turns a flag back to false, so each flag follows the latest result for
        // its permission.
        assertFalse(MainActivity.writeExternalEnable);
    }
}
