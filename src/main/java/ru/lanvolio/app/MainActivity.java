/*
 * Hosts the Capacitor web app, registers its native plugins and prepares the window around the
 * WebView. onCreate registers the plugins, lets the bridge build the WebView, tags its user agent,
 * colours the system bars, asks for missing location and notification permissions, and publishes
 * the status-bar and navigation-bar heights to the page. Those heights reach the page as CSS
 * custom properties on the root element. They are pushed once from system resources and again
 * whenever window insets are applied, and onResume repeats the setup so the page gets them again
 * on return to the foreground.
 */
package ru.lanvolio.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    private static final int PERMISSION_REQ_CODE = 2026;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins have to be registered before super.onCreate, which creates the bridge and loads
        // the registered plugins.
        registerPlugin(LanvolioPermissionsPlugin.class);
        registerPlugin(LanvolioGpsPlugin.class);
        registerPlugin(LanvolioFilesPlugin.class);
        super.onCreate(savedInstanceState);

        if (getBridge() != null && getBridge().getWebView() != null) {
            WebView wv = getBridge().getWebView();

            // Transparent, so the window background shows wherever the page draws nothing.
            wv.setBackgroundColor(Color.TRANSPARENT);

            // Append a stable app identifier to the default WebView user agent.
            WebSettings settings = wv.getSettings();
            String userAgent = settings.getUserAgentString();
            // The check keeps the marker from being appended a second time if the agent already
            // carries it.
            if (userAgent != null && !userAgent.contains("LanvolioAndroid/")) {
                settings.setUserAgentString(userAgent + " LanvolioAndroid/1.0");
            }
        }

        // ── Цвета системных панелей и отступы Status Bar ────────────────────
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        // Because the decor fits system windows, the page is laid out between the bars and these
        // colours fill the bars themselves.
        getWindow().setStatusBarColor(Color.parseColor("#090C10"));
        getWindow().setNavigationBarColor(Color.parseColor("#090C10"));

        // ── Запрос разрешений ─────────────────────────────────────────────────
        requestInitialPermissions();
        setupStatusBarInsets();
    }

    @Override
    public void onResume() {
        super.onResume();
        setupStatusBarInsets();
    }

    private void setupStatusBarInsets() {
        // A view keeps only one insets listener, so calling this again from onResume replaces the
        // earlier listener rather than adding another.
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (view, windowInsets) -> {
            Insets statusBars = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            Insets navBars = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());

            // The top of the status-bar insets and the bottom of the navigation-bar insets are the
            // areas the page has to keep clear.
            int statusBarHeightPx = statusBars.top;
            int navBarHeightPx = navBars.bottom;

            // Fallback if insets are not synced to the real system bars
            if (statusBarHeightPx <= 0) {
                int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resId > 0) {
                    statusBarHeightPx = getResources().getDimensionPixelSize(resId);
                }
            }
            if (navBarHeightPx <= 0) {
                int resId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                if (resId > 0) {
                    navBarHeightPx = getResources().getDimensionPixelSize(resId);
                }
            }

            float density = getResources().getDisplayMetrics().density;
            // Pixels become dp by dividing by the display density, e.g. 84 px at density 3.0 gives
            // 28 dp. If neither the insets nor the resources give a height, 28 dp and 24 dp are
            // used.
            int topDp = statusBarHeightPx > 0 ? Math.round(statusBarHeightPx / density) : 28;
            int bottomDp = navBarHeightPx > 0 ? Math.round(navBarHeightPx / density) : 24;

            if (getBridge() != null && getBridge().getWebView() != null) {
                // post queues the script through the WebView's message queue. Each bar's height
                // goes into two custom properties, and the root-element check skips the update
                // when the document has no root yet.
                getBridge().getWebView().post(() -> {
                    getBridge().getWebView().evaluateJavascript(
                        "if (document.documentElement) {" +
                        "document.documentElement.style.setProperty('--android-status-bar', '" + topDp + "px');" +
                        "document.documentElement.style.setProperty('--status-bar-height', '" + topDp + "px');" +
                        "document.documentElement.style.setProperty('--android-nav-bar', '" + bottomDp + "px');" +
                        "document.documentElement.style.setProperty('--bottom-safe-height', '" + bottomDp + "px');" +
                        "}",
                        null
                    );
                });
            }

            // Insets are returned unconsumed so child views still receive them.
            return windowInsets;
        });

        // Apply resource-based heights right away, without waiting for insets
        int statusBarHeight = 28;
        int navBarHeight = 24;

        int statusBarResId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarResId > 0) {
            int heightPx = getResources().getDimensionPixelSize(statusBarResId);
            float density = getResources().getDisplayMetrics().density;
            // Example: 72 px at density 2.75 is 26.18, which rounds to 26 dp.
            statusBarHeight = Math.round(heightPx / density);
        }

        int navBarResId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (navBarResId > 0) {
            int heightPx = getResources().getDimensionPixelSize(navBarResId);
            float density = getResources().getDisplayMetrics().density;
            navBarHeight = Math.round(heightPx / density);
        }

        if (getBridge() != null && getBridge().getWebView() != null) {
            int finalStatusBarHeight = statusBarHeight;
            int finalNavBarHeight = navBarHeight;
            getBridge().getWebView().post(() -> {
                getBridge().getWebView().evaluateJavascript(
                    "if (document.documentElement) {" +
                    "document.documentElement.style.setProperty('--android-status-bar', '" + finalStatusBarHeight + "px');" +
                    "document.documentElement.style.setProperty('--status-bar-height', '" + finalStatusBarHeight + "px');" +
                    "document.documentElement.style.setProperty('--android-nav-bar', '" + finalNavBarHeight + "px');" +
                    "document.documentElement.style.setProperty('--bottom-safe-height', '" + finalNavBarHeight + "px');" +
                    "}",
                    null
                );
            });
        }
    }

    /**
     * Collects only the permissions not yet granted and requests them together; nothing is shown
     * when all are granted. The result comes back to the activity under PERMISSION_REQ_CODE.
     */
    private void requestInitialPermissions() {
        final java.util.List<String> toRequest = new java.util.ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            toRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            toRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions never
        // request it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                toRequest.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        if (!toRequest.isEmpty()) {
            ActivityCompat.requestPermissions(this, toRequest.toArray(new String[0]), PERMISSION_REQ_CODE);
        }
    }
}
