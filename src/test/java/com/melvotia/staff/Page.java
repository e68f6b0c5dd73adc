/*
 * Lets tests act as the web page. The constructor starts MainActivity through Robolectric. call
 * and send post messages to the bridge's androidBridge interface, then poll the main looper until
 * the bridge evaluates a fromNative script that carries the same callbackId.
 */
package com.melvotia.staff;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web page's part: launches MainActivity as Android does, then talks to the plugins
 * through the JavaScript interface that the bridge adds to the WebView.
 */
final class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    private static final String REPLY = "window.Capacitor.fromNative(";
    /**
     * The id is incremented before each call, so the first message has id 1 and each reply can be
     * matched to its request.
     */
    private int callbackId = 0;

    Page() {
        // The device's part: the bridge checks that a current WebView is installed.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup takes the activity through create, start and resume, so the bridge and its WebView
        // exist afterwards.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
    }

    /** Calls a plugin method as the page does and answers the bridge's reply. */
    JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        return send(new JSONObject().put("type", "message").put("callbackId", String.valueOf(++callbackId))
                .put("pluginId", pluginId).put("methodName", methodName).put("options", options).toString());
    }

    /** Posts a message to androidBridge and answers what the bridge hands to window.Capacitor.fromNative. */
    JSONObject send(String message) throws Exception {
        // The id is read from the message itself, so raw messages passed straight to send are
        // matched too.
        String id = new JSONObject(message).getString("callbackId");
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message);
        // Plugins may answer from worker threads, so this polls every 10 ms for up to 60 s,
        // draining the main looper each round.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(REPLY)) {
                // Drops the prefix and the closing parenthesis, leaving the reply's JSON.
                JSONObject reply = new JSONObject(script.substring(REPLY.length(), script.length() - 1));
                // Only the last evaluated script is seen. A reply to another id is skipped, and
                // polling goes on.
                if (id.equals(reply.getString("callbackId"))) return reply;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply to " + message);
    }
}
