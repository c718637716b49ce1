/*
 * Streams an exported story file into a pending MediaStore item in base64 chunks. begin checks the
 * MIME type and size, cancels any earlier export, inserts a hidden row under Movies/Chatelek or
 * Pictures/Chatelek, and returns a random token. write decodes chunks for that token while
 * counting down the declared size. finish publishes the item only when exactly that many bytes
 * arrived; otherwise abort closes the stream and deletes the row. Every method locks the same
 * instance, so only one export is open at a time.
 */
package hu.dortetra.adminchat;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.OutputStream;
import java.util.UUID;

final class StoryFileExport {
    /**
     * 32768 base64 characters decode to at most 24576 bytes per chunk.
     */
    private static final int CHUNK_BASE64_LENGTH = 32 * 1024;

    private final ContentResolver resolver;

    private OutputStream output;
    private Uri destination;
    private String token;
    private long remaining;

    StoryFileExport(Context context) {
        resolver = context.getContentResolver();
    }

    synchronized String begin(String mimeType, long size) {
        String extension = extension(mimeType);
        // Validation runs before abort, so a rejected begin leaves an export already in progress
        // untouched.
        if (extension == null || size <= 0L) return null;
        abort();
        try {
            boolean video = mimeType.startsWith("video/");
            Uri collection = video
                    ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            String directory = video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, "Tortenet-" + System.currentTimeMillis() + extension);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/Chatelek");
            // The item stays pending, and hidden from other apps, until finish clears this flag.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            destination = resolver.insert(collection, values);
            if (destination == null) return null;
            output = resolver.openOutputStream(destination, "w");
            if (output == null) {
                abort();
                return null;
            }
            remaining = size;
            // Later calls must present this token, so a caller still holding an older export's
            // token cannot write into this one.
            token = UUID.randomUUID().toString();
            return token;
        } catch (Exception exception) {
            abort();
            return null;
        }
    }

    boolean write(String activeToken, String base64) {
        synchronized (this) {
            // Chunks that are empty or too long are refused without aborting, so the export can
            // continue.
            if (token == null || !token.equals(activeToken) || base64.isEmpty()
                    || base64.length() > CHUNK_BASE64_LENGTH) return false;
            try {
                byte[] bytes = Base64.decode(base64, Base64.NO_WRAP);
                // A chunk that would exceed the declared size is refused but does not abort. For
                // example, with 10 bytes remaining, a 12-byte chunk returns false and the export
                // still expects 10.
                if (bytes.length == 0 || bytes.length > remaining) return false;
                output.write(bytes);
                remaining -= bytes.length;
                return true;
            } catch (Exception exception) {
                // Invalid base64 or a failed write ends the whole export and deletes the partial
                // item.
                abort();
                return false;
            }
        }
    }

    synchronized boolean finish(String activeToken, boolean complete) {
        if (token == null || !token.equals(activeToken)) return false;
        // A wrong token is ignored above, but a matching token with an incomplete or short stream
        // deletes the item.
        if (!complete || remaining != 0L) {
            abort();
            return false;
        }
        try {
            output.close();
            // The stream is cleared before the update so that abort, if the update fails, does not
            // close it a second time.
            output = null;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            if (resolver.update(destination, values, null, null) != 1) {
                abort();
                return false;
            }
            // Clearing the destination keeps a later abort from deleting the published item.
            destination = null;
            token = null;
            return true;
        } catch (Exception exception) {
            abort();
            return false;
        }
    }

    synchronized void abort() {
        token = null;
        remaining = 0L;
        if (output != null) {
            try {
                output.close();
            } catch (Exception ignored) {
                // The partial MediaStore item is still pending and gets deleted below.
            }
            output = null;
        }
        if (destination != null) {
            try {
                resolver.delete(destination, null, null);
            } catch (Exception ignored) {
                // A failed cleanup must not crash the WebView bridge.
            }
            destination = null;
        }
    }

    /**
     * Any MIME type not listed yields null, which begin treats as unsupported.
     */
    private static String extension(String mimeType) {
        switch (mimeType) {
            case "image/heic":
                return ".heic";
            case "image/heif":
                return ".heif";
            case "image/png":
                return ".png";
            case "image/gif":
                return ".gif";
            case "image/avif":
                return ".avif";
            case "image/webp":
                return ".webp";
            case "image/jpeg":
                return ".jpg";
            case "video/mp4":
                return ".mp4";
            case "video/webm":
                return ".webm";
            case "video/quicktime":
                return ".mov";
            case "video/3gpp":
                return ".3gp";
            default:
                return null;
        }
    }
}
