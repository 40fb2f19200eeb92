/*
 * Feeds Firebase-style messages to EvritoMessagingService and checks what ends up in the
 * notification manager, the stored command state and, in some tests, the page. The types
 * notification.initial, notification.update and notification.dismiss act on one notification,
 * named by a tag of the form notification:<id> and posted with id 0. Their
 * notification_command_revision decides whether each command is still taken. A swipe reaches
 * NotificationDismissedReceiver through the notification's delete intent and marks the tag so that
 * later commands are refused. Taps and a message of another type reach the page through the
 * PushNotifications plugin.
 */
package ru.evrito.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class PushNotificationsTest {
    /**
     * The tag form the app acts on; the chat:42 cases show that tags without the notification:
     * prefix are neither posted nor stored.
     */
    private static final String TAG = "notification:42";

    private EvritoMessagingService service;

    private NotificationManager manager;

    @Before
    public void startService() {
        service = Robolectric.setupService(EvritoMessagingService.class);
        manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Hands the service a message as Firebase does: a bundle of data fields and Firebase's own keys. */
    private void receive(String... fields) {
        // fields alternate key and value; an odd count would index past the end on the last key.
        Bundle bundle = new Bundle();
        for (int index = 0; index < fields.length; index += 2) {
            bundle.putString(fields[index], fields[index + 1]);
        }
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    /**
     * The body is derived from the title, so tests can tell which command's text is shown.
     */
    private void command(String type, String tag, long revision, String title) {
        receive("type", type, "tag", tag, "notification_command_revision", String.valueOf(revision), "title", title, "body", "Текст " + title);
    }

    private Notification shown(String tag) {
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            // The service posts every notification with id 0, so the tag alone tells them apart;
            // null means none is shown for it.
            if (notification.getId() == 0 && tag.equals(notification.getTag())) return notification.getNotification();
        }
        return null;
    }

    private String title(String tag) {
        Notification notification = shown(tag);
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void initialPostsNotificationWithTapAndDeleteIntents() {
        receive(
            "type", "notification.initial", "tag", TAG, "notification_command_revision", "3",
            "title", "Заказ", "body", "Готов", "action_url", "/orders/42", "google.message_id", "m-1"
        );

        Notification notification = shown(TAG);
        assertEquals(service.getString(R.string.default_notification_channel_id), notification.getChannelId());
        assertEquals(R.drawable.ic_stat_evrito, notification.getSmallIcon().getResId());
        assertEquals(service.getColor(R.color.notification_icon_color), notification.color);
        assertEquals("Заказ", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Готов", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The tap intent opens MainActivity and carries the message's type, action_url and message
        // id as extras for the page to act on later.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("notification.initial", tap.getStringExtra("type"));
        assertEquals("/orders/42", tap.getStringExtra("action_url"));
        assertEquals("m-1", tap.getStringExtra("google.message_id"));

        // The delete intent names the tag and the revision now shown, so a swipe is recorded
        // against that exact revision.
        Intent delete = shadowOf(notification.deleteIntent).getSavedIntent();
        assertEquals(NotificationDismissedReceiver.class.getName(), delete.getComponent().getClassName());
        assertEquals(TAG, delete.getStringExtra("notification_tag"));
        assertEquals(3L, delete.getLongExtra("notification_revision", 0L));
    }

    @Test
    public void tapMessageIdFallsBackToDeliveryIdThenTag() {
        // Without a tag field the tag is built from uid, giving notification:7 and notification:8;
        // the message id falls back to delivery_id, with its surrounding spaces removed, and
        // failing that to the tag.
        receive("type", "notification.initial", "uid", "7", "title", "a", "body", "b", "delivery_id", " d-7 ");
        receive("type", "notification.initial", "uid", "8", "title", "a", "body", "b");

        assertEquals("d-7", shadowOf(shown("notification:7").contentIntent).getSavedIntent().getStringExtra("google.message_id"));
        assertEquals("notification:8", shadowOf(shown("notification:8").contentIntent).getSavedIntent().getStringExtra("google.message_id"));
    }

    @Test
    public void initialWithoutTextOrAppTagPostsNothing() {
        // Three refusals: a title of only whitespace, a missing body, and a tag without the
        // notification: prefix.
        receive("type", "notification.initial", "tag", TAG, "title", " ", "body", "b");
        receive("type", "notification.initial", "tag", TAG, "title", "a");
        receive("type", "notification.initial", "tag", "chat:42", "title", "a", "body", "b");

        assertEquals(0, manager.getActiveNotifications().length);
    }

    @Test
    public void initialRepeatIsTakenOnlyWhileShownAndHigherRevisionReplaces() {
        command("notification.initial", TAG, 2, "first");
        // An equal revision is taken while the notification is shown and replaces its text; the
        // lower revision 1 is ignored.
        command("notification.initial", TAG, 2, "repeat");
        assertEquals("repeat", title(TAG));
        command("notification.initial", TAG, 1, "older");
        assertEquals("repeat", title(TAG));

        manager.cancel(TAG, 0); // tapped: auto-cancelled, not dismissed
        // After a plain cancel, revision 2 is refused because nothing is shown any more, while
        // revision 3 is taken and posts again.
        command("notification.initial", TAG, 2, "again");
        assertNull(shown(TAG));
        command("notification.initial", TAG, 3, "newer");
        assertEquals("newer", title(TAG));
    }

    @Test
    public void updateReplacesShownTextSilentlyOrPostsAnew() {
        command("notification.initial", TAG, 1, "first");
        command("notification.update", TAG, 2, "updated");
        Notification notification = shown(TAG);
        assertEquals("updated", title(TAG));
        assertEquals("Текст updated", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // FLAG_ONLY_ALERT_ONCE keeps the replaced notification from alerting again, and the delete
        // intent now carries revision 2.
        assertTrue((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
        assertEquals(2L, shadowOf(notification.deleteIntent).getSavedIntent().getLongExtra("notification_revision", 0L));

        command("notification.update", TAG, 1, "older");
        assertEquals("updated", title(TAG));

        manager.cancel(TAG, 0);
        // Once the notification is gone, an update with revision 2 posts it again instead of being
        // dropped.
        command("notification.update", TAG, 2, "anew");
        assertEquals("anew", title(TAG));
    }

    @Test
    public void dismissCancelsAndRefusesLaterCommandsButNotOlderDismiss() {
        command("notification.initial", TAG, 5, "first");
        // Revision 4 is below the shown 5 and leaves the notification; the dismiss at 5 cancels it
        // and refuses later commands, even at revisions 6 and 7.
        receive("type", "notification.dismiss", "tag", TAG, "notification_command_revision", "4");
        assertEquals("first", title(TAG));

        receive("type", "notification.dismiss", "tag", TAG, "notification_command_revision", "5");
        assertNull(shown(TAG));
        command("notification.initial", TAG, 6, "initial");
        command("notification.update", TAG, 7, "update");
        assertNull(shown(TAG));
    }

    @Test
    public void swipeReachesReceiverWhichDismissesTag() throws Exception {
        command("notification.initial", TAG, 4, "first");
        // Sending the delete intent does what the system does on a swipe; the receiver runs only
        // once the main looper is idled.
        shown(TAG).deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shown(TAG));
        // Revision 5 is above the swiped 4 and is still refused: a swipe ends the tag's lifecycle
        // as a dismiss command does.
        command("notification.initial", TAG, 5, "newer");
        assertNull(shown(TAG));
    }

    @Test
    public void receiverIgnoresTagsWithoutPrefixAndKeepsHigherStoredRevision() {
        // The preferences file in which the per-tag revision and tombstone entries are kept.
        SharedPreferences state = service.getSharedPreferences("evrito_notification_command_state", Context.MODE_PRIVATE);
        command("notification.initial", TAG, 6, "first");
        // A tag without the notification: prefix leaves the store as it was, holding the one entry
        // from the initial command.
        new NotificationDismissedReceiver().onReceive(service, new Intent().putExtra("notification_tag", "chat:42"));
        assertEquals(1, state.getAll().size());

        // A swipe reporting the older revision 2 still cancels the notification and sets the
        // tombstone, but the stored revision stays at the higher 6.
        new NotificationDismissedReceiver().onReceive(service, new Intent().putExtra("notification_tag", TAG).putExtra("notification_revision", 2L));
        assertNull(shown(TAG));
        assertEquals(6L, state.getLong("revision:" + TAG, 0L));
        assertTrue(state.getBoolean("tombstone:" + TAG, false));
    }

    @Test
    public void tapReachesPageAsActionPerformed() throws Exception {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        // The bridge later sends the tap event to this listener's callback id, so answer reads it
        // after the new intent is handled.
        String listener = AppHost.send(activity, "PushNotifications", "addListener",
            new JSONObject().put("eventName", "pushNotificationActionPerformed"));
        receive("type", "notification.initial", "tag", TAG, "title", "a", "body", "b", "action_url", "/x", "google.message_id", "m-2");

        // The saved tap intent is delivered to the running activity as a new intent, as a tap on
        // the notification would deliver it.
        controller.newIntent(shadowOf(shown(TAG).contentIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject action = AppHost.answer(activity, listener).getJSONObject("data");
        assertEquals("tap", action.getString("actionId"));
        assertEquals("m-2", action.getJSONObject("notification").getString("id"));
        assertEquals("/x", action.getJSONObject("notification").getJSONObject("data").getString("action_url"));
    }

    @Test
    public void otherMessagesAndTokensReachPageThroughPushPlugin() throws Exception {
        MainActivity activity = AppHost.start().get();
        String received = AppHost.send(activity, "PushNotifications", "addListener",
            new JSONObject().put("eventName", "pushNotificationReceived"));
        String registration = AppHost.send(activity, "PushNotifications", "addListener",
            new JSONObject().put("eventName", "registration"));

        // A chat.message reaches the page's received listener with its message id and its data
        // fields.
        receive("type", "chat.message", "text", "Привет", "google.message_id", "m-3");
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject message = AppHost.answer(activity, received).getJSONObject("data");
        assertEquals("m-3", message.getString("id"));
        assertEquals("Привет", message.getJSONObject("data").getString("text"));

        // A new Firebase token reaches the page's registration listener as its value.
        service.onNewToken("token-1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("token-1", AppHost.answer(activity, registration).getJSONObject("data").getString("value"));
    }

    @Test
    public void pageRegistersForPushWithFirebaseStartedByManifest() throws Exception {
        MainActivity activity = AppHost.start().get();
        // Android creates the manifest's providers at process start; Robolectric when one is first resolved.
        activity.getContentResolver().acquireContentProviderClient("ru.evrito.app.firebaseinitprovider").close();
        JSONObject answer = AppHost.call(activity, "PushNotifications", "register", new JSONObject());
        assertTrue(answer.toString(), answer.getBoolean("success"));
    }
}
