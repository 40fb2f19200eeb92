/*
 * Drives the EvritoNative plugin the way the page does, through AppHost: each test starts a fresh
 * MainActivity, posts a plugin call and reads the answer the page would get. Results are checked
 * two ways: through the answer's success flag, data or error message, and through the intents the
 * activity started, as its Robolectric shadow records them. saveFile works differently from the
 * other calls. It is sent without waiting for an answer, because the answer only comes after the
 * document picker returns its result.
 */
package ru.evrito.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class EvritoNativePluginTest {
    /**
     * An address the plugin must accept; openOAuthWithoutBrowserIsRejected reuses it so that only
     * the missing browser can cause the rejection.
     */
    private static final String GOOGLE_SIGN_IN = "https://accounts.google.com/o/oauth2/v2/auth?client_id=1";

    private MainActivity activity;

    @Before
    public void startApp() {
        activity = AppHost.start().get();
    }

    /**
     * Blocks until the bridge has run the call, so the answer is the last one the page received;
     * it is null if that answer was for another callback.
     */
    private JSONObject call(String method, JSONObject options) throws Exception {
        return AppHost.call(activity, "EvritoNative", method, options);
    }

    private static JSONObject url(String url) throws Exception {
        return new JSONObject().put("url", url);
    }

    /**
     * A rejection is an answer with success false and the reason under error.message; the whole
     * answer is the failure text, so an unexpected success shows what came back.
     */
    private static void assertRejected(String message, JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        assertEquals(message, answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void pushRegistrationIsAvailableWithPackagedFirebaseConfig() throws Exception {
        assertTrue(call("isPushRegistrationAvailable", new JSONObject()).getJSONObject("data").getBoolean("available"));
    }

    @Test
    public void openOAuthOpensAllowedSignInAddressesInBrowser() throws Exception {
        // One https address with a query for each accepted sign-in host; each must start a VIEW
        // intent carrying exactly that address.
        for (String address : new String[] {
            GOOGLE_SIGN_IN,
            "https://oauth.yandex.ru/authorize?response_type=code",
            "https://id.vk.ru/authorize?client_id=1",
        }) {
            assertTrue(call("openOAuth", url(address)).getJSONObject("data").getBoolean("opened"));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(Uri.parse(address), opened.getData());
        }
    }

    @Test
    public void openOAuthRejectsOtherAddresses() throws Exception {
        // Each address breaks one rule that the accepted forms keep: scheme, host, extra path,
        // port, user info, fragment, a missing query, an empty query.
        for (String address : new String[] {
            "http://accounts.google.com/o/oauth2/v2/auth?client_id=1",
            "https://evil.example/o/oauth2/v2/auth?client_id=1",
            "https://oauth.yandex.ru/authorize/extra?response_type=code",
            "https://accounts.google.com:8443/o/oauth2/v2/auth?client_id=1",
            "https://user@accounts.google.com/o/oauth2/v2/auth?client_id=1",
            "https://accounts.google.com/o/oauth2/v2/auth?client_id=1#fragment",
            "https://accounts.google.com/o/oauth2/v2/auth",
            "https://accounts.google.com/o/oauth2/v2/auth?",
        }) {
            assertRejected("Недопустимый адрес внешнего входа", call("openOAuth", url(address)));
        }
        // A call with no url field gets the same message, and none of the rejected calls may have
        // started any activity.
        assertRejected("Недопустимый адрес внешнего входа", call("openOAuth", new JSONObject()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openOAuthWithoutBrowserIsRejected() throws Exception {
        // checkActivities(true) makes Robolectric resolve started intents against installed
        // activities, so a VIEW intent with nothing to handle it fails as on a device without a
        // browser.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertRejected("На устройстве нет браузера для внешнего входа", call("openOAuth", url(GOOGLE_SIGN_IN)));
    }

    @Test
    public void openExternalUrlOpensHttpsAddressesOnly() throws Exception {
        assertTrue(call("openExternalUrl", url("https://example.org/page")).getJSONObject("data").getBoolean("opened"));
        assertEquals(Uri.parse("https://example.org/page"), shadowOf(activity).getNextStartedActivity().getData());

        // Plain http, an https address with an empty host and one with user info are each refused
        // with the same message.
        for (String address : new String[] { "http://example.org/", "https:///path", "https://user@example.org/" }) {
            assertRejected("Недопустимый внешний адрес", call("openExternalUrl", url(address)));
        }
        assertRejected("Недопустимый внешний адрес", call("openExternalUrl", new JSONObject()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private JSONObject file(String name, String mimeType, String data) throws Exception {
        return new JSONObject().put("name", name).put("mimeType", mimeType).put("data", data);
    }

    @Test
    public void saveFileWritesDecodedBytesToChosenLocation() throws Exception {
        // Uses send rather than call: the plugin answers only after the picker returns, so the
        // test must first see the picker intent it started.
        String callbackId = AppHost.send(activity, "EvritoNative", "saveFile", file("отчёт.txt", "text/plain", "0L/RgNC40LLQtdGC"));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("text/plain", picker.intent.getType());
        assertEquals("отчёт.txt", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));

        Uri chosen = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aotchet.txt");
        // Registering an output stream for the chosen URI captures what the plugin writes; the OK
        // result then hands that URI back as the picker would.
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(chosen, written);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        AppHost.settle(activity);

        assertTrue(AppHost.answer(activity, callbackId).getJSONObject("data").getBoolean("saved"));
        // The data field is decoded before writing: the file must hold the UTF-8 bytes of this
        // text, not the encoded string.
        assertArrayEquals("привет".getBytes(StandardCharsets.UTF_8), written.toByteArray());
    }

    @Test
    public void saveFileCancelledPickerAnswersNotSaved() throws Exception {
        String callbackId = AppHost.send(activity, "EvritoNative", "saveFile", file("a.txt", "text/plain", "YQ=="));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled picker returns no data intent; the call still gets an answer, with saved
        // false rather than an error.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        AppHost.settle(activity);

        assertFalse(AppHost.answer(activity, callbackId).getJSONObject("data").getBoolean("saved"));
    }

    @Test
    public void saveFileRejectsBadParametersBeforePickerOpens() throws Exception {
        // 24 MiB plus four characters, 25,165,828 'A's, which the plugin must refuse as too large.
        String tooLong = "A".repeat(24 * 1024 * 1024 + 4);
        // Each case breaks one rule: path separator, dots-only name, control character, a
        // 121-character name, mime type in the wrong case or with parameters, and empty, oversized
        // or missing data.
        for (JSONObject options : new JSONObject[] {
            file("a/b.txt", "text/plain", "YQ=="),
            file("..", "text/plain", "YQ=="),
            file("a\nb.txt", "text/plain", "YQ=="),
            file("x".repeat(121), "text/plain", "YQ=="),
            file("a.txt", "Text/Plain", "YQ=="),
            file("a.txt", "text/plain; charset=utf-8", "YQ=="),
            file("a.txt", "text/plain", ""),
            file("a.txt", "text/plain", tooLong),
            new JSONObject().put("name", "a.txt").put("mimeType", "text/plain"),
        }) {
            assertRejected("Недопустимые параметры файла", call("saveFile", options));
        }
        // Data that passes the parameter checks but cannot be decoded gets its own message, and no
        // call here may open the picker.
        assertRejected("Некорректные данные файла", call("saveFile", file("a.txt", "text/plain", "YQ=")));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void openNotificationSettingsOpensThisAppsSettings() throws Exception {
        assertTrue(call("openNotificationSettings", new JSONObject()).getJSONObject("data").getBoolean("opened"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.getAction());
        assertEquals("ru.evrito.app", opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
