/*
 * Bridges the web layer to native Android features through a Capacitor plugin. It reports whether
 * push configuration is bundled, opens vetted URLs in an external app, opens this app's
 * notification settings, and saves base64 data to a file the user picks. Saving takes two steps:
 * saveFile validates the input and launches the system document picker, and saveFileResult later
 * reads the same call's data, decodes it and writes it. Each path resolves or rejects its call
 * exactly once.
 */
package ru.evrito.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.OutputStream;

@CapacitorPlugin(name = "EvritoNative")
public class EvritoNativePlugin extends Plugin {
    /**
     * The limit counts base64 characters, not decoded bytes, so the largest accepted input decodes
     * to about 18 MB.
     */
    private static final int MAX_FILE_DATA_LENGTH = 24 * 1024 * 1024; // 24 МБ; base64 увеличивает исходный файл примерно на треть

    @PluginMethod
    public void isPushRegistrationAvailable(PluginCall call) {
        JSObject result = new JSObject();
        // getIdentifier returns 0 when no such string resource exists, so "available" is true only
        // if the build bundles google_app_id.
        int googleAppId = getContext().getResources().getIdentifier(
            "google_app_id",
            "string",
            getContext().getPackageName()
        );
        result.put("available", googleAppId != 0);
        call.resolve(result);
    }

    @PluginMethod
    public void openOAuth(PluginCall call) {
        // A missing "url" becomes null, which the allow check rejects.
        Uri url = call.getString("url") == null ? null : Uri.parse(call.getString("url"));
        if (!isAllowedOAuthUrl(url)) {
            call.reject("Недопустимый адрес внешнего входа");
            return;
        }
        openBrowser(call, url, "На устройстве нет браузера для внешнего входа");
    }

    @PluginMethod
    public void openExternalUrl(PluginCall call) {
        Uri url = call.getString("url") == null ? null : Uri.parse(call.getString("url"));
        if (!isAllowedExternalUrl(url)) {
            call.reject("Недопустимый внешний адрес");
            return;
        }
        openBrowser(call, url, "На устройстве нет браузера для открытия ссылки");
    }

    @PluginMethod
    public void saveFile(PluginCall call) {
        String name = call.getString("name");
        String mimeType = call.getString("mimeType");
        String data = call.getString("data");
        if (
            !isAllowedFileName(name) ||
            !isAllowedMimeType(mimeType) ||
            data == null ||
            data.isEmpty() ||
            data.length() > MAX_FILE_DATA_LENGTH
        ) {
            call.reject("Недопустимые параметры файла");
            return;
        }
        try {
            // The decoded bytes are discarded; this only rejects undecodable data before the user
            // is asked to pick a location. The data is decoded again in saveFileResult.
            Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException error) {
            call.reject("Некорректные данные файла");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, name);
        // The callback name must match the @ActivityCallback method below, which receives this
        // same call and reads its "data" again.
        startActivityForResult(call, intent, "saveFileResult");
    }

    @ActivityCallback
    private void saveFileResult(PluginCall call, ActivityResult result) {
        // A null call leaves nothing to resolve or reject.
        if (call == null) {
            return;
        }
        // A cancelled picker resolves with saved=false rather than rejecting, so the web side can
        // tell cancellation from failure.
        if (result.getResultCode() != Activity.RESULT_OK) {
            JSObject response = new JSObject();
            response.put("saved", false);
            call.resolve(response);
            return;
        }

        Intent data = result.getData();
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            call.reject("Не удалось выбрать место сохранения");
            return;
        }

        byte[] content;
        try {
            // The data was checked in saveFile, but the decode stays guarded because it runs on a
            // separate callback path.
            content = Base64.decode(call.getString("data"), Base64.DEFAULT);
        } catch (IllegalArgumentException error) {
            call.reject("Некорректные данные файла");
            return;
        }

        // Try-with-resources closes the stream, and an IOException from writing or closing leads
        // to the rejection below.
        try (OutputStream stream = getContext().getContentResolver().openOutputStream(uri, "w")) {
            if (stream == null) {
                call.reject("Не удалось открыть файл для записи");
                return;
            }
            stream.write(content);
            stream.flush();
        } catch (IOException error) {
            call.reject("Не удалось сохранить файл", error);
            return;
        }

        JSObject response = new JSObject();
        response.put("saved", true);
        call.resolve(response);
    }

    private void openBrowser(PluginCall call, Uri url, String errorMessage) {
        // Any installed app that handles the URL may open it; ActivityNotFoundException means none
        // is available.
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        try {
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException error) {
            call.reject(errorMessage);
            return;
        }

        JSObject response = new JSObject();
        response.put("opened", true);
        call.resolve(response);
    }

    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        // The package extra scopes the settings screen to this app's notifications.
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
        getActivity().startActivity(intent);
        JSObject response = new JSObject();
        response.put("opened", true);
        call.resolve(response);
    }

    private boolean isAllowedExternalUrl(Uri url) {
        return url != null
            && "https".equals(url.getScheme())
            && url.getHost() != null
            && !url.getHost().isEmpty()
            && url.getUserInfo() == null;
    }

    private boolean isAllowedOAuthUrl(Uri url) {
        // Any explicit port fails, even 443, because getPort returns -1 only when none is written.
        // A fragment, user info, or a missing or empty query also fails.
        if (
            url == null ||
            !"https".equals(url.getScheme()) ||
            url.getPort() != -1 ||
            url.getUserInfo() != null ||
            url.getFragment() != null ||
            url.getEncodedQuery() == null ||
            url.getEncodedQuery().isEmpty()
        ) {
            return false;
        }

        String host = url.getHost();
        String path = url.getPath();
        // Host and path must match exactly, so a subdomain or a trailing slash such as
        // "/authorize/" is refused.
        return (
            ("accounts.google.com".equals(host) && "/o/oauth2/v2/auth".equals(path)) ||
            ("oauth.yandex.ru".equals(host) && "/authorize".equals(path)) ||
            ("id.vk.ru".equals(host) && "/authorize".equals(path))
        );
    }

    private boolean isAllowedFileName(String name) {
        // Names longer than 120 characters, and the names "." and "..", are refused.
        if (name == null || name.isEmpty() || name.length() > 120 || ".".equals(name) || "..".equals(name)) {
            return false;
        }
        for (int index = 0; index < name.length(); index++) {
            char symbol = name.charAt(index);
            // Path separators and control characters are refused, so the title cannot carry
            // directory parts or hidden characters.
            if (symbol == '/' || symbol == '\\' || Character.isISOControl(symbol)) {
                return false;
            }
        }
        return true;
    }

    private boolean isAllowedMimeType(String mimeType) {
        // Only a lowercase type/subtype pair passes: "image/png" is accepted, while "Image/PNG"
        // and "text/plain; charset=utf-8" are not.
        return mimeType != null && mimeType.length() <= 128 && mimeType.matches("^[a-z0-9][a-z0-9.+-]*/[a-z0-9][a-z0-9.+-]*$");
    }
}
