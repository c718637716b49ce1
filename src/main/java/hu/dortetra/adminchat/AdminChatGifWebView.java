/*
 * Takes images that a soft keyboard commits or that arrive as received content, reads each one off
 * the UI thread, and keeps its bytes in memory under a generated token, then hands that token to
 * page script. The path runs from onCreateInputConnection or the receive-content listener into
 * enqueueKeyboardContentUri. The single-thread executor then runs processKeyboardContentUri, which
 * calls readAllLimited and putKeyboardMedia, and dispatchKeyboardMediaToken posts script back to
 * the main thread. Page script then pulls metadata and Base64 chunks through KeyboardMediaBridge.
 * The shared keyboardMediaStore is touched from the executor, bridge and main threads, and it
 * drops records after five minutes and trims to three on each cleanup. destroy tears all of this
 * down before the WebView itself.
 */
package hu.dortetra.adminchat;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ContentInfoCompat;
import androidx.core.view.OnReceiveContentListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WebView that always reports itself as a text editor and wraps the keyboard's input connection so
 * image content committed from the keyboard is routed into the token store instead of being
 * ignored.
 */
public class AdminChatGifWebView extends WebView {
    private static final String TAG = "AdminChatGif";

    /**
     * Reads are cut off once the running byte total passes this 24 MiB limit, and the whole image
     * is then dropped rather than truncated.
     */
    private static final int MAX_KEYBOARD_MEDIA_BYTES = 24 * 1024 * 1024;
    /**
     * Chunk size for page transfer: a 100,000-byte image splits into ceil(100000 / 49152) = 3
     * chunks of 49,152, 49,152 and 1,696 bytes.
     */
    private static final int KEYBOARD_MEDIA_CHUNK_BYTES = 48 * 1024;
    /**
     * Five minutes, 300,000 ms; expiry is only checked when cleanupKeyboardMediaStore runs, which
     * happens on each put and each getMeta.
     */
    private static final long KEYBOARD_MEDIA_TTL_MS = 5L * 60L * 1000L;

    private static final String[] COMPOSER_MIME_TYPES = new String[] {
            "image/gif",
            "image/png",
            "image/webp",
            "image/jpeg",
            "image/*",
    };

    /**
     * evaluateJavascript has to run on the UI thread, so work finished on the executor is posted
     * through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread means keyboard images are read one at a time, in the order they were
     * accepted, so tokens are dispatched in that same order.
     */
    private final ExecutorService keyboardMediaExecutor = Executors.newSingleThreadExecutor();
    /**
     * Concurrent map because records are written on the executor thread and read or removed on
     * JavaScript bridge threads.
     */
    private final ConcurrentHashMap<String, KeyboardMediaRecord> keyboardMediaStore = new ConcurrentHashMap<>();
    /**
     * A single bridge instance is registered under both JavaScript names, so both names see the
     * same store.
     */
    private final KeyboardMediaBridge keyboardMediaBridge = new KeyboardMediaBridge();

    private SecureNativeBridge secureBridge;
    private boolean storyTextInput;
    /**
     * Guards that keep the bridge and the listener from being registered twice; destroy resets
     * both.
     */
    private boolean keyboardMediaBridgeAdded = false;
    private boolean keyboardReceiveContentListenerAdded = false;

    /**
     * Every constructor ends in initKeyboardMediaBridge, so the bridge and the listener exist
     * before any page loads.
     */
    public AdminChatGifWebView(Context context) {
        super(context);
        initKeyboardMediaBridge();
    }

    public AdminChatGifWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initKeyboardMediaBridge();
    }

    public AdminChatGifWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initKeyboardMediaBridge();
    }

    /**
     * Each registration sits in its own try block, so a failure on one name does not stop the
     * other name or the listener install.
     */
    private void initKeyboardMediaBridge() {
        logD("initKeyboardMediaBridge view=" + Integer.toHexString(System.identityHashCode(this)));

        if (!keyboardMediaBridgeAdded) {
            // The flag is set before the attempts, so a registration that throws is not retried on
            // a later call.
            keyboardMediaBridgeAdded = true;
            try {
                addJavascriptInterface(keyboardMediaBridge, "MMXKeyboardMediaBridge");
            } catch (Throwable ignored) {
            }
            try {
                addJavascriptInterface(keyboardMediaBridge, "__MMXKeyboardMediaBridge");
            } catch (Throwable ignored) {
            }
        }

        // Runs whether or not the bridge flag was already set; installReceiveContentListener has
        // its own guard.
        installReceiveContentListener();
    }

    private void installReceiveContentListener() {
        if (keyboardReceiveContentListenerAdded) return;
        // Set before registering, so if registration throws, the listener is not retried until
        // destroy clears the flag.
        keyboardReceiveContentListenerAdded = true;

        try {
            logD("installReceiveContentListener mime=" + Arrays.toString(COMPOSER_MIME_TYPES));
            ViewCompat.setOnReceiveContentListener(this, COMPOSER_MIME_TYPES, new OnReceiveContentListener() {
                @Nullable
                @Override
                public ContentInfoCompat onReceiveContent(@NonNull View view, @NonNull ContentInfoCompat payload) {
                    logD("onReceiveContent fired payload=" + (payload != null));

                    // Returning null tells the framework the payload was fully consumed.
                    if (payload == null) return null;

                    ClipData clip;
                    ClipDescription desc;
                    boolean handledAny = false;

                    try {
                        clip = payload.getClip();
                        // One description covers the whole clip, so every item is typed from the
                        // same description.
                        desc = clip != null ? clip.getDescription() : null;
                        if (clip != null) {
                            logD("onReceiveContent clip items=" + clip.getItemCount() + " desc=" + desc);
                            for (int i = 0; i < clip.getItemCount(); i++) {
                                ClipData.Item item = clip.getItemAt(i);
                                if (item == null) continue;

                                Uri uri = item.getUri();
                                // Items that carry an Intent instead of a URI fall back to the
                                // intent's data URI.
                                if (uri == null && item.getIntent() != null) {
                                    try {
                                        uri = item.getIntent().getData();
                                    } catch (Throwable ignored) {
                                    }
                                }

                                if (uri == null) continue;

                                String mime = detectMime(desc, uri);
                                logD("onReceiveContent item uri=" + uri + " mime=" + mime);
                                // True here means the URI was queued for background reading, not
                                // that the read later succeeded.
                                if (enqueueKeyboardContentUri(uri, mime, null)) {
                                    handledAny = true;
                                }
                            }
                        }
                    } catch (Throwable e) {
                        logE("onReceiveContent error", e);
                    }

                    logD("onReceiveContent handledAny=" + handledAny);
                    // Consuming is all or nothing: if any single item was queued, null consumes
                    // the whole clip, including non-image items. Otherwise the untouched payload
                    // goes back so the platform's default handling applies.
                    return handledAny ? null : payload;
                }
            });
        } catch (Throwable e) {
            logE("installReceiveContentListener failed", e);
        }
    }

    /** Set by SecureNativeBridge once its script and interface are in place. */
    void bindKeyboardBridge(SecureNativeBridge bridge) {
        secureBridge = bridge;
    }

    /** The keyboard media calls that reach this view through the secure bridge. */
    Object invokeKeyboardBridge(String method, JSONArray arguments) {
        // Missing arguments become a null token or index -1, which the bridge methods answer with
        // "" instead of throwing. Any other method name throws IllegalArgumentException, so the
        // caller must handle it; putUri is not reachable through this route.
        switch (method) {
            case "getMeta": return keyboardMediaBridge.getMeta(arguments.optString(0, null));
            case "getChunk": return keyboardMediaBridge.getChunk(arguments.optString(0, null), arguments.optInt(1, -1));
            case "forget": keyboardMediaBridge.forget(arguments.optString(0, null)); return null;
            default: throw new IllegalArgumentException("unknown method");
        }
    }

    /** While the story text field is open, Enter makes a new line instead of sending. */
    void setStoryTextInput(boolean open) {
        // Only read in onCreateInputConnection, so a change applies from the next input connection
        // the keyboard requests.
        storyTextInput = open;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        logD("onCheckIsTextEditor=true focus=" + hasFocus());
        // Always true, so the framework treats the view as an editor and asks it for an input
        // connection.
        return true;
    }

    @Nullable
    @Override
    public InputConnection onCreateInputConnection(@NonNull EditorInfo outAttrs) {
        logD("onCreateInputConnection start hasFocus=" + hasFocus());

        InputConnection base = super.onCreateInputConnection(outAttrs);
        logD("onCreateInputConnection base=" + (base != null) + " outAttrs=" + (outAttrs != null));

        // When the WebView supplies no connection, nothing is advertised or wrapped.
        if (base == null || outAttrs == null) return base;

        try {
            // Replaces the WebView's input type with short-message text with sentence
            // capitalisation.
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
            // Outside story mode the no-enter-action flag is cleared and the send action is added;
            // in story mode imeOptions stay as the WebView set them.
            if (!storyTextInput) outAttrs.imeOptions = (outAttrs.imeOptions & ~EditorInfo.IME_FLAG_NO_ENTER_ACTION)
                    | EditorInfo.IME_ACTION_SEND;
        } catch (Throwable ignored) {
        }

        // Without these MIME types in EditorInfo, keyboards do not offer to commit images into
        // this editor.
        EditorInfoCompat.setContentMimeTypes(outAttrs, COMPOSER_MIME_TYPES);
        logD("onCreateInputConnection mimeTypes=" + Arrays.toString(
                EditorInfoCompat.getContentMimeTypes(outAttrs)
        ) + " inputType=" + outAttrs.inputType + " imeOptions=" + outAttrs.imeOptions);

        // Starts as the base connection, so if either wrapping step below throws, a working
        // connection is still returned.
        InputConnection wrapped = base;

        try {
            // Legacy commitContent route: the callback's boolean tells the keyboard whether the
            // content was taken, and any exception becomes false.
            wrapped = InputConnectionCompat.createWrapper(
                    base,
                    outAttrs,
                    (inputContentInfo, flags, opts) -> {
                        logD("commitContent callback fired flags=" + flags + " info=" + (inputContentInfo != null));
                        try {
                            boolean handled = handleKeyboardContent(inputContentInfo, flags);
                            logD("commitContent handled=" + handled);
                            return handled;
                        } catch (Throwable e) {
                            logE("commitContent error", e);
                            return false;
                        }
                    }
            );
            logD("legacy InputConnectionCompat wrapper installed");
        } catch (Throwable e) {
            logE("legacy InputConnectionCompat wrapper failed", e);
        }

        try {
            // The view-based wrapper is placed outermost around the legacy one, so it is the first
            // to see commitContent. It hands content to the view's receive-content path, which is
            // the listener installed earlier.
            InputConnection modernWrapped = InputConnectionCompat.createWrapper(this, wrapped, outAttrs);
            logD("view receive-content InputConnectionCompat wrapper installed");
            return modernWrapped;
        } catch (Throwable e) {
            logE("view receive-content InputConnectionCompat wrapper failed", e);
        }

        return wrapped;
    }

    /**
     * Returns false without touching permissions when there is no info or URI; otherwise
     * permission release passes to enqueueKeyboardContentUri.
     */
    private boolean handleKeyboardContent(@Nullable InputContentInfoCompat inputContentInfo, int flags) {
        if (inputContentInfo == null) {
            logD("handleKeyboardContent null contentInfo");
            return false;
        }

        Uri uri = null;
        try {
            uri = inputContentInfo.getContentUri();
        } catch (Throwable ignored) {
        }

        if (uri == null) {
            logD("handleKeyboardContent null uri");
            return false;
        }

        boolean needPermissionRelease = false;
        try {
            // The read grant is requested only when the keyboard set the grant flag, and only then
            // is a release owed later.
            if ((flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                needPermissionRelease = true;
                inputContentInfo.requestPermission();
            }
        } catch (Throwable e) {
            logE("handleKeyboardContent requestPermission failed", e);
            // If the grant cannot be obtained, the content is refused and no read is attempted.
            return false;
        }

        String mime = detectMime(inputContentInfo.getDescription(), uri);
        logD("handleKeyboardContent uri=" + uri + " mime=" + mime + " permission=" + needPermissionRelease);

        // Passing the info object hands over responsibility for releasePermission; null means no
        // release is needed.
        return enqueueKeyboardContentUri(uri, mime, needPermissionRelease ? inputContentInfo : null);
    }

    /**
     * Public entry for URIs from other callers; no permission grant is requested or released on
     * this path.
     */
    public boolean acceptKeyboardContentUri(@Nullable Uri uri, @Nullable String mimeHint) {
        logD("acceptKeyboardContentUri uri=" + uri + " mimeHint=" + mimeHint);
        return enqueueKeyboardContentUri(uri, mimeHint, null);
    }

    /**
     * Checks the type, then queues the read and returns at once. Every early exit releases the
     * permission itself, while an accepted task releases it in its finally block after the read.
     */
    private boolean enqueueKeyboardContentUri(
            @Nullable Uri uri,
            @Nullable String mimeHint,
            @Nullable InputContentInfoCompat permissionOwner
    ) {
        try {
            logD("enqueueKeyboardContentUri uri=" + uri + " mimeHint=" + mimeHint);

            if (uri == null) {
                if (permissionOwner != null) {
                    try { permissionOwner.releasePermission(); } catch (Throwable ignored) {}
                }
                return false;
            }

            // normalizeMime returns "" for a null or blank hint and an image type for any other
            // hint, so the detectMime fallback runs only when the hint is empty.
            String mime = normalizeMime(mimeHint);
            if (mime == null || !mime.toLowerCase(Locale.ROOT).startsWith("image/")) {
                mime = detectMime(null, uri);
            }

            if (mime == null || !mime.toLowerCase(Locale.ROOT).startsWith("image/")) {
                if (permissionOwner != null) {
                    try { permissionOwner.releasePermission(); } catch (Throwable ignored) {}
                }
                logD("enqueueKeyboardContentUri rejected mime=" + mime);
                return false;
            }

            logD("enqueueKeyboardContentUri accepted mime=" + mime);

            // Copy for lambda capture, since mime is reassigned above.
            final String finalMime = mime;

            // The content-provider read happens off the calling thread, and true is returned
            // before it starts.
            keyboardMediaExecutor.execute(() -> {
                try {
                    processKeyboardContentUri(uri, finalMime);
                } finally {
                    if (permissionOwner != null) {
                        try { permissionOwner.releasePermission(); } catch (Throwable ignored) {}
                    }
                }
            });

            return true;
        } catch (Throwable e) {
            logE("enqueueKeyboardContentUri error", e);
            if (permissionOwner != null) {
                try { permissionOwner.releasePermission(); } catch (Throwable ignored) {}
            }
            return false;
        }
    }

    /**
     * Runs on the executor thread. It repeats the type check because it is handed only a hint, and
     * it dispatches a token only after the bytes are stored.
     */
    private boolean processKeyboardContentUri(@Nullable Uri uri, @Nullable String mimeHint) {
        try {
            if (uri == null) {
                logD("processKeyboardContentUri null uri");
                return false;
            }

            String mime = normalizeMime(mimeHint);
            if (mime == null || !mime.toLowerCase(Locale.ROOT).startsWith("image/")) {
                mime = detectMime(null, uri);
            }

            if (mime == null || !mime.toLowerCase(Locale.ROOT).startsWith("image/")) {
                logD("processKeyboardContentUri rejected mime=" + mime);
                return false;
            }

            logD("processKeyboardContentUri read start uri=" + uri + " mime=" + mime);
            // Null covers both a failed read and an image over 24 MiB; an empty file is rejected
            // as well.
            byte[] bytes = readAllLimited(uri, MAX_KEYBOARD_MEDIA_BYTES);
            if (bytes == null || bytes.length == 0) {
                logD("processKeyboardContentUri read empty/null");
                return false;
            }

            logD("processKeyboardContentUri read bytes=" + bytes.length);

            String name = safeDisplayName(uri, mime);
            String token = putKeyboardMedia(bytes, name, mime);

            if (token == null || token.trim().isEmpty()) {
                logD("processKeyboardContentUri token empty");
                return false;
            }

            logD("processKeyboardContentUri token=" + token + " name=" + name);
            // From here the page learns of the token; the bytes stay available through the bridge
            // until forget, expiry or eviction.
            dispatchKeyboardMediaToken(token, name, mime, bytes.length);
            return true;
        } catch (Throwable e) {
            logE("processKeyboardContentUri error", e);
            return false;
        }
    }

    /**
     * Token, name and type go through JSONObject.quote, so they enter the script as JavaScript
     * string literals. The first attempt runs at once and 119 retries follow at 150 ms intervals,
     * about 17.85 seconds in all. The receiver is looked up under three global names in order.
     */
    private void dispatchKeyboardMediaToken(@NonNull String token, @NonNull String name, @NonNull String mime, int size) {
        logD("dispatchKeyboardMediaToken token=" + token + " name=" + name + " mime=" + mime + " size=" + size);

        // Retries every 150 ms, up to 120 times, until the page has registered a receiver.
        final String js =
                "(function(t,n,m,s){"
                        + "var tries=0;"
                        + "function go(){"
                        + "var f=window.__mmxAdminChatNativeKeyboardMediaToken"
                        + "||window.mmxAdminChatReceiveKeyboardMediaToken"
                        + "||window.MMXAdminChatReceiveKeyboardMediaToken;"
                        + "if(f){"
                        + "try{"
                        + "var r=f(t,n,m,s);"
                        + "if(r&&r.then){"
                        + "r.catch(function(e){try{console.warn('[MMX keyboard media native token promise]',e);}catch(_e){}});"
                        + "}"
                        + "}catch(e){"
                        + "try{console.warn('[MMX keyboard media native token]',e);}catch(_e){}"
                        + "}"
                        + "return true;"
                        + "}"
                        + "if(++tries<120){setTimeout(go,150);return true;}"
                        + "return false;"
                        + "}"
                        + "return go();"
                        + "})("
                        + JSONObject.quote(token) + ","
                        + JSONObject.quote(name) + ","
                        + JSONObject.quote(mime) + ","
                        + size
                        + ")";

        // Posted because this is called from the executor; destroy removes the post if it has not
        // run yet. The logged result reflects only the first attempt, which returns true whether
        // it found a receiver or scheduled a retry.
        mainHandler.post(() -> {
            try {
                evaluateJavascript(js, result -> logD("dispatch evaluateJavascript result=" + result));
            } catch (Throwable e) {
                logE("dispatch evaluateJavascript failed", e);
            }
        });
    }

    /**
     * Cleanup runs before the insert, so the store can hold four records until the next cleanup.
     * The token is "km_", the millisecond time, the hex identity hash of the byte array and a
     * random hex value, joined by underscores.
     */
    private String putKeyboardMedia(@NonNull byte[] bytes, @NonNull String name, @NonNull String mime) {
        cleanupKeyboardMediaStore();

        String token = "km_"
                + System.currentTimeMillis()
                + "_"
                + Integer.toHexString(System.identityHashCode(bytes))
                + "_"
                + Integer.toHexString((int) (Math.random() * Integer.MAX_VALUE));

        keyboardMediaStore.put(token, new KeyboardMediaRecord(
                bytes,
                name,
                mime,
                System.currentTimeMillis()
        ));

        return token;
    }

    /**
     * Two passes: records past the TTL are dropped first, then the oldest are evicted until at
     * most three remain. With records created 0, 10, 20, 30 and 40 s ago, none have expired and
     * the two oldest go. Removing while iterating is allowed by ConcurrentHashMap's iterators.
     */
    private void cleanupKeyboardMediaStore() {
        long now = System.currentTimeMillis();

        try {
            for (Map.Entry<String, KeyboardMediaRecord> entry : keyboardMediaStore.entrySet()) {
                KeyboardMediaRecord rec = entry.getValue();
                // Strictly greater, so a record exactly 300,000 ms old survives this pass.
                if (rec == null || now - rec.createdAt > KEYBOARD_MEDIA_TTL_MS) {
                    keyboardMediaStore.remove(entry.getKey());
                }
            }
        } catch (Throwable ignored) {
        }

        try {
            while (keyboardMediaStore.size() > 3) {
                String oldestKey = null;
                long oldestTs = Long.MAX_VALUE;

                for (Map.Entry<String, KeyboardMediaRecord> entry : keyboardMediaStore.entrySet()) {
                    KeyboardMediaRecord rec = entry.getValue();
                    if (rec != null && rec.createdAt < oldestTs) {
                        oldestTs = rec.createdAt;
                        oldestKey = entry.getKey();
                    }
                }

                // Stops the loop when no record with a timestamp was found, so it cannot spin.
                if (oldestKey == null) break;
                keyboardMediaStore.remove(oldestKey);
            }
        } catch (Throwable ignored) {
        }
    }

    @NonNull
    private String detectMime(@Nullable ClipDescription desc, @Nullable Uri uri) {
        if (desc != null) {
            try {
                for (int i = 0; i < desc.getMimeTypeCount(); i++) {
                    String mime = desc.getMimeType(i);
                    if (mime != null && mime.toLowerCase(Locale.ROOT).startsWith("image/")) {
                        return normalizeMime(mime);
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        try {
            String mime = getContext().getContentResolver().getType(uri);
            if (mime != null && mime.toLowerCase(Locale.ROOT).startsWith("image/")) {
                return normalizeMime(mime);
            }
        } catch (Throwable ignored) {
        }

        try {
            // A URI ending in "anim.png" yields extension "png", which maps to image/png.
            String extension = MimeTypeMap.getFileExtensionFromUrl(String.valueOf(uri));
            if (extension != null && !extension.trim().isEmpty()) {
                String mime = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
                if (mime != null && mime.toLowerCase(Locale.ROOT).startsWith("image/")) {
                    return normalizeMime(mime);
                }
            }
        } catch (Throwable ignored) {
        }

        return "image/gif";
    }

    @NonNull
    private String normalizeMime(@Nullable String input) {
        String value = input == null ? "" : input.trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty()) return "";

        if (value.contains("gif")) return "image/gif";
        if (value.contains("webp")) return "image/webp";
        if (value.contains("png")) return "image/png";
        if (value.contains("jpeg") || value.contains("jpg")) return "image/jpeg";
        if (value.startsWith("image/")) return value;

        return "image/gif";
    }

    @Nullable
    private byte[] readAllLimited(@NonNull Uri uri, int maxBytes) {
        try {
            InputStream input = getContext().getContentResolver().openInputStream(uri);
            // A provider can return a null stream, which is treated as an unreadable image.
            if (input == null) return null;

            try (InputStream stream = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buf = new byte[64 * 1024];
                int read;
                int total = 0;

                while ((read = stream.read(buf)) >= 0) {
                    total += read;
                    if (total > maxBytes) return null;
                    out.write(buf, 0, read);
                }

                return out.toByteArray();
            }
        } catch (Throwable e) {
            return null;
        }
    }

    @NonNull
    private String safeDisplayName(@NonNull Uri uri, @NonNull String mime) {
        String name = "";
        // Queried with a null projection; any failure leaves the name empty so the fallback name
        // is used.
        try (Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) name = cursor.getString(index);
            }
        } catch (Throwable ignored) {
        }

        if (name == null || name.trim().isEmpty()) {
            name = "keyboard-gif."
                    + ("image/png".equals(mime) ? "png"
                    : "image/webp".equals(mime) ? "webp"
                    : "image/jpeg".equals(mime) ? "jpg"
                    : "gif");
        }

        name = name.replaceAll("[^a-zA-Z0-9._-]", "_");
        if (!name.contains(".")) {
            if ("image/gif".equals(mime)) name += ".gif";
            else if ("image/png".equals(mime)) name += ".png";
            else if ("image/webp".equals(mime)) name += ".webp";
            else if ("image/jpeg".equals(mime)) name += ".jpg";
        }
        return name;
    }

    @Override
    public void destroy() {
        try {
            mainHandler.removeCallbacksAndMessages(null);
        } catch (Throwable ignored) {
        }

        try {
            keyboardMediaStore.clear();
        } catch (Throwable ignored) {
        }

        try {
            // shutdownNow interrupts the running read and drops queued tasks without running them.
            keyboardMediaExecutor.shutdownNow();
        } catch (Throwable ignored) {
        }

        try {
            ViewCompat.setOnReceiveContentListener(this, null, null);
        } catch (Throwable ignored) {
        }

        try {
            removeJavascriptInterface("MMXKeyboardMediaBridge");
        } catch (Throwable ignored) {
        }

        try {
            removeJavascriptInterface("__MMXKeyboardMediaBridge");
        } catch (Throwable ignored) {
        }

        // Cleared so the guards no longer report a registered bridge or listener.
        keyboardMediaBridgeAdded = false;
        keyboardReceiveContentListenerAdded = false;
        super.destroy();
    }

    /**
     * Holds the bytes by reference along with name, type and creation time; createdAt drives both
     * TTL expiry and oldest-first eviction.
     */
    private static final class KeyboardMediaRecord {
        final byte[] bytes;
        final String name;
        final String mime;
        final long createdAt;

        KeyboardMediaRecord(@NonNull byte[] bytes, @NonNull String name, @NonNull String mime, long createdAt) {
            this.bytes = bytes;
            this.name = name;
            this.mime = mime;
            this.createdAt = createdAt;
        }
    }

    /**
     * Methods called from page script through addJavascriptInterface, which run on a WebView
     * background thread rather than the UI thread. Each failure returns "" instead of throwing
     * into the page.
     */
    private class KeyboardMediaBridge {
        @JavascriptInterface
        @Nullable
        public String getMeta(@Nullable String token) {
            try {
                // Cleanup runs here so an expired token gets "" from getMeta; getChunk skips
                // cleanup and can still serve a record until the next cleanup removes it.
                cleanupKeyboardMediaStore();
                logD("bridge.getMeta token=" + token);

                // ConcurrentHashMap rejects a null key by throwing, so a null token ends in the
                // catch and returns "".
                KeyboardMediaRecord record = keyboardMediaStore.get(token);
                if (record == null || record.bytes == null) return "";

                JSONObject out = new JSONObject();
                out.put("name", record.name == null ? "keyboard-gif.gif" : record.name);
                out.put("mime", record.mime == null ? "image/gif" : record.mime);
                out.put("size", record.bytes.length);
                out.put("chunkSize", KEYBOARD_MEDIA_CHUNK_BYTES);
                // Ceiling division, so 100,000 bytes report 3 chunks.
                out.put("chunks", (int) Math.ceil(record.bytes.length / (double) KEYBOARD_MEDIA_CHUNK_BYTES));
                return out.toString();
            } catch (Throwable ignored) {
                return "";
            }
        }

        @JavascriptInterface
        @Nullable
        public String getChunk(@Nullable String token, int index) {
            try {
                if (index < 0) return "";
                logD("bridge.getChunk token=" + token + " index=" + index);

                KeyboardMediaRecord record = keyboardMediaStore.get(token);
                if (record == null || record.bytes == null) return "";

                // The multiply can overflow: index 43,691 gives 2,147,500,032, which wraps
                // negative, and the start < 0 check turns that into "".
                int start = index * KEYBOARD_MEDIA_CHUNK_BYTES;
                if (start < 0 || start >= record.bytes.length) return "";

                int end = Math.min(record.bytes.length, start + KEYBOARD_MEDIA_CHUNK_BYTES);
                byte[] chunk = Arrays.copyOfRange(record.bytes, start, end);
                // NO_WRAP leaves no line breaks; the page must decode the chunks and join them in
                // index order.
                return Base64.encodeToString(chunk, Base64.NO_WRAP);
            } catch (Throwable ignored) {
                return "";
            }
        }

        @JavascriptInterface
        public void forget(@Nullable String token) {
            try {
                logD("bridge.forget token=" + token);
                // Frees the bytes before expiry; a null token throws inside the map and is
                // ignored.
                keyboardMediaStore.remove(token);
            } catch (Throwable ignored) {
            }
        }

        @JavascriptInterface
        @Nullable
        public String putUri(@Nullable String uriString, @Nullable String mimeHint) {
            try {
                logD("bridge.putUri uri=" + uriString + " mimeHint=" + mimeHint);

                String trimmed = uriString == null ? "" : uriString.trim();
                if (trimmed.isEmpty() || !trimmed.toLowerCase(Locale.ROOT).startsWith("content://")) {
                    return "";
                }

                Uri uri = Uri.parse(trimmed);
                String resolvedType = getContext().getContentResolver().getType(uri);
                if (resolvedType == null || !resolvedType.toLowerCase(Locale.ROOT).startsWith("image/")) {
                    return "";
                }

                String mime = normalizeMime(mimeHint);
                if (mime == null || !mime.toLowerCase(Locale.ROOT).startsWith("image/")) {
                    mime = detectMime(null, uri);
                }

                if (mime == null || !mime.toLowerCase(Locale.ROOT).startsWith("image/")) {
                    return "";
                }

                byte[] bytes = readAllLimited(uri, MAX_KEYBOARD_MEDIA_BYTES);
                if (bytes == null || bytes.length == 0) return "";

                String token = putKeyboardMedia(bytes, safeDisplayName(uri, mime), mime);
                logD("bridge.putUri token=" + token + " bytes=" + bytes.length + " mime=" + mime);
                return token;
            } catch (Throwable ignored) {
                return "";
            }
        }
    }

    /**
     * Every diagnostic message in the class goes through logD, and every reported failure goes
     * through logE.
     */
    private static void logD(@NonNull String message) {
    }

    private static void logE(@NonNull String message, @Nullable Throwable throwable) {
    }
}
