/*
 * Tests MainActivity under Robolectric: plugin registration and page loading, inset padding, the
 * back-button exchange with the page, delayed return events, and the release check that runs after
 * privacy acceptance. The release check is answered by a local HTTP server, and every https URL in
 * the JVM is redirected to it. serveRelease sets the server's answer and resets its request count.
 * acceptPrivacy waits for the check's thread before draining the main looper, so any dialog the
 * check posts is already showing.
 */
package com.melvotia.staff;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * These are static because the stream handler factory and the server live for the whole JVM.
     * The volatile answer fields are read on the server's handler thread.
     */
    private static final AtomicInteger releaseRequests = new AtomicInteger();
    private static HttpServer releaseServer;
    private static volatile int releaseStatus;
    private static volatile byte[] releaseBody;

    /** Serves the release JSON on 127.0.0.1; every https URL of the test JVM is pointed there. */
    private static synchronized void serveRelease(int status, String body) throws IOException {
        // URL.setURLStreamHandlerFactory may be set only once per JVM, so the server and the
        // factory are made on the first call only.
        if (releaseServer == null) {
            // Port 0 lets the system pick a free port, which is read back each time a URL is
            // rewritten.
            releaseServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            releaseServer.createContext("/", exchange -> {
                releaseRequests.incrementAndGet();
                exchange.sendResponseHeaders(releaseStatus, releaseBody.length);
                exchange.getResponseBody().write(releaseBody);
                exchange.close();
            });
            releaseServer.start();
            // Returning null for other protocols keeps their default handlers. An https URL keeps
            // its path and query but goes over plain http to the local server.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http", "127.0.0.1", releaseServer.getAddress().getPort(), url.getFile()).openConnection();
                }
            });
        }
        // Later calls only change the answer and zero the counter, so each test counts only the
        // requests made after its own call.
        releaseStatus = status;
        releaseBody = body.getBytes(StandardCharsets.UTF_8);
        releaseRequests.set(0);
    }

    private static void acceptPrivacy(Page page) throws Exception {
        assertTrue(page.call("LocalPlate", "privacyAccepted", new JSONObject()).getBoolean("success"));
        // The check runs on a thread named mcj-update-check. Joining that thread first makes sure
        // its dialog has been posted before the looper is drained.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("mcj-update-check")) thread.join(10000);
        }
        shadowOf(getMainLooper()).idle();
    }

    private static void back(Page page, String pageAnswer) {
        // The activity asks the page through evaluateJavascript. The test answers that callback
        // with the given string, as the page would.
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(page.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
        shadowOf(getMainLooper()).idle();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static void assertEventDispatchedAfter(Page page, long millis, String event, Runnable trigger) {
        // The first idle flushes work scheduled earlier. The empty script then clears the last
        // evaluated one, so an older dispatch cannot pass the checks below.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        page.webView.evaluateJavascript("", null);
        String script = "window.dispatchEvent(new Event('" + event + "'))";
        trigger.run();
        // For 500 ms, the event must be absent at 499 ms and present at 500 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis - 1));
        assertNotEquals(script, shadowOf(page.webView).getLastEvaluatedJavascript());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(script, shadowOf(page.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void startBuildsTheBridgeWithBothPluginsAndPadsThePageForInsets() throws Exception {
        Page page = new Page();
        assertNotNull(page.activity.getBridge().getPlugin("LocalPlate"));
        assertNotNull(page.activity.getBridge().getPlugin("WechatPayment"));
        assertEquals("public", page.activity.getBridge().getServerBasePath());
        assertEquals(page.activity.getBridge().getAppUrl(), shadowOf(page.webView).getLastLoadedUrl());
        // This throws if the page is not packaged in the assets.
        page.activity.getAssets().open("public/index.html").close();

        View parent = (View) page.webView.getParent();
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(30, 0, 0, 0))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 900)).build();
        ViewCompat.dispatchApplyWindowInsets(parent, insets);
        // Left comes from the cutout and top from the system bars. Bottom takes the keyboard's 900
        // over the bars' 48.
        assertEquals(30, parent.getPaddingLeft());
        assertEquals(24, parent.getPaddingTop());
        assertEquals(900, parent.getPaddingBottom());
        ViewCompat.dispatchApplyWindowInsets(parent, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build());
        // With no keyboard inset, the bottom padding falls back to the bars' 48.
        assertEquals(48, parent.getPaddingBottom());
    }

    @Test
    public void backAsksThePageThenGoesBackInHistoryOrPromptsOnceToExit() {
        Page page = new Page();
        // A page that handles back itself answers true, and nothing else happens.
        back(page, "true");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(page.webView).setCanGoBack(true);
        // An answer of null, with history available, goes back once without prompting.
        back(page, "null");
        assertEquals(1, shadowOf(page.webView).getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // An answer of false prompts even though history is still available.
        back(page, "false");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // A second back while the prompt is up shows no second dialog.
        back(page, "false");
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        click(prompt, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(prompt.isShowing());
        assertFalse(shadowOf(page.activity).isTaskMovedToBack());

        shadowOf(page.webView).setCanGoBack(false);
        // With no history, null also prompts, and with a new dialog.
        back(page, "null");
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(prompt, again);
        click(again, AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(page.activity).isTaskMovedToBack());
    }

    @Test
    public void resumeDispatchesThePaymentReturn500MsLater() {
        Page page = new Page();
        assertEventDispatchedAfter(page, 500, "mcj-payment-return", () -> page.controller.pause().resume());
    }

    @Test
    public void activityResultDispatchesThePhotoReturn200MsLater() {
        Page page = new Page();
        assertEventDispatchedAfter(page, 200, "melvotia-photo-return",
                () -> shadowOf(page.activity).callOnActivityResult(1, MainActivity.RESULT_OK, null));
    }

    @Test
    public void privacyAcceptedShowsANewerReleaseOncePerActivity() throws Exception {
        // versionCode 2 counts as newer here. The next test shows that the same version with code
        // 1 brings up nothing.
        serveRelease(200, "{\"android\":{\"versionCode\":2,\"version\":\"1.1.0\"}}");
        Page page = new Page();
        acceptPrivacy(page);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(update).getMessage().toString().contains("1.1.0"));
        click(update, AlertDialog.BUTTON_POSITIVE);
        // The positive button starts a view intent for the download page.
        Intent download = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://updates.example/android-download.html", download.getDataString());
        // A second acceptance on the same activity sends no second request.
        acceptPrivacy(page);
        assertEquals(1, releaseRequests.get());

        // A new activity checks again and shows its own dialog.
        Page next = new Page();
        acceptPrivacy(next);
        AlertDialog later = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(update, later);
        click(later, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(later.isShowing());
    }

    @Test
    public void noUpdateShowsForTheSameVersionAnErrorStatusAnOversizedBodyOrBadJson() throws Exception {
        String newer = "{\"android\":{\"versionCode\":2,\"version\":\"1.1.0\"}}";
        // The four answers are: the same version, an error status with a newer body, a newer body
        // padded with spaces to 65537 bytes, and cut-off JSON.
        Object[][] answers = {{200, "{\"android\":{\"versionCode\":1,\"version\":\"1.0\"}}"}, {404, newer},
                {200, newer + " ".repeat(65537 - newer.length())}, {200, "{\"android\":"}};
        for (Object[] answer : answers) {
            serveRelease((Integer) answer[0], (String) answer[1]);
            acceptPrivacy(new Page());
            // Each answer is fetched exactly once and shows no dialog.
            assertEquals(1, releaseRequests.get());
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
    }
}
