package ru.lanvolio.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric as the app's host: the device's WebView package, the ServiceWorkerController that
 * Robolectric lacks, and the page, which calls the plugins through Capacitor's androidBridge and
 * reads every script the app sends back.
 */
final class AppHost {
    static final List<String> scripts = new ArrayList<>();
    private static int nextCallbackId = 0;

    private AppHost() {}

    /** Starts the real MainActivity as the launcher does. */
    static MainActivity start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        scripts.clear();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Sends a call as the page does; the reply and events come back under the returned id. */
    static String post(MainActivity activity, String pluginId, String methodName, String options) {
        String callbackId = String.valueOf(++nextCallbackId);
        WebView webView = activity.getBridge().getWebView();
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + pluginId
            + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
        return callbackId;
    }

    /** Calls a plugin method and waits for its reply: {"success":…, "data" or "error":…}. */
    static JSONObject call(MainActivity activity, String pluginId, String methodName, String options) throws Exception {
        return reply(post(activity, pluginId, methodName, options));
    }

    /** Waits for the first reply under the id; the plugins run on Capacitor's own thread. */
    static JSONObject reply(String callbackId) throws Exception {
        for (int i = 0; i < 1000; i++) {
            List<JSONObject> replies = replies(callbackId);
            if (!replies.isEmpty()) return replies.get(0);
            Thread.sleep(10);
        }
        throw new AssertionError("no reply to call " + callbackId);
    }

    /** Lets the page listen to a plugin's event; its events are then replies(id). */
    static String listen(MainActivity activity, String pluginId, String eventName) {
        return post(activity, pluginId, "addListener", "{\"eventName\":\"" + eventName + "\"}");
    }

    /** Every reply the page has had under the id so far, oldest first. */
    static List<JSONObject> replies(String callbackId) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> found = new ArrayList<>();
        String prefix = "window.Capacitor.fromNative(";
        for (String script : new ArrayList<>(scripts)) {
            if (!script.startsWith(prefix)) continue;
            JSONObject reply = new JSONObject(script.substring(prefix.length(), script.length() - 1));
            if (callbackId.equals(reply.getString("callbackId"))) found.add(reply);
        }
        return found;
    }

    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        public static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    @Implements(WebView.class)
    public static class ScriptRecorder extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }
}
