/*
 * Turns Firebase data messages of three types (initial, update, dismiss) into system notifications
 * keyed by a tag with id 0, and passes every other message and each new token to the Capacitor
 * push plugin. Each command carries a revision, and the service keeps a per-tag accepted revision
 * and tombstone flag in a private SharedPreferences file. Before acting, the service reads that
 * state and asks NotificationCommandState whether to accept the command. Show and update write the
 * new revision only after notify returns, while dismiss writes its state before cancelling. Every
 * read-decide-write sequence, including the static markNotificationDismissed, runs under one
 * static lock, so commands never interleave within the process.
 */
package ru.evrito.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class EvritoMessagingService extends FirebaseMessagingService {

    private static final String LOG_TAG = "EvritoPush";

    /**
     * Matched against the message's "type" data field in onMessageReceived; any other value,
     * including a missing one, goes to the Capacitor plugin.
     */
    private static final String INITIAL_TYPE = "notification.initial";

    private static final String DISMISS_TYPE = "notification.dismiss";

    private static final String UPDATE_TYPE = "notification.update";

    /**
     * Action and extras of the broadcast that createDeleteIntent builds; the extras record which
     * tag and which command revision produced the shown notification.
     */
    private static final String DISMISSED_ACTION = "ru.evrito.app.NOTIFICATION_DISMISSED";

    private static final String DISMISSED_TAG_EXTRA = "notification_tag";

    private static final String DISMISSED_REVISION_EXTRA = "notification_revision";

    /**
     * Preferences file holding the command state; each tag gets two keys, the revision and
     * tombstone prefixes followed by the full tag.
     */
    private static final String COMMAND_STATE_PREFERENCES = "evrito_notification_command_state";

    private static final String REVISION_KEY_PREFIX = "revision:";

    private static final String TOMBSTONE_KEY_PREFIX = "tombstone:";

    private static final String COMMAND_REVISION_FIELD = "notification_command_revision";

    /**
     * Accepted tags must start with this prefix, and a bare uid is turned into a tag by prepending
     * it.
     */
    private static final String NOTIFICATION_TAG_PREFIX = "notification:";

    /**
     * Static so that service instances and the static markNotificationDismissed, which only has a
     * Context, lock the same object and do not race between reading and committing the state.
     */
    private static final Object COMMAND_STATE_LOCK = new Object();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();
        String type = data.get("type");

        if (INITIAL_TYPE.equals(type)) {
            showInitialNotification(remoteMessage, data);
            return;
        }

        if (DISMISS_TYPE.equals(type)) {
            dismissNotification(data);
            return;
        }

        if (UPDATE_TYPE.equals(type)) {
            updateNotification(remoteMessage, data);
            return;
        }

        // Прочие сообщения обрабатывает плагин Capacitor PushNotifications.
        PushNotificationsPlugin.sendRemoteMessage(remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        PushNotificationsPlugin.onNewToken(token);
    }

    private void showInitialNotification(RemoteMessage remoteMessage, Map<String, String> data) {
        String tag = normalizeNotificationTag(data.get("tag"), data.get("uid"));
        String title = normalizeRequiredText(data.get("title"));
        String body = normalizeRequiredText(data.get("body"));
        // The revision is parsed before the required-field check; a missing or bad value becomes
        // 1, not a rejection.
        long revision = normalizeCommandRevision(data.get(COMMAND_REVISION_FIELD));
        if (tag == null || title == null || body == null) return;

        NotificationManager manager = getNotificationManager();
        if (manager == null) return;

        // Whether the tag is already on screen is read inside the lock, so the value passed to the
        // decision cannot be changed by a concurrent command.
        synchronized (COMMAND_STATE_LOCK) {
            boolean activeBeforeShow = findActiveNotification(manager, tag) != null;
            if (!shouldAcceptInitialCommandLocked(tag, revision, activeBeforeShow)) return;
            try {
                Notification.Builder builder = createNotificationBuilder(
                    title,
                    body,
                    createContentIntent(remoteMessage, data, tag),
                    createDeleteIntent(tag, revision)
                );
                // Tag plus id 0 identifies the notification, so a later notify or cancel with the
                // same tag replaces or removes this one.
                manager.notify(tag, 0, builder.build());
                // Persisting after notify means a RuntimeException from building or posting leaves
                // the stored revision unchanged; only the revision is written, and the tombstone
                // flag keeps its stored value.
                persistInitialCommandLocked(tag, revision);
            } catch (RuntimeException exception) {
                Log.w(LOG_TAG, "Не удалось показать системное уведомление", exception);
            }
        }
    }

    private void dismissNotification(Map<String, String> data) {
        String tag = normalizeNotificationTag(data.get("tag"), data.get("uid"));
        long revision = normalizeCommandRevision(data.get(COMMAND_REVISION_FIELD));
        if (tag == null) return;

        synchronized (COMMAND_STATE_LOCK) {
            // Passing true records a tombstone; the cancel runs only when the command is accepted
            // and the commit reports success.
            if (!acceptCommandLocked(tag, revision, true)) return;
            NotificationManager manager = getNotificationManager();
            if (manager != null) manager.cancel(tag, 0);
        }
    }

    private void updateNotification(RemoteMessage remoteMessage, Map<String, String> data) {
        String tag = normalizeNotificationTag(data.get("tag"), data.get("uid"));
        String title = normalizeRequiredText(data.get("title"));
        String body = normalizeRequiredText(data.get("body"));
        long revision = normalizeCommandRevision(data.get(COMMAND_REVISION_FIELD));
        if (tag == null || title == null || body == null) return;

        NotificationManager manager = getNotificationManager();
        if (manager == null) return;

        synchronized (COMMAND_STATE_LOCK) {
            if (!shouldAcceptUpdateCommandLocked(tag, revision)) return;
            // Looked up after the revision check, so a rejected update never touches the manager.
            StatusBarNotification activeNotification = findActiveNotification(manager, tag);
            try {
                PendingIntent contentIntent = createContentIntent(remoteMessage, data, tag);
                PendingIntent deleteIntent = createDeleteIntent(tag, revision);
                Notification.Builder builder;
                // With nothing showing, the update posts a fresh notification just as an initial
                // command would.
                if (activeNotification == null) {
                    builder = createNotificationBuilder(
                        title,
                        body,
                        contentIntent,
                        deleteIntent
                    );
                } else {
                    // Rebuilding from the live notification keeps its existing settings; only
                    // text, intents and alert behaviour are overridden below.
                    builder = Notification.Builder.recoverBuilder(
                        this,
                        activeNotification.getNotification()
                    );
                    builder.setContentTitle(title);
                    builder.setContentText(body);
                    builder.setStyle(new Notification.BigTextStyle().bigText(body));
                    builder.setContentIntent(contentIntent);
                    builder.setDeleteIntent(deleteIntent);
                    builder.setOnlyAlertOnce(true);
                    // Clearing sound, vibration and defaults keeps an in-place refresh silent,
                    // since only the visible content is meant to change.
                    builder.setSound(null);
                    builder.setVibrate(null);
                    builder.setDefaults(0);
                }
                manager.notify(tag, 0, builder.build());
                persistUpdateCommandLocked(tag, revision);
            } catch (RuntimeException exception) {
                Log.w(LOG_TAG, "Не удалось обновить системное уведомление", exception);
            }
        }
    }

    private Notification.Builder createNotificationBuilder(
        String title,
        String body,
        PendingIntent contentIntent,
        PendingIntent deleteIntent
    ) {
        // MainActivity creates the channel with this same resource id at startup.
        String channelId = getString(R.string.default_notification_channel_id);
        return new Notification.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_stat_evrito)
            .setColor(getColor(R.color.notification_icon_color))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setContentIntent(contentIntent)
            .setDeleteIntent(deleteIntent)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true);
    }

    private PendingIntent createContentIntent(
        RemoteMessage remoteMessage,
        Map<String, String> data,
        String tag
    ) {
        Intent launchIntent = new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Every non-null data field becomes an extra, so the activity receives the full payload
        // alongside the two keys written below.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            String value = entry.getValue();
            if (value != null) launchIntent.putExtra(entry.getKey(), value);
        }
        // Written after the copy loop, so it overwrites the copied value; an absent field becomes
        // an empty string.
        launchIntent.putExtra("action_url", String.valueOf(data.getOrDefault("action_url", "")));
        launchIntent.putExtra(
            "google.message_id",
            normalizeMessageId(remoteMessage.getMessageId(), data.get("delivery_id"), tag)
        );

        return PendingIntent.getActivity(
            this,
            tag.hashCode(),
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Carries the revision of the command that posted the notification, so a later dismissal can
     * record at least that revision.
     */
    private PendingIntent createDeleteIntent(String tag, long revision) {
        Intent dismissIntent = new Intent(this, NotificationDismissedReceiver.class)
            .setAction(DISMISSED_ACTION)
            .putExtra(DISMISSED_TAG_EXTRA, tag)
            .putExtra(DISMISSED_REVISION_EXTRA, revision);
        return PendingIntent.getBroadcast(
            this,
            tag.hashCode(),
            dismissIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /** Находит только целевое уведомление по паре tag + id 0. */
    private StatusBarNotification findActiveNotification(NotificationManager manager, String tag) {
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            // Only id 0 is matched, the same id used by every notify and cancel here.
            if (notification.getId() == 0 && tag.equals(notification.getTag())) return notification;
        }
        return null;
    }

    /** Проверяет по сохранённому состоянию, можно ли показать initial-уведомление. */
    private boolean shouldAcceptInitialCommandLocked(String tag, long revision, boolean activeBeforeShow) {
        SharedPreferences preferences = getSharedPreferences(COMMAND_STATE_PREFERENCES, MODE_PRIVATE);
        // A tag with no stored record reads as revision 0 and not tombstoned.
        long acceptedRevision = preferences.getLong(REVISION_KEY_PREFIX + tag, 0L);
        boolean tombstone = preferences.getBoolean(TOMBSTONE_KEY_PREFIX + tag, false);
        return NotificationCommandState.shouldAcceptInitial(
            acceptedRevision,
            tombstone,
            revision,
            activeBeforeShow
        );
    }

    /** Сохраняет только уже успешно показанную версию initial. */
    private boolean persistInitialCommandLocked(String tag, long revision) {
        // commit writes synchronously, so the next command inside the lock already sees the new
        // revision.
        return getSharedPreferences(COMMAND_STATE_PREFERENCES, MODE_PRIVATE)
            .edit()
            .putLong(REVISION_KEY_PREFIX + tag, revision)
            .commit();
    }

    /** Проверяет по сохранённому состоянию, можно ли применить команду update. */
    private boolean shouldAcceptUpdateCommandLocked(String tag, long revision) {
        SharedPreferences preferences = getSharedPreferences(COMMAND_STATE_PREFERENCES, MODE_PRIVATE);
        long acceptedRevision = preferences.getLong(REVISION_KEY_PREFIX + tag, 0L);
        boolean tombstone = preferences.getBoolean(TOMBSTONE_KEY_PREFIX + tag, false);
        return NotificationCommandState.shouldAcceptUpdate(
            acceptedRevision,
            tombstone,
            revision
        );
    }

    /** Сохраняет ревизию уже применённой команды update. */
    private boolean persistUpdateCommandLocked(String tag, long revision) {
        // Like the initial path, only the revision is written, so an existing tombstone stays set.
        return getSharedPreferences(COMMAND_STATE_PREFERENCES, MODE_PRIVATE)
            .edit()
            .putLong(REVISION_KEY_PREFIX + tag, revision)
            .commit();
    }

    /**
     * Records a dismissal with no acceptance check; the tag must already carry the prefix, since
     * no uid fallback is given.
     */
    static void markNotificationDismissed(Context context, String tag, long dismissedRevision) {
        String normalizedTag = normalizeNotificationTagValue(tag, null);
        if (context == null || normalizedTag == null) return;

        synchronized (COMMAND_STATE_LOCK) {
            SharedPreferences preferences = context.getSharedPreferences(
                COMMAND_STATE_PREFERENCES,
                MODE_PRIVATE
            );
            long acceptedRevision = preferences.getLong(
                REVISION_KEY_PREFIX + normalizedTag,
                0L
            );
            // The stored revision never goes down: stored 3 with dismissed 2 keeps 3, and stored 3
            // with dismissed 5 stores 5, with the tombstone set in both cases.
            long nextRevision = Math.max(acceptedRevision, dismissedRevision);
            preferences.edit()
                .putLong(REVISION_KEY_PREFIX + normalizedTag, nextRevision)
                .putBoolean(TOMBSTONE_KEY_PREFIX + normalizedTag, true)
                .commit();
        }
    }

    /**
     * Decides and persists in one step, and returns the commit result, so a failed write counts as
     * rejection.
     */
    private boolean acceptCommandLocked(String tag, long revision, boolean tombstone) {
        SharedPreferences preferences = getSharedPreferences(COMMAND_STATE_PREFERENCES, MODE_PRIVATE);
        long acceptedRevision = preferences.getLong(REVISION_KEY_PREFIX + tag, 0L);
        boolean alreadyTombstoned = preferences.getBoolean(TOMBSTONE_KEY_PREFIX + tag, false);
        if (!NotificationCommandState.shouldAccept(
            acceptedRevision,
            alreadyTombstoned,
            revision,
            tombstone
        )) {
            return false;
        }

        return preferences.edit()
            .putLong(REVISION_KEY_PREFIX + tag, Math.max(acceptedRevision, revision))
            .putBoolean(TOMBSTONE_KEY_PREFIX + tag, alreadyTombstoned || tombstone)
            .commit();
    }

    /**
     * Missing, non-numeric, overflowing, zero or negative input all become 1; for example " 7 "
     * gives 7, "0" gives 1 and "abc" gives 1.
     */
    private long normalizeCommandRevision(String value) {
        if (value == null) return 1L;
        try {
            long revision = Long.parseLong(value.trim());
            return revision > 0L ? revision : 1L;
        } catch (NumberFormatException ignored) {
            return 1L;
        }
    }

    /**
     * Trims the value and maps null or blank to null, which makes the caller drop the command.
     */
    private String normalizeRequiredText(String value) {
        String normalized = value == null ? "" : value.trim();
        return normalized.isEmpty() ? null : normalized;
    }

    /**
     * Prefers the Firebase message id, then the trimmed delivery_id field, then the tag; for
     * example a null id with delivery_id " d1 " yields "d1".
     */
    private String normalizeMessageId(String messageId, String deliveryId, String tag) {
        String normalizedMessageId = messageId == null ? "" : messageId.trim();
        if (!normalizedMessageId.isEmpty()) return normalizedMessageId;
        String normalizedDeliveryId = deliveryId == null ? "" : deliveryId.trim();
        return normalizedDeliveryId.isEmpty() ? tag : normalizedDeliveryId;
    }

    private String normalizeNotificationTag(String tag, String uid) {
        return normalizeNotificationTagValue(tag, uid);
    }

    /**
     * A non-empty tag wins and uid is used only when the tag is blank; for example tag null and
     * uid " 42 " yields "notification:42", while tag "abc" yields null because it lacks the
     * prefix.
     */
    private static String normalizeNotificationTagValue(String tag, String uid) {
        String normalized = tag == null ? "" : tag.trim();
        if (normalized.isEmpty() && uid != null && !uid.trim().isEmpty()) {
            normalized = NOTIFICATION_TAG_PREFIX + uid.trim();
        }
        return normalized.startsWith(NOTIFICATION_TAG_PREFIX) ? normalized : null;
    }

}
