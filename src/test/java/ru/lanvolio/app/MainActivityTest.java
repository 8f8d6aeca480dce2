/*
 * Checks under Robolectric that starting MainActivity through AppHost registers three plugins,
 * tags the WebView user agent once, requests location and notification permissions only when they
 * are missing, and sends bar-height CSS variables to the page, which are read back from
 * AppHost.scripts.
 */
package ru.lanvolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersPluginsTagsUserAgentAsksMissingPermissionsAndSendsBarHeights() {
        MainActivity activity = AppHost.start();

        for (String plugin : new String[] {"LanvolioPermissions", "LanvolioGps", "LanvolioFiles"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        String userAgent = activity.getBridge().getWebView().getSettings().getUserAgentString();
        assertTrue(userAgent, userAgent.endsWith(" LanvolioAndroid/1.0"));
        // The first and last positions are equal only if the tag appears once, so adding it twice
        // on start would fail here.
        assertEquals(userAgent.indexOf("LanvolioAndroid/"), userAgent.lastIndexOf("LanvolioAndroid/"));
        // List equality also fixes the request order: fine location, coarse location, then
        // notifications.
        assertEquals(
            Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS),
            Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Runs pending main-looper tasks so scripts queued after start reach AppHost.scripts
        // before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(AppHost.scripts.stream().anyMatch(script -> script.contains("--android-status-bar")
            && script.contains("--status-bar-height") && script.contains("--android-nav-bar")
            && script.contains("--bottom-safe-height")));
    }

    @Test
    public void startAsksNothingWhenAllPermissionsAreHeld() {
        // With all three permissions granted beforehand, a null last request shows start asks for
        // nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        assertNull(shadowOf(AppHost.start()).getLastRequestedPermission());
    }
}
