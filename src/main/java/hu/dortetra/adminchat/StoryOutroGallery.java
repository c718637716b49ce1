/*
 * Reads recent device photos and, in paged mode, videos through StoryMediaStore, turns each into a
 * base64 JPEG preview, and delivers them as JSON payloads on a caller-supplied executor. Only one
 * Request is current at a time: request() replaces it, loadMore() continues a paged one from its
 * saved cursor, and arm() followed by consumeSelection() hands back the URI of a delivered item
 * within a short window. Reading, dispatch and the UI callback each recheck stillCurrent, so a
 * cancelled, expired or permission-changed request drops its work silently. All reads run on one
 * worker thread, and the synchronized methods guard current and the Request fields shared with the
 * UI callback.
 */
package hu.dortetra.adminchat;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.SystemClock;
import android.util.Base64;
import android.util.LruCache;
import android.util.Size;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StoryOutroGallery {
    /**
     * Most items delivered by one paged read; legacy reads stop at LEGACY_LIMIT instead.
     */
    private static final int PAGE_SIZE = 12;
    /**
     * Paged reads send a partial payload after the first item and then after every third.
     */
    private static final int BATCH_SIZE = 3;
    private static final int MIN_WIDTH = 144;
    private static final int MAX_WIDTH = 480;
    /**
     * Upper bound on the raw JPEG bytes of a paged preview, checked before base64 encoding.
     */
    private static final int MAX_JPEG = 64 * 1024;
    /**
     * Caps the longest edge of any decoded source bitmap and of the thumbnail request.
     */
    private static final int MAX_DECODE_EDGE = 1280;

    private static final int LEGACY_LIMIT = 6;
    private static final int LEGACY_EDGE = 144;
    /**
     * Lifetime of a legacy request; paged requests do not expire by time.
     */
    private static final long LEGACY_REQUEST_MS = 20_000L;
    /**
     * How long a selection made by arm() can be claimed by consumeSelection().
     */
    private static final long CHOICE_MS = 2_000L;
    private static final int ACCESS_IMAGES = 1;
    private static final int ACCESS_VIDEO = 1 << 1;
    private static final int ACCESS_SELECTED = 1 << 2;

    private final Context context;
    /**
     * One thread serializes all reads, so a replacement request's read starts only after the
     * cancelled job has exited.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final LruCache<Uri, CachedPreview> previews;
    private Request current;

    StoryOutroGallery(Context context) {
        this.context = context.getApplicationContext();
        // The budget approximates bytes: UTF-16 characters count two each, plus 256 for overhead;
        // a 40-character URI with a 20000-character preview costs (20040) * 2 + 256 = 40336.
        previews = new LruCache<Uri, CachedPreview>(3 * 1024 * 1024) {
            @Override
            protected int sizeOf(Uri key, CachedPreview value) {
                return (key.toString().length() + value.jpeg.length()) * 2 + 256;
            }
        };
    }

    /**
     * A positive requestedWidth selects paged mode and becomes the requested preview width; zero or
     * less selects the small legacy mode. Fails when no media permission is held, the token is not
     * 16 to 80 letters, digits, underscores or dashes, or the document supplier reports false.
     */
    synchronized boolean request(
            String token, int requestedWidth, BooleanSupplier document, Executor ui, Consumer<JSONObject> result) {
        int access = access(requestedWidth > 0);
        if (access == 0 || !token.matches("[A-Za-z0-9_-]{16,80}") || !document.getAsBoolean())
            return false;
        // A valid request with the same token, or one whose read is still running, is kept rather
        // than restarted.
        if (current != null && (current.token.equals(token) || current.pending) && stillCurrent(current))
            return false;
        cancelCurrent();
        Request request = new Request(token, requestedWidth, access, document, ui, result);
        current = request;
        request.job = worker.submit(() -> read(request));
        return true;
    }

    /**
     * Only a paged request whose last read has reached the UI and reported more items can
     * continue; setting pending refuses further calls until that read's final dispatch clears it.
     */
    boolean loadMore(String token) {
        synchronized (this) {
            Request request = current;
            if (request == null || !request.paged || !request.token.equals(token) || request.pending || !request.more
                    || !stillCurrent(request))
                return false;
            request.pending = true;
            request.job = worker.submit(() -> read(request));
        }
        return true;
    }

    /**
     * Before API 33 one storage permission covers images and, when paged, video; from 33 they are
     * separate, and from 34 partial user-selected access adds its own bit. Legacy mode never asks
     * for video.
     */
    private int access(boolean paged) {
        if (Build.VERSION.SDK_INT < 33)
            return granted(Manifest.permission.READ_EXTERNAL_STORAGE)
                    ? ACCESS_IMAGES | (paged ? ACCESS_VIDEO : 0)
                    : 0;
        int access = granted(Manifest.permission.READ_MEDIA_IMAGES) ? ACCESS_IMAGES : 0;
        if (paged && granted(Manifest.permission.READ_MEDIA_VIDEO))
            access |= ACCESS_VIDEO;
        if (Build.VERSION.SDK_INT >= 34 && granted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED))
            access |= ACCESS_SELECTED;
        return access;
    }

    private boolean granted(String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Recomputing the access mask means granting or revoking a permission mid-request invalidates
     * it, as does the document supplier turning false.
     */
    private synchronized boolean stillCurrent(Request request) {
        return current == request && !request.cancel.isCanceled() && request.document.getAsBoolean()
                && (request.paged || SystemClock.elapsedRealtime() < request.legacyExpires)
                && access(request.paged) == request.access;
    }

    /**
     * Walks pages from the saved cursor until 12 items (6 in legacy mode) are collected, 45 items
     * are inspected, or the store runs out. Items whose preview fails are skipped, except paged
     * videos, which are sent with an empty jpeg.
     */
    private void read(Request request) {
        JSONArray photos = new JSONArray();
        List<Uri> uris = new ArrayList<>();
        StoryMediaStore.Item cursor = request.before;
        int batchCount = 0;
        int inspected = 0;
        int maxItems = request.paged ? PAGE_SIZE : LEGACY_LIMIT;
        boolean more = false;
        try {
            while (true) {
                if (!stillCurrent(request))
                    return;
                // At most 45 media items are inspected per read.
                int remainingInspections = 45 - inspected;
                // Each query asks for no more than the smaller of the item quota and the
                // inspections left; images are queried with image or selected access, videos only
                // in paged mode.
                StoryMediaStore.Page page = StoryMediaStore.page(context.getContentResolver(),
                        (request.access & (ACCESS_IMAGES | ACCESS_SELECTED)) != 0,
                        request.paged && (request.access & (ACCESS_VIDEO | ACCESS_SELECTED)) != 0, null, cursor,
                        request.cancel, Math.min(maxItems, remainingInspections));
                more = page.more;
                if (page.items.isEmpty())
                    break;
                for (int index = 0; index < page.items.size(); index++) {
                    if (!stillCurrent(request))
                        return;
                    // The quota filled in the middle of a page, so unread items remain and more is
                    // forced true.
                    if (batchCount == maxItems) {
                        more = true;
                        break;
                    }
                    StoryMediaStore.Item item = page.items.get(index);
                    // The cursor moves before the preview is built, so an item whose preview fails
                    // is still passed over.
                    cursor = item;
                    inspected++;
                    String preview = !request.paged ? legacyPreview(item.uri, request.cancel) : preview(item, request);
                    if (preview.isEmpty() && !(request.paged && item.video))
                        continue;
                    // nextIndex spans all reads of the request and grows in step with
                    // request.uris, so a delivered index is the position arm() looks up.
                    JSONObject photo = new JSONObject().put("index", request.nextIndex++).put("jpeg", preview);
                    if (item.video)
                        photo.put("durationMs", Math.max(0L, item.duration));
                    photos.put(photo);
                    uris.add(item.uri);
                    batchCount++;
                    // With a 12-item page this sends payloads of 1, 2, 3 and 3 items here and the
                    // last 3 in the final dispatch; nothing is sent early when no further item
                    // could follow.
                    if (request.paged && batchCount < maxItems
                            && (batchCount == 1 || batchCount % BATCH_SIZE == 0)) {
                        if (index + 1 < page.items.size() || more) {
                            dispatch(request, photos, uris, item, true, false);
                            photos = new JSONArray();
                            uris = new ArrayList<>();
                        }
                    }
                }
                // Another page is fetched only if the store reported more and neither quota is
                // used up.
                if (!more || batchCount >= maxItems || inspected >= 45)
                    break;
            }
        } catch (Exception ignored) {
            more = false;
        }
        // Only this final dispatch is marked done; legacy payloads never report more.
        dispatch(request, photos, uris, cursor, request.paged && more, true);
    }

    /**
     * Builds the payload on the worker, then on the UI executor appends the URIs and delivers it.
     * Only the done payload updates pending, before and more, so loadMore stays refused until the
     * final batch reaches the UI.
     */
    private void dispatch(Request request, JSONArray photos, List<Uri> uris, StoryMediaStore.Item before,
            boolean more, boolean done) {
        if (!stillCurrent(request))
            return;
        JSONObject payload = new JSONObject();
        try {
            payload.put("requestToken", request.token).put("photos", photos);
            // Legacy payloads carry only the token and photos.
            if (request.paged)
                payload.put("more", more).put("complete", done);
        } catch (JSONException ignored) {
            return;
        }
        request.ui.execute(() -> {
            synchronized (this) {
                // Checked again because the request may be replaced or cancelled between posting
                // and running.
                if (!stillCurrent(request))
                    return;
                request.uris.addAll(uris);
                if (done) {
                    request.pending = false;
                    request.before = before;
                    request.more = more;
                }
            }
            request.deliver.accept(payload);
        });
    }

    /**
     * Legacy previews come from the system thumbnail, shrunk to a 144-pixel longest edge,
     * compressed once at quality 75 and discarded above 28000 bytes; any failure yields an empty
     * string.
     */
    private String legacyPreview(Uri uri, CancellationSignal cancel) {
        Bitmap source = null;
        Bitmap output = null;
        Bitmap scaled = null;
        try {
            source = context.getContentResolver().loadThumbnail(uri, new Size(LEGACY_EDGE, LEGACY_EDGE), cancel);
            int sourceW = source.getWidth();
            int sourceH = source.getHeight();
            if (sourceW <= 0 || sourceH <= 0)
                return "";
            // A 288x192 thumbnail gives scale 0.5 and a 144x96 result; anything already within 144
            // is used as is.
            float scale = Math.min(1f, LEGACY_EDGE / (float) Math.max(sourceW, sourceH));
            if (scale < 1f) {
                output = scaled = Bitmap.createScaledBitmap(source,
                        Math.max(1, Math.round(sourceW * scale)), Math.max(1, Math.round(sourceH * scale)), true);
            } else
                output = source;
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            if (!output.compress(Bitmap.CompressFormat.JPEG, 75, jpeg) || jpeg.size() > 28000)
                return "";
            return Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
        } catch (Exception failure) {
            return "";
        } finally {
            // The identity check keeps the same bitmap from being recycled twice when both
            // references point to it.
            if (scaled != null && scaled != source)
                scaled.recycle();
            if (source != null)
                source.recycle();
        }
    }

    /**
     * Cached previews are reused only when both width and generation match; items without a
     * positive generation, or reached only through selected access, are never cached.
     */
    private String preview(StoryMediaStore.Item item, Request request) {
        boolean cacheable = item.generation > 0 && (request.access & (item.video ? ACCESS_VIDEO : ACCESS_IMAGES)) != 0;
        if (cacheable) {
            CachedPreview cached = previews.get(item.uri);
            if (cached != null && cached.width == request.width && cached.generation == item.generation)
                return cached.jpeg;
        }
        String jpeg = encodePreview(item, request);
        if (cacheable && !jpeg.isEmpty()) {
            synchronized (this) {
                // Results from a request that was replaced or cancelled meanwhile are not cached.
                if (current == request && !request.cancel.isCanceled())
                    previews.put(item.uri, new CachedPreview(request.width, item.generation, jpeg));
            }
        }
        return jpeg;
    }

    /**
     * A thumbnail failure is ignored unless the request was cancelled, in which case the
     * cancellation propagates to encodePreview. A thumbnail that covers the target box is used
     * directly; otherwise a full decode is tried, falling back to the smaller thumbnail if that
     * fails.
     */
    private Bitmap previewSource(StoryMediaStore.Item item, Request request) {
        Bitmap thumbnail = null;
        try {
            thumbnail = context.getContentResolver().loadThumbnail(item.uri, request.thumbnailSize, request.cancel);
        } catch (Exception failure) {
            request.cancel.throwIfCanceled();
        }
        if (thumbnail != null && thumbnail.getWidth() >= request.width && thumbnail.getHeight() >= request.height)
            return thumbnail;
        Bitmap decoded = item.video ? decodeVideo(item.uri, request) : decodePhoto(item.uri, request);
        if (decoded != null) {
            if (thumbnail != null)
                thumbnail.recycle();
            return decoded;
        }
        return thumbnail;
    }

    /**
     * Center-crops the source to the 3:4 target shape, shrinks without ever enlarging, then
     * retries JPEG quality 86, 72, 58, 44, 30, 16 and 2 until the result fits MAX_JPEG; otherwise
     * an empty string.
     */
    private String encodePreview(StoryMediaStore.Item item, Request request) {
        Bitmap source = null;
        Bitmap scaled = null;
        try {
            source = previewSource(item, request);
            if (source == null)
                return "";
            request.cancel.throwIfCanceled();
            Rect crop = centerCrop(source.getWidth(), source.getHeight(), request.width, request.height);
            // A 600x800 crop with a 240x320 target gives scale 0.4 and a 240x320 output.
            float scale = Math.min(1f, Math.min(request.width / (float) crop.width(),
                    request.height / (float) crop.height()));
            int width = Math.max(1, Math.round(crop.width() * scale));
            int height = Math.max(1, Math.round(crop.height() * scale));
            Bitmap output = source;
            // When the source already has the output size, it is compressed directly without
            // redrawing.
            if (source.getWidth() != width || source.getHeight() != height) {
                output = scaled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);
                canvas.drawBitmap(source, crop, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
            }
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            for (int quality = 86; quality >= 2; quality -= 14) {
                jpeg.reset();
                if (output.compress(Bitmap.CompressFormat.JPEG, quality, jpeg) && jpeg.size() <= MAX_JPEG)
                    return Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
            }
            return "";
        } catch (Exception failure) {
            return "";
        } finally {
            if (scaled != null)
                scaled.recycle();
            if (source != null)
                source.recycle();
        }
    }

    /**
     * Software allocation keeps the bitmap usable for the Canvas drawing in encodePreview; the
     * target size makes the decoder downsample to just cover the preview box. Cancellation or any
     * decode error gives null.
     */
    private Bitmap decodePhoto(Uri uri, Request request) {
        try {
            ImageDecoder.Source source = ImageDecoder.createSource(
                    () -> context.getContentResolver().openAssetFileDescriptor(uri, "r", request.cancel));
            return ImageDecoder.decodeBitmap(source, (decoder, info, ignored) -> {
                request.cancel.throwIfCanceled();
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
                Size size = coverSize(info.getSize().getWidth(), info.getSize().getHeight(), request);
                decoder.setTargetSize(size.getWidth(), size.getHeight());
            });
        } catch (Exception failure) {
            return null;
        }
    }

    /**
     * An unknown declared length (negative) means the whole descriptor is the media; otherwise
     * only the given offset and length are read.
     */
    private Bitmap decodeVideo(Uri uri, Request request) {
        try (AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r",
                request.cancel)) {
            if (descriptor == null)
                return null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                if (descriptor.getDeclaredLength() < 0)
                    retriever.setDataSource(descriptor.getFileDescriptor());
                else
                    retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getDeclaredLength());
                // Missing width or height metadata makes parseInt throw, which returns null.
                int width = Integer.parseInt(retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int height = Integer.parseInt(retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                // Rotated video reports stored dimensions, so width and height are swapped for 90
                // and 270.
                Size size = "90".equals(rotation) || "270".equals(rotation)
                        ? coverSize(height, width, request)
                        : coverSize(width, height, request);
                request.cancel.throwIfCanceled();
                // A negative time lets the retriever choose a representative frame, scaled to the
                // cover size.
                return retriever.getScaledFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                        size.getWidth(), size.getHeight());
            } finally {
                retriever.release();
            }
        } catch (Exception failure) {
            return null;
        }
    }

    /**
     * Picks the scale that makes the image cover the target box, then caps it so the image is
     * never enlarged and its longer edge stays within 1280. A 4000x3000 photo with a 240x320
     * target gives scale about 0.1067 and 427x320.
     */
    private static Size coverSize(int width, int height, Request request) {
        float scale = Math.max(request.width / (float) width, request.height / (float) height);
        scale = Math.min(scale, Math.min(1f, MAX_DECODE_EDGE / (float) Math.max(width, height)));
        return new Size(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
    }

    /**
     * Returns the largest centered rectangle with the target's aspect ratio. For 427x320 and a
     * 240x320 target, cropWidth is 240, cropHeight stays 320, left is 93 and top 0.
     */
    private static Rect centerCrop(int width, int height, int targetWidth, int targetHeight) {
        int cropWidth = Math.max(1, Math.min(width, Math.round((float) (height * targetWidth) / targetHeight)));
        int cropHeight = Math.max(1, Math.min(height, Math.round((float) (targetHeight * width) / targetWidth)));
        int left = (width - cropWidth) / 2;
        int top = (height - cropHeight) / 2;
        return new Rect(left, top, left + cropWidth, top + cropHeight);
    }

    /**
     * Records the URI at a delivered index and opens a two-second window for consumeSelection to
     * claim it.
     */
    boolean arm(String token, int index) {
        synchronized (this) {
            Request request = current;
            if (request == null || !request.token.equals(token) || !stillCurrent(request)
                    || index < 0 || index >= request.uris.size())
                return false;
            request.selection = request.uris.get(index);
            request.chooserExpires = SystemClock.elapsedRealtime() + CHOICE_MS;
            return true;
        }
    }

    /**
     * The selection is cleared whatever the outcome, so one arm() yields at most one URI.
     */
    synchronized Uri consumeSelection(boolean success) {
        Request request = current;
        if (request == null)
            return null;
        Uri selection = request.selection;
        request.selection = null;
        return success && selection != null && stillCurrent(request)
                && SystemClock.elapsedRealtime() < request.chooserExpires ? selection : null;
    }

    /**
     * Cancels only when the token matches the current request; cached previews stay.
     */
    synchronized void clear(String token) {
        if (current != null && current.token.equals(token))
            cancelCurrent();
    }

    /**
     * Also empties the preview cache.
     */
    synchronized void clear() {
        cancelCurrent();
        previews.evictAll();
    }

    /**
     * Interrupts the worker job and signals the CancellationSignal that resolver calls and
     * throwIfCanceled checks observe.
     */
    private void cancelCurrent() {
        Request request = current;
        current = null;
        if (request != null) {
            if (request.job != null)
                request.job.cancel(true);
            request.cancel.cancel();
        }
    }

    /**
     * The worker cannot be restarted, so the gallery is unusable after this.
     */
    synchronized void close() {
        clear();
        worker.shutdownNow();
    }

    /**
     * Holds one request's settings and progress; the fields the UI callback changes are read and
     * written under the gallery lock, while nextIndex is touched only by the worker.
     */
    private static final class Request {
        final String token;
        final boolean paged;
        final int width;
        final int height;
        final Size thumbnailSize;
        final int access;
        final BooleanSupplier document;
        final Executor ui;
        final Consumer<JSONObject> deliver;
        final CancellationSignal cancel = new CancellationSignal();
        final List<Uri> uris = new ArrayList<>();
        final long legacyExpires;
        int nextIndex;
        /**
         * Starts true so loadMore is refused until the first read's final dispatch reaches the UI.
         */
        boolean pending = true;
        boolean more;
        StoryMediaStore.Item before;
        Uri selection;
        long chooserExpires;
        Future<?> job;

        Request(String token, int requestedWidth, int access, BooleanSupplier document, Executor ui,
                Consumer<JSONObject> deliver) {
            this.token = token;
            paged = requestedWidth > 0;
            // Clamps the requested width to 144..480: 100 becomes 144 and 1000 becomes 480; legacy
            // requests end up at 144.
            width = Math.max(MIN_WIDTH, Math.min(requestedWidth, MAX_WIDTH));
            // Height keeps a 3:4 portrait shape, so 480 wide gives 640 high.
            height = Math.round(width * 4f / 3f);
            // The thumbnail request allows twice the height in width, capped at 1280: a 640 height
            // asks for 1280x640, a 192 height for 384x192.
            thumbnailSize = new Size(Math.min(MAX_DECODE_EDGE, height * 2), height);
            this.access = access;
            this.document = document;
            this.ui = ui;
            this.deliver = deliver;
            legacyExpires = SystemClock.elapsedRealtime() + LEGACY_REQUEST_MS;
        }
    }

    /**
     * A cached preview is tied to the width it was made for and the media generation it was read
     * at.
     */
    private static final class CachedPreview {
        final int width;
        final long generation;
        final String jpeg;

        CachedPreview(int width, long generation, String jpeg) {
            this.width = width;
            this.generation = generation;
            this.jpeg = jpeg;
        }
    }
}
