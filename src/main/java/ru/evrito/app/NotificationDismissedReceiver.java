/*
 * Handles a broadcast sent when one of this app's notifications is dismissed. It records the
 * dismissal and its revision with EvritoMessagingService, then cancels the notification that has
 * that tag and id 0.
 */
package ru.evrito.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationDismissedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String tag = intent.getStringExtra("notification_tag");
        // Обрабатываются только теги уведомлений приложения.
        if (tag == null || !tag.startsWith("notification:")) {
            return;
        }
        // Without a revision extra, the dismissal is recorded as revision 1.
        long revision = intent.getLongExtra(
            "notification_revision",
            1L
        );
        EvritoMessagingService.markNotificationDismissed(context, tag, revision);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(tag, 0);
        }
    }
}
