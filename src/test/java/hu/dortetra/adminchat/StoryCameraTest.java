/*
 * Checks which script requests the chat WebView's client answers itself and which it leaves to the
 * HTTPS server. Before each test the activity is opened and the WebViewClient is taken from its
 * shadow WebView. Hand-built requests are then replayed through that client. load falls back to a
 * real connection only when the client returns null, so each assertion sees the text a WebView
 * would get. The first test follows the chain from page to app script to camera module. The second
 * varies release, method, frame and query and expects the client to pass each variant on.
 */
package hu.dortetra.adminchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoryCameraTest {
    /**
     * Base of the camera module's URL; the tests append camera-185.js to it, with or without a
     * query.
     */
    private static final String MODULE = "https://app.example/assets/modules/story-camera-v1/";
    /**
     * One server serves every test of the class, and tests change its webRelease field, so each
     * test sets that field before it loads the page.
     */
    @ClassRule public static final Servers servers = new Servers();
    @Rule public final Screens screens = new Screens();
    private MainActivity chat;
    private WebViewClient page;

    @Before
    public void open() {
        // The activity must be open before the client is read, because the client is taken from
        // the activity's WebView.
        chat = screens.open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        page = shadowOf(chat.webView).getWebViewClient();
    }

    /**
     * Only the URL, method and main-frame flag are chosen; the request is never a redirect, has no
     * gesture and carries no headers.
     */
    private static WebResourceRequest request(String url, String method, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Reads the whole stream as UTF-8 and closes it, so a response body can be read only once.
     */
    private static String text(InputStream data) throws IOException {
        try (data) {
            return new String(data.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** What the page gets for a URL, as the WebView loads it: from the app where it answers, else from the server. */
    private String load(String url, boolean mainFrame, String cookie) throws IOException {
        // Page and subresource loads go through the same client call; a non-null answer ends the
        // load, and the network is not touched.
        WebResourceResponse answer = page.shouldInterceptRequest(chat.webView, request(url, "GET", mainFrame));
        if (answer != null) return text(answer.getData());
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        // Only the page load passes a session cookie, and the test then expects the page to name
        // that account.
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        // A non-200 status fails here, so a refused asset shows up as an assertion failure rather
        // than as empty text.
        assertEquals(200, connection.getResponseCode());
        return text(connection.getInputStream());
    }

    /**
     * Returns the first deferred script src in the HTML, and fails when there is none.
     */
    private static String script(String html) {
        Matcher source = Pattern.compile("<script defer src=\"([^\"]+)\"").matcher(html);
        assertTrue(source.find());
        return source.group(1);
    }

    @Test
    public void chatPageRunsTheBundledAppScriptWhichLoadsTheServedCameraModule() throws IOException {
        // Setting the server's release to the bundled one makes the page name the bundled script
        // URL, so the next assertion compares whole URLs.
        servers.chat.webRelease = StoryReactionAssets.WEB_RELEASE;
        String html = load(chat.loadedUrl, true, servers.chat.login("anna"));
        assertTrue(html.contains("data-account=\"anna\""));
        assertEquals(StoryReactionAssets.APP_SCRIPT, script(html));

        // The script's text must equal the packaged asset file, so this load is expected to be
        // answered from the app's assets.
        String app = load(StoryReactionAssets.APP_SCRIPT, false, null);
        assertEquals(text(chat.getAssets().open("story-reaction/app-188.js")), app);
        assertTrue(app.contains("'camera-185.js'"));
        assertTrue(load(MODULE + "camera-185.js", false, null).contains("getUserMedia"));
        // A service worker's request for the same script is answered by the app as well.
        WebResourceResponse worker = ServiceWorkers.client.shouldInterceptRequest(request(StoryReactionAssets.APP_SCRIPT, "GET", false));
        // The test requires the worker's answer to carry Cache-Control no-store.
        assertEquals("no-store", worker.getResponseHeaders().get("Cache-Control"));
    }

    @Test
    public void otherReleasesMethodsAndFramesAreLeftToTheNetwork() throws IOException {
        // A release unlike the bundled one gives the page a script URL with a different v value.
        // The client must return null for it, and the server's own script then names
        // camera-185.js.
        servers.chat.webRelease = "chat-web-000000000000";
        String other = script(load(MainActivity.CHAT_URL, true, null));
        assertNull(page.shouldInterceptRequest(chat.webView, request(other, "GET", false)));
        assertTrue(load(other, false, null).contains("camera-185.js"));

        String app = StoryReactionAssets.APP_SCRIPT;
        // The bundled URL sent by POST, as a main-frame load, or with an extra query parameter,
        // and the module URL with a query, must each get null and go to the network.
        assertNull(page.shouldInterceptRequest(chat.webView, request(app, "POST", false)));
        assertNull(page.shouldInterceptRequest(chat.webView, request(app, "GET", true)));
        assertNull(page.shouldInterceptRequest(chat.webView, request(app + "&x=1", "GET", false)));
        assertNull(page.shouldInterceptRequest(chat.webView, request(MODULE + "camera-185.js?v=2", "GET", false)));
    }
}
