/*
 * Starts MainActivity through AppHost and prints the URL the WebView loaded, its user agent, and
 * the default notification channel's id, name and importance, for reading by hand. It asserts
 * nothing, so it passes whatever the values are. It fails only if startup throws or the channel is
 * missing, because a missing channel leaves channel null and the last print throws.
 */
package ru.evrito.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Starts the app under Robolectric and prints what it shows: mvn -q test -Dtest=StartExample */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class StartExample {

    @Test
    public void start() {
        MainActivity activity = AppHost.start().get();
        WebView webView = activity.getBridge().getWebView();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = manager.getNotificationChannel(activity.getString(R.string.default_notification_channel_id));
        System.out.println("Loaded URL: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("User agent: " + webView.getSettings().getUserAgentString());
        System.out.println("Notification channel: " + channel.getId() + " (" + channel.getName() + ", importance " + channel.getImportance() + ")");
    }
}
