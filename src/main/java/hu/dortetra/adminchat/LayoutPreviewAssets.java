/*
 * Serves a bundled copy of the chat web app to a WebView from app assets, under a fixed bootstrap
 * path on the chat origin. create reads and checks the bundle id, then registers a service worker
 * client. After that, intercept answers the bootstrap page, the three bundled files, and the live
 * stylesheet and script URLs from the assets, so a page opened through startUrl runs the bundled
 * code. installDocumentFlag sets a window flag, but only in a top-level document whose session
 * storage holds the same bundle id.
 */
package hu.dortetra.adminchat;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class LayoutPreviewAssets {
    private static final String ORIGIN = "https://chat.example";
    private static final String PATH = "/.chatelek-layout-preview-163";
    private static final String BOOT = ORIGIN + PATH;
    private static final String BUNDLED_HEADER = "X-Chatelek-Layout-Preview";
    private static final String NO_STORE = "no-store";
    private static final String SERVER_RELEASE = "chat-web-4f35954ab9e6";
    /**
     * Live asset URLs are matched exactly, query included, so any other release value or client
     * parameter goes to the network.
     */
    private static final String LIVE_CSS = ORIGIN + "/assets/style.php?client=android&v=" + SERVER_RELEASE;
    private static final String LIVE_JS = ORIGIN + "/assets/app.php?client=android&v=" + SERVER_RELEASE;

    private final AssetManager assets;
    private final String bundleId;

    private LayoutPreviewAssets(AssetManager assets, String bundleId) {
        this.assets = assets;
        this.bundleId = bundleId;
    }

    /**
     * Returns null, after logging, when the id file is missing or unreadable, or when its first
     * line is not exactly 64 lowercase hexadecimal characters; uppercase letters or a trailing
     * space fail the check. The process-wide service worker client is registered only after the id
     * passes.
     */
    static LayoutPreviewAssets create(Context context) {
        AssetManager assets = context.getApplicationContext().getAssets();
        final LayoutPreviewAssets preview;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                assets.open("layout-preview/bundle-id.txt"), StandardCharsets.US_ASCII))) {
            String id = reader.readLine();
            if (id == null || !id.matches("[a-f0-9]{64}")) {
                throw new IOException("Invalid preview bundle ID");
            }
            preview = new LayoutPreviewAssets(assets, id);
            // Service worker requests do not pass through the WebViewClient,
            // so the live assets are intercepted here as well.
            ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
                @Override public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                    return preview.interceptLiveAsset(request);
                }
            });
        } catch (IOException | RuntimeException failed) {
            // RuntimeException is caught as well, so a failure while registering the service
            // worker client also gives null.
            Log.e("ChatLayoutPreview", "Cannot initialize preview assets", failed);
            return null;
        }
        return preview;
    }

    /**
     * The script is added at document start for the chat origin only. It does nothing in frames or
     * when session storage lacks the bundle id. defineProperty with only a value makes the flag
     * read-only.
     */
    void installDocumentFlag(WebView webView) {
        String script = "(function(){try{if(window!==window.top)return;"
                + "if(sessionStorage.getItem('chatelek-layout-preview-163')!=='" + bundleId + "')return;"
                + "Object.defineProperty(window,'__mmxAndroidLayoutPreview',{value:true});}catch(e){}})();";
        // On WebView versions without document-start scripts, no flag is installed.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(webView, script, Collections.singleton(ORIGIN));
        }
    }

    /**
     * The pending hash becomes the fragment of the bootstrap URL, and a null hash gives the plain
     * address.
     */
    String startUrl(String pendingHash) {
        return Uri.parse(BOOT).buildUpon().fragment(pendingHash).build().toString();
    }

    /**
     * Compares with the fragment removed, so the bootstrap address matches with any hash. A
     * different path or query does not match.
     */
    boolean isBootstrap(String url) {
        return url != null && BOOT.equals(Uri.parse(url).buildUpon().fragment(null).build().toString());
    }

    /**
     * Only GET requests are handled. In the main frame, only the bootstrap address is answered and
     * everything else goes to the network. Subresources are checked against the three bundled
     * paths first, then against the live asset rules.
     */
    WebResourceResponse intercept(WebResourceRequest request) {
        if (!"GET".equals(request.getMethod())) return null;
        String url = request.getUrl().toString();
        if (request.isForMainFrame()) {
            return isBootstrap(url) ? bootstrapPage() : null;
        }
        if ((BOOT + "/bootstrap.js").equals(url)) return asset("bootstrap.js", "application/javascript");
        if ((BOOT + "/style.css").equals(url)) return asset("style.css", "text/css");
        if ((BOOT + "/app.js").equals(url)) return asset("app.js", "application/javascript");
        return interceptLiveAsset(request);
    }

    /**
     * Shared by the WebView client path and the service worker client. StoryCameraControls gets
     * the first chance at each request. After that, only the exact live CSS and JS URLs map to
     * bundled files, and null lets WebView load the request normally.
     */
    private WebResourceResponse interceptLiveAsset(WebResourceRequest request) {
        if (request.isForMainFrame() || !"GET".equals(request.getMethod())) return null;
        WebResourceResponse storyCounts = StoryCameraControls.intercept(assets, request);
        if (storyCounts != null) {
            return storyCounts;
        }
        String url = request.getUrl().toString();
        if (LIVE_CSS.equals(url)) return asset("style.css", "text/css");
        if (LIVE_JS.equals(url)) return asset("app.js", "application/javascript");
        return null;
    }

    /**
     * The page only loads bootstrap.js, passing the bundle id and release as data attributes.
     */
    private WebResourceResponse bootstrapPage() {
        String html = "<!doctype html><html lang=hu><meta charset=utf-8>"
                + "<meta name=viewport content='width=device-width,initial-scale=1'>"
                + "<meta name=theme-color content='#000000'><title>Chatelek</title>"
                + "<body style='margin:0;background:#000'><script defer src='"
                + PATH + "/bootstrap.js' data-bundle-id='" + bundleId
                + "' data-release='" + SERVER_RELEASE
                + "' data-story-trial='false'></script>";
        // no-store keeps the page out of caches. The policy limits scripts and connections to the
        // same origin and styles to inline ones, and it forbids framing.
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", NO_STORE);
        headers.put("Content-Security-Policy",
                "default-src 'none'; script-src 'self'; connect-src 'self'; "
                + "style-src 'unsafe-inline'; base-uri 'none'; frame-ancestors 'none'");
        headers.put("Referrer-Policy", "no-referrer");
        return new WebResourceResponse("text/html", "UTF-8", 200, "OK", headers,
                new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Each bundled file carries the bundle id header and no-store. A missing asset is logged and
     * gives null, so WebView requests that URL normally.
     */
    private WebResourceResponse asset(String name, String mime) {
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", NO_STORE);
            headers.put("X-Content-Type-Options", "nosniff");
            headers.put(BUNDLED_HEADER, bundleId);
            return new WebResourceResponse(mime, "UTF-8", 200, "OK", headers,
                    assets.open("layout-preview/" + name));
        } catch (IOException failed) {
            Log.e("ChatLayoutPreview", "Cannot read " + name, failed);
            return null;
        }
    }
}
