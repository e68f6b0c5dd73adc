/*
 * Hosts the Capacitor web app, registering the two native plugins before the bridge is built, and
 * relays Android events into the page. Coming back to the foreground, and coming back from another
 * activity, each fire a delayed DOM event so the page can refresh payment or photo state. The back
 * button first asks the page's own handler, then falls back to WebView history, and finally to an
 * exit prompt. Insets become padding on the WebView's parent. A one-shot update check runs on a
 * background thread only after LocalPlatePlugin reports privacy consent.
 */
package com.melvotia.staff;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    /**
     * Stops repeated consent calls from starting several update checks; it is only touched on the
     * UI thread.
     */
    private boolean updateCheckStarted = false;
    /**
     * Stops exit dialogs from stacking when back is pressed again before the first is dismissed;
     * the dismiss listener clears it.
     */
    private boolean exitPromptOpen = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which builds the bridge that loads
        // them.
        registerPlugin(LocalPlatePlugin.class);
        registerPlugin(WechatPaymentPlugin.class);
        super.onCreate(savedInstanceState);
        // 更新检查在用户同意隐私政策后执行。
        protectSystemBars();
        // protectSystemBars, just above, calls getBridge(), so it must come after super.onCreate.
        configureBackNavigation();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 回到前台后延迟通知页面刷新支付状态。
        if (getBridge() != null) {
            // Fires on every resume, including the first one after launch, so page listeners must
            // cope when no payment is pending.
            getBridge().getWebView().postDelayed(() ->
                getBridge().getWebView().evaluateJavascript("window.dispatchEvent(new Event('mcj-payment-return'))", null), 500);
        }
    }

    public void onPrivacyAccepted() {
        // Running on the UI thread keeps the flag's check-and-set on one thread, whichever thread
        // the plugin call arrives on.
        runOnUiThread(() -> {
            if (!updateCheckStarted && !isFinishing() && !isDestroyed()) {
                updateCheckStarted = true;
                checkUpdate();
            }
        });
    }

    private void configureBackNavigation() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (getBridge() == null) return;
                // The result arrives JSON-encoded: "true" means the page handled back itself, and
                // "null" means no handler is defined or the handler returned null.
                getBridge().getWebView().evaluateJavascript(
                    "typeof window.melvotiaHandleBack==='function' ? window.melvotiaHandleBack() : null",
                    result -> {
                        // With no answer from the page, history navigation takes priority over the
                        // exit prompt.
                        if ("null".equals(result) && getBridge().getWebView().canGoBack()) {
                            getBridge().getWebView().goBack();
                            return;
                        }
                        // Any other result, such as "false", or "null" with no history left, shows
                        // the prompt.
                        if (!"true".equals(result) && !isFinishing() && !isDestroyed() && !exitPromptOpen) {
                            exitPromptOpen = true;
                            // Confirming moves the task to the background instead of finishing the
                            // activity.
                            AlertDialog exitPrompt = new AlertDialog.Builder(MainActivity.this)
                                .setTitle("退出名车匠？")
                                .setMessage("是否退出当前应用？")
                                .setPositiveButton("退出", (dialog, which) -> moveTaskToBack(true))
                                .setNegativeButton("继续使用", null)
                                .create();
                            exitPrompt.setOnDismissListener(dialog -> exitPromptOpen = false);
                            exitPrompt.show();
                        }
                    });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Fires after every activity result, whatever its request or result code, so the page can
        // re-check a photo it asked for.
        if (getBridge() != null) getBridge().getWebView().postDelayed(() ->
            getBridge().getWebView().evaluateJavascript("window.dispatchEvent(new Event('melvotia-photo-return'))", null), 200);
    }

    // WebView 是贴边显示的，这里把系统刘海/挖孔和状态栏安全距离留给 WebView。
    private void protectSystemBars() {
        View webViewParent = (View) getBridge().getWebView().getParent();
        // The window now draws behind the system bars, so the padding set below is what keeps
        // content clear of them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(webViewParent, (v, insets) -> {
            // 同时读取系统栏和输入法的 inset，底部取两者较大值。
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            // Example: a 48px navigation bar with a 300px keyboard open gives a bottom padding of
            // 300, not 348.
            v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            // Consuming the insets stops child views from applying them again, so the WebView is
            // not padded twice.
            return WindowInsetsCompat.CONSUMED;
        });
        // Forces an inset pass now, instead of waiting for the next system change.
        ViewCompat.requestApplyInsets(webViewParent);
    }

    private void checkUpdate() {
        // Network I/O runs off the UI thread; only the dialog is posted back.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL("https://updates.example/client-release.json").openConnection();
                connection.setConnectTimeout(12000); connection.setReadTimeout(12000);
                connection.setUseCaches(false);
                // Any status other than 200 ends the check silently, and finally still
                // disconnects.
                if (connection.getResponseCode() != 200) return;
                String body;
                // 更新配置超过 64KB 时放弃本次检查。
                try (InputStream input = connection.getInputStream()) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // The check runs before each write, so a 65536-byte body passes, one more
                        // byte aborts, and try-with-resources closes the stream.
                        if (output.size() + read > 65536) return;
                        output.write(buffer, 0, read);
                    }
                    body = output.toString("UTF-8");
                }
                // Expects an "android" object holding versionCode and version; a missing key
                // throws JSONException, which the outer catch swallows.
                JSONObject latest = new JSONObject(body).getJSONObject("android");
                long installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                // An equal or lower remote versionCode means no dialog.
                if (latest.getLong("versionCode") <= installed) return;
                String version = latest.getString("version");
                runOnUiThread(() -> {
                    // Checked again because the activity may have finished while the request was
                    // running.
                    if (!isFinishing() && !isDestroyed()) new AlertDialog.Builder(this)
                    .setTitle("名车匠版本更新")
                    .setMessage("发现新版本 " + version + "。下载后按系统提示覆盖安装，保留原有账号和数据，请勿先卸载。")
                    .setPositiveButton("下载更新", (d, w) -> { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://updates.example/android-download.html"))); } catch (Exception ignored) { } })
                    .setNegativeButton("下次启动提醒", (d, w) -> {}).show();
                });
            } catch (Exception ignored) {
                // 更新检查失败时静默忽略。
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "mcj-update-check").start();
    }
}
