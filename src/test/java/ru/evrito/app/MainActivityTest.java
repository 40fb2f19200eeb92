/*
 * Starts MainActivity through AppHost and checks what it sets up on the host side: the server
 * address the WebView loads, the user agent suffix and the default notification channel. The
 * second test drives the WebView client's error path for a main-frame load. It then calls the
 * JavaScript interface the error page uses and checks that the WebView goes back to the server.
 */
package ru.evrito.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class MainActivityTest {

    @Test
    public void startLoadsServerWithAppUserAgentAndCreatesDefaultChannel() {
        MainActivity activity = AppHost.start().get();
        WebView webView = activity.getBridge().getWebView();

        assertEquals("http://localhost:8080", shadowOf(webView).getLastLoadedUrl());
        String userAgent = webView.getSettings().getUserAgentString();
        // The user agent must end with the app token, platform, model and OS; model and OS may
        // hold no semicolon or parenthesis, so they cannot break the bracketed list.
        assertTrue(userAgent, userAgent.matches(".* EvritoApp/1 \\(platform=android; model=[^;()]*; os=[^;()]*\\)"));
        // The first and last positions of the token match only when it appears once, so a user
        // agent carrying it twice fails.
        assertEquals(userAgent.indexOf("EvritoApp/"), userAgent.lastIndexOf("EvritoApp/"));

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = manager.getNotificationChannel(activity.getString(R.string.default_notification_channel_id));
        assertEquals(activity.getString(R.string.default_notification_channel_name), channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    }

    @Test
    public void failedServerLoadShowsErrorPageWhoseRetryReturnsToServer() throws Exception {
        MainActivity activity = AppHost.start().get();
        WebView webView = activity.getBridge().getWebView();

        shadowOf(webView).getWebViewClient().onReceivedError(webView, mainFrameRequest(), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_CONNECTION_REFUSED";
            }
        });
        // A connection error on the main frame must make the WebView load the error page instead
        // of the server.
        assertEquals("https://localhost/error.html", shadowOf(webView).getLastLoadedUrl());

        // The page's button calls EvritoAppShell.retry() from a WebView thread.
        Object shell = shadowOf(webView).getJavascriptInterface("EvritoAppShell");
        Method retry = shell.getClass().getMethod("retry");
        // The method is found by reflection on the interface object; setAccessible lets the public
        // method be called even if its class is not public.
        retry.setAccessible(true);
        retry.invoke(shell);
        // Idling the main looper runs whatever retry posted there before the loaded URL is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://localhost:8080", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * A request for the main frame at the server address, as the failed page load would report it.
     */
    private static WebResourceRequest mainFrameRequest() {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://localhost:8080"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
