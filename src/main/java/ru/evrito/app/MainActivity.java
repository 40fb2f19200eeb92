package ru.evrito.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which builds the Capacitor bridge; a
        // plugin registered later is not part of it.
        registerPlugin(EvritoNativePlugin.class);
        super.onCreate(savedInstanceState);
        // These steps run after super.onCreate because they need the bridge and its WebView; the
        // first two return early if either is still null.
        configureUserAgent();
        configureErrorPageRetry();
        createDefaultNotificationChannel();
    }

    /** Добавляет идентификатор приложения в User-Agent WebView. */
    private void configureUserAgent() {
        if (getBridge() == null || getBridge().getWebView() == null) return;
        WebSettings settings = getBridge().getWebView().getSettings();
        String current = settings.getUserAgentString();
        if (current == null) current = "";
        // The marker check keeps the suffix from being appended twice to the same settings.
        if (!current.contains("EvritoApp/")) {
            settings.setUserAgentString(current + " " + buildEvritoUserAgentSuffix());
        }
    }

    /** Собирает суффикс User-Agent с платформой, моделью устройства и версией ОС. */
    private String buildEvritoUserAgentSuffix() {
        return "EvritoApp/1 (platform=android; model="
            + sanitizeUserAgentValue(Build.MODEL)
            + "; os="
            + sanitizeUserAgentValue(Build.VERSION.RELEASE)
            + ")";
    }

    /** Убирает служебные символы из значений устройства перед передачей в HTTP-заголовке. */
    private String sanitizeUserAgentValue(String value) {
        if (value == null) return "";
        // Semicolons and parentheses would break the "key=value; " list inside the suffix, and
        // CR/LF would break the header. For example, "Model X (EU)" becomes "Model_X_EU".
        return value
            .replaceAll("[;()\\r\\n\\t]", " ")
            .trim()
            .replaceAll("\\s+", "_");
    }

    /** Передаёт WebView JavaScript-интерфейс кнопки повтора на странице ошибки. */
    private void configureErrorPageRetry() {
        if (getBridge() == null || getBridge().getWebView() == null) return;
        // Page scripts reach this object as EvritoAppShell.retry().
        getBridge().getWebView().addJavascriptInterface(new ErrorPageRetryBridge(), "EvritoAppShell");
    }

    /** Создает канал Android для уведомлений по умолчанию с высокой важностью. */
    private void createDefaultNotificationChannel() {
        String channelId = getString(R.string.default_notification_channel_id);
        String channelName = getString(R.string.default_notification_channel_name);
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(channelName);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    /** JavascriptInterface кнопки повтора на странице ошибки. */
    private class ErrorPageRetryBridge {

        /** Возвращает WebView к настроенному серверу. */
        @JavascriptInterface
        public void retry() {
            // JavascriptInterface methods are called on a WebView background thread, while loadUrl
            // must run on the UI thread.
            runOnUiThread(() -> {
                if (getBridge() != null && getBridge().getWebView() != null) {
                    getBridge().getWebView().loadUrl(getBridge().getServerUrl());
                }
            });
        }
    }
}
