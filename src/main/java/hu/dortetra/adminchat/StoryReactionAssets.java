/*
 * Serves bundled asset copies in place of a fixed preparation page and specific app script URLs,
 * and sends WebView navigation through that page before the real destination. intercept answers
 * only GET requests. The preparation URL loaded as a main frame gets an HTML asset with a strict
 * Content-Security-Policy, and any of three script URLs loaded as a subresource gets one
 * JavaScript asset. open creates a Preparation that loads the preparation page and waits for it to
 * post "ready" through a web message listener, or for a 1600 ms timer, before loading the
 * destination.
 */
package hu.dortetra.adminchat;

import android.content.res.AssetManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class StoryReactionAssets {
    static final String WEB_RELEASE = "chat-web-10410cfafe13";
    static final String APP_SCRIPT = "https://chat.example/assets/app.php?client=android&v=" + WEB_RELEASE;

    private static final String ORIGIN = "https://chat.example";
    private static final String PREPARATION = ORIGIN + "/.well-known/native-reactions-188";
    private static final String COPY_SCRIPT = PREPARATION + ".js";
    private static final String STATIC_APP_SCRIPT = ORIGIN + "/assets/clients/android/app.js?v=" + WEB_RELEASE;
    private static final String READY_BRIDGE = "MMXStoryReactionCache";

    private StoryReactionAssets() {}

    static boolean isPreparation(String url) {
        return PREPARATION.equals(url);
    }

    /**
     * Returning null leaves the request to the WebView's normal loading. That happens for non-GET
     * methods, unmatched URLs and asset read failures. Matching uses exact string equality, so a
     * script URL with an extra query parameter or another version string is not replaced.
     */
    static WebResourceResponse intercept(AssetManager assets, WebResourceRequest request) {
        if (!"GET".equals(request.getMethod())) return null;
        String url = request.getUrl().toString();
        // The checks are split by frame, so the preparation URL requested from a subframe, or a
        // script URL loaded as a main frame, falls through to normal loading.
        boolean page = request.isForMainFrame() && isPreparation(url);
        boolean script = !request.isForMainFrame() && (
                APP_SCRIPT.equals(url) || STATIC_APP_SCRIPT.equals(url) || COPY_SCRIPT.equals(url)
        );
        if (!page && !script) return null;
        try {
            Map<String, String> headers = new HashMap<>();
            // no-store tells caches not to keep these responses, so every matching request is
            // answered from the assets again.
            headers.put("Cache-Control", "no-store");
            headers.put("X-Content-Type-Options", "nosniff");
            if (page) {
                headers.put("Content-Security-Policy",
                        "default-src 'none'; script-src 'unsafe-inline'; style-src 'unsafe-inline'; connect-src 'self'; base-uri 'none'; frame-ancestors 'none'");
                return new WebResourceResponse("text/html", "UTF-8", 200, "OK", headers, assets.open("story-reaction/cache-188.html"));
            }
            return new WebResourceResponse("application/javascript", "UTF-8", 200, "OK", headers, assets.open("story-reaction/app-188.js"));
        } catch (IOException ignored) {
            return null;
        }
    }

    static void open(WebView web, String destination) {
        new Preparation(web, destination).start();
    }

    /** Loads the preparation page first and moves on to the destination once it reports ready or times out. */
    private static final class Preparation {
        private final WebView view;
        private final String destination;
        /**
         * The posted timer and finish share this one Runnable instance, so removeCallbacks in
         * finish cancels exactly the timeout that start posted.
         */
        private final Runnable timeout = this::finish;
        /**
         * Set by the first finish call, so whichever of the ready message and the timeout comes
         * second does nothing.
         */
        private boolean finished;

        Preparation(WebView view, String destination) {
            this.view = view;
            this.destination = destination;
        }

        void start() {
            try {
                // Without listener support a "ready" message cannot be received, so the
                // preparation page is skipped and no timer is posted.
                if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                    view.loadUrl(destination);
                    return;
                }
                WebViewCompat.addWebMessageListener(
                        view,
                        READY_BRIDGE,
                        Collections.singleton(ORIGIN),
                        (childView, message, sourceOrigin, isMainFrame, replyProxy) -> {
                            // The listener is registered for ORIGIN only, and this callback also
                            // requires the main frame to be on the preparation URL and the message
                            // text to be exactly "ready".
                            if (isMainFrame && isPreparation(childView.getUrl())
                                    && "ready".equals(message.getData())) {
                                finish();
                            }
                        }
                );
            } catch (UnsupportedOperationException | IllegalStateException ignored) {
                // Without the listener the destination is loaded directly.
                view.loadUrl(destination);
                return;
            }
            // The timer is posted before the page load, so the destination is still reached if the
            // page never reports ready.
            view.postDelayed(timeout, 1600);
            view.loadUrl(PREPARATION);
        }

        private void finish() {
            if (finished) return;
            finished = true;
            view.removeCallbacks(timeout);
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                WebViewCompat.removeWebMessageListener(view, READY_BRIDGE);
            }
            // A detached view gets no navigation, but the timer and listener have already been
            // removed by this point.
            if (!view.isAttachedToWindow()) return;
            String currentUrl = view.getUrl();
            // The destination is loaded only while the view is still blank or on the preparation
            // page, so any navigation that happened during the wait is kept.
            if (currentUrl == null || "about:blank".equals(currentUrl) || isPreparation(currentUrl)) {
                view.loadUrl(destination);
            }
        }
    }
}
