package ru.lanvolio.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.PluginHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start (README): runs the real MainActivity under Robolectric as the launcher does and prints
 * what the app did. Not one of the tests: `mvn test` leaves it out, `-Dtest=Start` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MainActivity activity = AppHost.start();
        shadowOf(Looper.getMainLooper()).idle();
        for (String pluginId : new String[] {"LanvolioPermissions", "LanvolioGps", "LanvolioFiles"}) {
            PluginHandle plugin = activity.getBridge().getPlugin(pluginId);
            System.out.println("plugin " + pluginId + ": " + (plugin == null ? "missing" : plugin.getInstance().getClass().getName()));
        }
        System.out.println("user agent: " + activity.getBridge().getWebView().getSettings().getUserAgentString());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        System.out.println("permissions asked: " + (asked == null ? "none" : String.join(", ", asked.requestedPermissions)));
        for (String script : AppHost.scripts) {
            if (script.contains("--status-bar-height")) System.out.println("script sent to the page: " + script);
        }
    }
}
