package org.cydanor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import java.time.Duration;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

// Robolectric as the app's host. Its WebView names no WebView package and has no
// ServiceWorkerController, both of which the bridge needs, and it runs no JavaScript: the page's
// calls are posted to the bridge's "androidBridge" interface as native-bridge.js posts them, and
// the answers are read from the JavaScript that the bridge evaluates.
final class AppHost {
    private static int callbacks = 0;

    private AppHost() {
    }

    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    // Starts the app as the launcher does: the activity that the manifest's launcher intent names.
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class);
        return (ActivityController<MainActivity>) Robolectric.buildActivity(type, launcher).setup();
    }

    static String post(MainActivity activity, String method, String options) throws Exception {
        String callbackId = String.valueOf(++callbacks);
        Object bridge = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, "{\"callbackId\":\""
                + callbackId + "\",\"pluginId\":\"RideRecorder\",\"methodName\":\"" + method
                + "\",\"options\":" + options + "}");
        // The call runs on the bridge's plugin thread; this waits until it has.
        idle("CapacitorPlugins", Duration.ZERO);
        return callbackId;
    }

    // Runs what the named thread's looper has due within the given time, and waits for it.
    static void idle(String thread, Duration time) {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals(thread) && looper.getThread().isAlive()) {
                shadowOf(looper).idleFor(time);
            }
        }
    }

    // The answer to a call, or null when none came within two seconds.
    static JSONObject answer(MainActivity activity, String callbackId) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + callbackId + "\"")) {
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        return null;
    }

    static JSONObject call(MainActivity activity, String method, String options) throws Exception {
        return answer(activity, post(activity, method, options));
    }
}
