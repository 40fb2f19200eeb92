package ru.evrito.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Does the host's part under Robolectric, and the page's: calls sent and answers read as its Capacitor runtime does. */
final class AppHost {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    private static int callbackIds;

    private AppHost() {}

    /** Starts MainActivity as Android does, with an installed WebView package. */
    static ActivityController<MainActivity> start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Posts a plugin call to the bridge's message handler; returns its callback id once the bridge has run it. */
    static String send(MainActivity activity, String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = String.valueOf(++callbackIds);
        JSONObject message = new JSONObject()
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", options);
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        settle(activity);
        return callbackId;
    }

    /** Sends a call and returns the answer that reaches the page for it. */
    static JSONObject call(MainActivity activity, String pluginId, String methodName, JSONObject options) throws Exception {
        return answer(activity, send(activity, pluginId, methodName, options));
    }

    /** Lets the bridge's plugin thread and then the main thread run what they were handed. */
    static void settle(MainActivity activity) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        activity.getBridge().execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last answer the page got, if it was for this callback id; else null. */
    static JSONObject answer(MainActivity activity, String callbackId) throws JSONException {
        String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        if (script == null || !script.startsWith(FROM_NATIVE)) return null;
        JSONObject answer = new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
        return callbackId.equals(answer.getString("callbackId")) ? answer : null;
    }
}
