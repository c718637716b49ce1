package hu.dortetra.adminchat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The chat page's side of the secure bridge, as the script that the app injects runs it: it trades
 * the script's bootstrap for a capability and calls through the interface that the app registered.
 * Robolectric has no WebView provider, so Features and Scripts are test shadows that report
 * androidx.webkit's document-start scripts as supported and keep the script that each WebView
 * gets, and Chooser reads a file chooser's result as the WebView does.
 */
public class SecurePage {
    @Implements(WebViewFeature.class)
    public static class Features {
        @Implementation
        protected static boolean isFeatureSupported(String feature) {
            return WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature);
        }
    }

    @Implements(WebViewCompat.class)
    public static class Scripts {
        static final Map<WebView, String> bridges = new WeakHashMap<>();

        @Implementation
        protected static ScriptHandler addDocumentStartJavaScript(WebView view, String script, Set<String> origins) {
            if (origins.contains("https://app.example") && script.contains("'security','begin'")) bridges.put(view, script);
            return () -> bridges.remove(view, script);
        }
    }

    /** The WebView's reading of a file chooser's result: the picked document, none when backed out. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class Chooser {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null;
        }
    }

    private final SecureNativeBridge raw;
    private final String capability;

    /** The page as loaded in the chat's WebView: the injected script begins its session and cleans its URL. */
    SecurePage(MainActivity chat) throws Exception {
        Matcher script = Pattern.compile("window\\[\"(\\w+)\"\\].*dispatch\\(\"([\\w-]+)\",'security','begin'", Pattern.DOTALL)
            .matcher(Scripts.bridges.get(chat.webView));
        assertTrue(script.find());
        raw = (SecureNativeBridge) shadowOf(chat.webView).getJavascriptInterface(script.group(1));
        capability = new JSONObject(raw.invoke(script.group(2), "security", "begin", "[]")).getJSONObject("value").getString("capability");
        assertTrue(call("security", "cleanLaunchUrl", chat.loadedUrl).getBoolean("ok"));
    }

    /** Signs the account in on the page: its session cookie on the page's origin alone, then the page binds it. */
    static SecurePage signIn(MainActivity chat, String cookie, String account) throws Exception {
        CookieManager.getInstance().setCookie(MainActivity.CHAT_ORIGIN, cookie);
        SecurePage page = new SecurePage(chat);
        assertTrue(page.call("native", "bindNativeAuthOwner", account).getBoolean("value"));
        return page;
    }

    JSONObject call(String namespace, String method, Object... arguments) throws Exception {
        return new JSONObject(raw.invoke(capability, namespace, method, new JSONArray(arguments).toString()));
    }
}
