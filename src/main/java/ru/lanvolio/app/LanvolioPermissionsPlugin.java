/*
 * Provides a Capacitor plugin that lets the web layer read location-permission and
 * battery-optimization state, get a device power profile, and open system settings screens. Each
 * read method queries system services fresh on every call, packs the results into a JSObject and
 * resolves with it. The opener methods start settings activities and fall back to broader screens
 * when a specific one cannot be started. The class keeps no fields, so the methods are independent
 * and may be called in any order.
 */
package ru.lanvolio.app;

import android.Manifest;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

/**
 * Exposed to the web layer under the name "LanvolioPermissions"; every method resolves or rejects
 * the call exactly once.
 */
@CapacitorPlugin(name = "LanvolioPermissions")
public class LanvolioPermissionsPlugin extends Plugin {

    /**
     * Builds a "package" URI from this app's package name so the details page opens for this app.
     * Any exception while starting the activity rejects the call with that exception's message.
     */
    @PluginMethod
    public void openAppSettings(PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
            intent.setData(uri);
            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not open settings: " + e.getMessage());
        }
    }

    /**
     * Background location is a separate runtime permission only from Android 10 (API Q), so older
     * versions skip the request entirely. When the permission is already granted, no dialog is
     * shown.
     */
    @PluginMethod
    public void requestBackgroundLocation(PluginCall call) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                int permission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(
                            getActivity(),
                            new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                            2027
                    );
                }
            }
            // Resolves right after the dialog is requested, before the user answers, so the call
            // carries no grant result. The web layer has to call checkPermissionsState afterwards
            // to learn the outcome.
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not request background location: " + e.getMessage());
        }
    }

    @PluginMethod
    public void checkPermissionsState(PluginCall call) {
        int fineLocationStatus = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        boolean fineLocation = fineLocationStatus == PackageManager.PERMISSION_GRANTED;

        // Starts as true because below API Q there is no separate background permission to check.
        boolean bgLocation = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int bgStatus = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            bgLocation = bgStatus == PackageManager.PERMISSION_GRANTED;
        }

        PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // The || short-circuits, so a missing PowerManager is never dereferenced and is reported
        // as true, meaning unrestricted.
        boolean isIgnoringBatteryOptimization = powerManager == null || powerManager.isIgnoringBatteryOptimizations(getContext().getPackageName());

        JSObject ret = new JSObject();
        ret.put("fineLocation", fineLocation);
        ret.put("backgroundLocation", bgLocation);
        ret.put("isIgnoringBattery", isIgnoringBatteryOptimization);

        call.resolve(ret);
    }

    @PluginMethod
    public void getDevicePowerProfile(PluginCall call) {
        // Locale.ROOT keeps lowercasing independent of the device language, so vendor strings
        // compare the same on every locale. The model keeps its original case.
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase(Locale.ROOT) : "unknown";
        String brand = Build.BRAND != null ? Build.BRAND.toLowerCase(Locale.ROOT) : "unknown";
        String model = Build.MODEL != null ? Build.MODEL : "unknown";
        int sdkVersion = Build.VERSION.SDK_INT;

        PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        boolean isIgnoringBatteryOptimization = powerManager == null || powerManager.isIgnoringBatteryOptimizations(getContext().getPackageName());

        boolean hasBackgroundLocation = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hasBackgroundLocation = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }

        // Stays "unknown" below Android 9, when the service is missing, or when the query throws.
        String standbyBucket = "unknown";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // getAppStandbyBucket needs Android 9, hence the guard above.
                UsageStatsManager usageStatsManager = (UsageStatsManager) getContext().getSystemService(Context.USAGE_STATS_SERVICE);
                if (usageStatsManager != null) {
                    int bucket = usageStatsManager.getAppStandbyBucket();
                    // Any other value keeps "unknown".
                    switch (bucket) {
                        // Each platform bucket constant maps to a stable lowercase label, for
                        // example STANDBY_BUCKET_RARE becomes "rare".
                        case UsageStatsManager.STANDBY_BUCKET_ACTIVE:
                            standbyBucket = "active";
                            break;
                        case UsageStatsManager.STANDBY_BUCKET_WORKING_SET:
                            standbyBucket = "working_set";
                            break;
                        case UsageStatsManager.STANDBY_BUCKET_FREQUENT:
                            standbyBucket = "frequent";
                            break;
                        case UsageStatsManager.STANDBY_BUCKET_RARE:
                            standbyBucket = "rare";
                            break;
                        case UsageStatsManager.STANDBY_BUCKET_RESTRICTED:
                            standbyBucket = "restricted";
                            break;
                    }
                }
            } catch (Exception e) {
                // Standby bucket stays "unknown" on failure
            }
        }

        JSObject ret = new JSObject();
        ret.put("manufacturer", manufacturer);
        ret.put("brand", brand);
        ret.put("model", model);
        // Sent as the raw API level, for example 33 on Android 13, so the web layer can compare it
        // numerically.
        ret.put("sdkVersion", sdkVersion);
        ret.put("standbyBucket", standbyBucket);
        ret.put("isIgnoringBattery", isIgnoringBatteryOptimization);
        ret.put("hasBackgroundLocation", hasBackgroundLocation);

        call.resolve(ret);
    }

    /**
     * If the app is not yet exempt, it opens the direct exemption dialog for this package. If it
     * is already exempt, or the PowerManager is missing, it opens the general optimization list
     * instead.
     */
    @PluginMethod
    public void openBatteryOptimizationSettings(PluginCall call) {
        try {
            Intent intent = new Intent();
            PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(getContext().getPackageName())) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            } else {
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            }
            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            // Any failure in the first attempt, including no activity for the action, falls back
            // to the main Settings screen. The call is rejected only when that also fails, using
            // the second exception's message.
            try {
                Intent fallbackIntent = new Intent(Settings.ACTION_SETTINGS);
                getActivity().startActivity(fallbackIntent);
                call.resolve();
            } catch (Exception e2) {
                call.reject("Could not open battery settings: " + e2.getMessage());
            }
        }
    }

    /**
     * An explicit "vendor" option overrides Build.MANUFACTURER, and a missing or empty option
     * falls back to it. Matching uses substrings and the first branch wins. For example, vendor
     * "Redmi" becomes "redmi" and takes the Xiaomi branch. A vendor matching no branch starts
     * nothing and goes straight to the generic fallback.
     */
    @PluginMethod
    public void openVendorBatterySettings(PluginCall call) {
        String defVendor = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase(Locale.ROOT) : "";
        String vendor = call.getString("vendor", "");
        if (vendor == null || vendor.isEmpty()) {
            vendor = defVendor;
        } else {
            vendor = vendor.toLowerCase(Locale.ROOT);
        }

        boolean successful = false;
        // Records the last screen tried, not only the successful one. If a vendor activity throws
        // and every fallback fails too, the vendor label stays, for example "huawei_startup". With
        // no vendor match it stays "generic".
        String targetAttempted = "generic";
        
        try {
            Intent intent = null;
            if (vendor.contains("samsung")) {
                targetAttempted = "samsung_device_care";
                intent = new Intent();
                intent.setComponent(new ComponentName("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity"));
                getActivity().startActivity(intent);
                successful = true;
            } else if (vendor.contains("xiaomi") || vendor.contains("redmi") || vendor.contains("poco")) {
                targetAttempted = "xiaomi_autostart";
                intent = new Intent();
                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                getActivity().startActivity(intent);
                successful = true;
            } else if (vendor.contains("huawei") || vendor.contains("honor")) {
                targetAttempted = "huawei_startup";
                intent = new Intent();
                intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
                getActivity().startActivity(intent);
                successful = true;
            } else if (vendor.contains("oppo") || vendor.contains("realme") || vendor.contains("oneplus")) {
                targetAttempted = "oppo_safecenter";
                intent = new Intent();
                intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
                getActivity().startActivity(intent);
                successful = true;
            }
        } catch (Exception ignored) {
            // Vendor activity could not be started, proceed to generic fallback
        }

        // The fallbacks run from most specific to most general: the battery optimization list,
        // then this app's details page. Each label is written only after its startActivity
        // succeeds.
        if (!successful) {
            try {
                Intent genericIntent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                getActivity().startActivity(genericIntent);
                targetAttempted = "action_ignore_battery_optimization";
                successful = true;
            } catch (Exception ignored) {
                try {
                    Intent fallbackIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                    fallbackIntent.setData(uri);
                    getActivity().startActivity(fallbackIntent);
                    targetAttempted = "app_details";
                    successful = true;
                } catch (Exception e2) {
                    // All fallbacks failed; success stays false
                }
            }
        }

        // Always resolves and never rejects. The web layer learns of failure only through
        // "success" being false.
        JSObject ret = new JSObject();
        ret.put("success", successful);
        ret.put("targetAttempted", targetAttempted);
        call.resolve(ret);
    }

    /**
     * Uses the same null rule as the other battery checks: with no PowerManager, the app is
     * reported as already ignoring optimizations.
     */
    @PluginMethod
    public void checkBatteryOptimization(PluginCall call) {
        PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        boolean isIgnoringBatteryOptimizations = powerManager == null || powerManager.isIgnoringBatteryOptimizations(getContext().getPackageName());

        JSObject ret = new JSObject();
        ret.put("isIgnoringBatteryOptimizations", isIgnoringBatteryOptimizations);
        call.resolve(ret);
    }
}
