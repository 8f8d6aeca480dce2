/*
 * Checks the LanvolioPermissions plugin's replies and the settings screens it starts, using
 * Robolectric's shadowed application, package manager, power and usage-stats services. call() and
 * startable() start the activity lazily, so a test can change grants or device fields first, and
 * setting activity to null forces a fresh one. started() pops the next activity intent the app
 * launched. startable() turns on activity checking and registers only the named settings actions,
 * so each fallback the plugin takes when a screen can't start shows in the reply and the started
 * intent.
 */
package ru.lanvolio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class LanvolioPermissionsPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    /**
     * Starts the activity on first use so a test can change grants, power or device fields before
     * it; asserts success and returns the data object.
     */
    private JSONObject call(String method, String options) throws Exception {
        if (activity == null) activity = AppHost.start();
        JSONObject reply = AppHost.call(activity, "LanvolioPermissions", method, options);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.optJSONObject("data");
    }

    /**
     * Pops the next activity intent the app started, or null when there is none.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Marks this app's package as exempt from battery optimizations in the shadow power manager.
     */
    private void exempt() {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
            .setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    /** From here on, once the activity has started, only the screens made startable here can be started. */
    private void startable(String... actions) {
        if (activity == null) activity = AppHost.start();
        // With checks on, starting an intent that resolves to no registered activity throws
        // ActivityNotFoundException, as on a device.
        shadowOf(app).checkActivities(true);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        for (String action : actions) {
            // Each action gets its own component in the settings package, named by the action.
            ComponentName screen = new ComponentName("com.android.settings", action);
            packageManager.addActivityIfNotPresent(screen);
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            packageManager.addIntentFilterForActivity(screen, filter);
            // A copy of the filter that also accepts package: URIs, so intents naming this app's
            // package resolve as well as bare ones.
            filter = new IntentFilter(filter);
            filter.addDataScheme("package");
            packageManager.addIntentFilterForActivity(screen, filter);
        }
    }

    @Test
    public void openAppSettingsOpensThisAppsDetails() throws Exception {
        // The intent carries this app's package as a package: URI.
        call("openAppSettings", "{}");
        Intent intent = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:ru.lanvolio.app", intent.getDataString());
    }

    @Test
    public void requestBackgroundLocationAsksOnlyWhileNotGranted() throws Exception {
        // Nothing is granted in a fresh test, so the plugin asks for background location alone.
        call("requestBackgroundLocation", "{}");
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Dropping the activity makes call() start a new one, whose shadow has no earlier request.
        activity = null;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        call("requestBackgroundLocation", "{}");
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void checkPermissionsStateReadsGrantsAndExemption() throws Exception {
        // With no grants and no exemption, all three flags are false.
        JSONObject state = call("checkPermissionsState", "{}");
        assertFalse(state.getBoolean("fineLocation"));
        assertFalse(state.getBoolean("backgroundLocation"));
        assertFalse(state.getBoolean("isIgnoringBattery"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        exempt();
        state = call("checkPermissionsState", "{}");
        assertTrue(state.getBoolean("fineLocation"));
        assertTrue(state.getBoolean("backgroundLocation"));
        assertTrue(state.getBoolean("isIgnoringBattery"));
    }

    @Test
    public void getDevicePowerProfileDescribesTheDevice() throws Exception {
        // The profile reports manufacturer and brand in lower case, the model as set, the
        // Robolectric SDK level (35) and the standby bucket by name.
        ShadowBuild.setManufacturer("Samsung");
        ShadowBuild.setBrand("Galaxy");
        ShadowBuild.setModel("SM-S911B");
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
            .setCurrentAppStandbyBucket(UsageStatsManager.STANDBY_BUCKET_RARE);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        JSONObject profile = call("getDevicePowerProfile", "{}");
        assertEquals("samsung", profile.getString("manufacturer"));
        assertEquals("galaxy", profile.getString("brand"));
        assertEquals("SM-S911B", profile.getString("model"));
        assertEquals(35, profile.getInt("sdkVersion"));
        assertEquals("rare", profile.getString("standbyBucket"));
        // Not exempt here, while background location is granted.
        assertFalse(profile.getBoolean("isIgnoringBattery"));
        assertTrue(profile.getBoolean("hasBackgroundLocation"));
    }

    @Test
    public void openBatteryOptimizationSettingsAsksForTheExemptionWhileNotExempt() throws Exception {
        // Not exempt, so the plugin asks for the exemption for this package directly.
        call("openBatteryOptimizationSettings", "{}");
        Intent intent = started();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.getAction());
        assertEquals("package:ru.lanvolio.app", intent.getDataString());
    }

    @Test
    public void openBatteryOptimizationSettingsOpensTheListWhenExemptAndSettingsWhenNeitherStarts() throws Exception {
        exempt();
        call("openBatteryOptimizationSettings", "{}");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started().getAction());

        // Now only the general settings screen resolves, so the plugin falls back to it.
        startable(Settings.ACTION_SETTINGS);
        call("openBatteryOptimizationSettings", "{}");
        assertEquals(Settings.ACTION_SETTINGS, started().getAction());
    }

    @Test
    public void openVendorBatterySettingsOpensTheVendorsScreen() throws Exception {
        // Redmi maps to the xiaomi_autostart target; the success flag here is a field of the data,
        // not the reply's own.
        JSONObject result = call("openVendorBatterySettings", "{\"vendor\":\"Redmi\"}");
        assertTrue(result.getBoolean("success"));
        assertEquals("xiaomi_autostart", result.getString("targetAttempted"));
        assertEquals(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            started().getComponent());
    }

    @Test
    public void openVendorBatterySettingsFallsBackAndSaysWhichTargetOpened() throws Exception {
        // No vendor option is passed, and with only the battery optimization list resolvable, that
        // list is what opens.
        ShadowBuild.setManufacturer("HUAWEI");
        startable(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        JSONObject result = call("openVendorBatterySettings", "{}");
        assertEquals("action_ignore_battery_optimization", result.getString("targetAttempted"));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started().getAction());

        // With the list removed and only app details resolvable, vendor samsung ends at
        // app_details.
        shadowOf(app.getPackageManager()).removeActivity(
            new ComponentName("com.android.settings", Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        startable(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        result = call("openVendorBatterySettings", "{\"vendor\":\"samsung\"}");
        assertEquals("app_details", result.getString("targetAttempted"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().getAction());

        // With nothing resolvable, success is false and targetAttempted names oppo_safecenter for
        // vendor oneplus.
        shadowOf(app.getPackageManager()).removeActivity(
            new ComponentName("com.android.settings", Settings.ACTION_APPLICATION_DETAILS_SETTINGS));
        result = call("openVendorBatterySettings", "{\"vendor\":\"oneplus\"}");
        assertFalse(result.getBoolean("success"));
        assertEquals("oppo_safecenter", result.getString("targetAttempted"));
    }

    @Test
    public void checkBatteryOptimizationReadsTheExemption() throws Exception {
        // The exemption set in the shadow power manager is reported directly.
        exempt();
        assertTrue(call("checkBatteryOptimization", "{}").getBoolean("isIgnoringBatteryOptimizations"));
    }
}
