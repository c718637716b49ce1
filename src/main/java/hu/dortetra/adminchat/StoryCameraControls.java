/*
 * Installs story camera support into a WebView and serves its packaged files. install registers a
 * main-frame listener that toggles story text input, reads the controls script and stylesheets,
 * routes service worker requests through intercept, and injects the script at document start.
 * intercept first defers to StoryReactionAssets, then answers GET subresource requests under
 * MODULE_URL with whitelisted asset files. Returning null for anything else lets WebView load it
 * normally. An IOException while reading stops install before the service worker client and the
 * script are registered.
 */
package hu.dortetra.adminchat;

import android.content.res.AssetManager;
import android.util.Log;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.stream.Collectors;

import org.json.JSONObject;

final class StoryCameraControls {
    private static final String MODULE_URL = "https://app.example/assets/modules/story-camera-v1/";

    private StoryCameraControls() {
    }

    static void install(WebView webView) {
        AssetManager assets = webView.getContext().getApplicationContext().getAssets();
        try {
            if (webView instanceof AdminChatGifWebView && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                // Only main-frame messages from the single allowed origin act. Data equal to
                // "open" turns text input on, and any other data, including null, turns it off.
                WebViewCompat.addWebMessageListener(webView, "MMXStoryTextInput", Collections.singleton("https://app.example"), (view, message, sourceOrigin, main, reply) -> {
                    if (main) {
                        ((AdminChatGifWebView) view).setStoryTextInput("open".equals(message.getData()));
                    }
                });
            }
            String controlsScript = read(assets, "controls.js");
            // read strips line terminators, so the newline keeps the last rule of controls.css
            // from running into the first rule of effects-182.css.
            String stylesheet = read(assets, "controls.css") + "\n" + read(assets, "effects-182.css");
            // The controller is shared across the app, so each install call replaces the client
            // set by an earlier one.
            ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                    return intercept(assets, request);
                }
            });
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                // controls.js must be a single function expression, since it is wrapped as
                // (script)(css). JSONObject.quote turns the stylesheet into a JavaScript string
                // literal, escaping quotes and newlines, so a stylesheet a{} followed by a line
                // break and b{} is passed as "a{}\nb{}".
                WebViewCompat.addDocumentStartJavaScript(
                        webView,
                        "(" + controlsScript + ")(" + JSONObject.quote(stylesheet) + ");",
                        Collections.singleton("https://app.example")
                );
            }
        } catch (IOException exception) {
            Log.e("StoryCamera", "Cannot load story controls", exception);
        }
    }

    static WebResourceResponse intercept(AssetManager assets, WebResourceRequest request) {
        WebResourceResponse reaction = StoryReactionAssets.intercept(assets, request);
        if (reaction != null) {
            return reaction;
        }
        // Returning null lets WebView perform the request itself, so top-level navigations and
        // non-GET requests are never served from assets.
        if (request.isForMainFrame() || !"GET".equals(request.getMethod())) {
            return null;
        }
        String url = request.getUrl().toString();
        if (!url.startsWith(MODULE_URL)) {
            return null;
        }
        // For example, MODULE_URL followed by camera-185.js gives camera-185.js. A query string or
        // an extra path segment makes the name match no case below.
        String asset = url.substring(MODULE_URL.length());
        String contentType;
        switch (asset) {
            case "effects-185.js":
            case "camera-185.js":
            case "story-delivery-182.js":
            case "story-export-186.js":
            case "story-music-editor-186.js":
            case "story-effects-185.js":
            case "story-stage-186.js":
            case "story-stickers-182.js":
            case "story-text-182.js":
            case "story-studio-186.js":
            case "story-mix-186.js":
            case "story-music-library-186.js":
            case "story-music-clip-186.js":
            case "story-music-sticker-186.js":
                contentType = "application/javascript";
                break;
            case "camera-182.css":
            case "story-music-editor-186.css":
            case "story-stickers-182.css":
            case "story-text-182.css":
            case "story-studio-185.css":
            case "story-mix-186.css":
                contentType = "text/css";
                break;
            case "explora-latin.woff2":
            case "explora-latin-ext.woff2":
                contentType = "font/woff2";
                break;
            case "mix-duna-182.ogg":
            case "mix-csendes-182.ogg":
            case "mix-part-182.ogg":
            case "mix-napkelte-182.ogg":
            case "mix-szikra-182.ogg":
            case "mix-korut-182.ogg":
                contentType = "audio/ogg";
                break;
            case "effect-gallery-182.webp":
            case "effect-portraits-182.webp":
                contentType = "image/webp";
                break;
            default:
                return null;
        }
        try {
            // Only the two text types declare a UTF-8 charset; fonts, audio and images are binary
            // and get none.
            String charset = contentType.equals("application/javascript") || contentType.equals("text/css")
                    ? "UTF-8"
                    : null;
            return new WebResourceResponse(
                    contentType,
                    charset,
                    200,
                    "OK",
                    Collections.singletonMap("Cache-Control", "no-store"),
                    assets.open("story-camera/" + asset)
            );
        } catch (IOException exception) {
            // A null here makes WebView fall back to fetching the URL itself.
            Log.e("StoryCamera", "Cannot open packaged asset " + asset, exception);
            return null;
        }
    }

    /**
     * Reads a whole asset as UTF-8 text and joins its lines with "\n", so a trailing newline is
     * dropped and CRLF endings become LF.
     */
    private static String read(AssetManager assets, String name) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                assets.open("story-camera/" + name),
                StandardCharsets.UTF_8
        ))) {
            return reader.lines().collect(Collectors.joining("\n"));
        }
    }
}
