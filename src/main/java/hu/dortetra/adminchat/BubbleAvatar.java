/*
 * Accepts avatar URLs only on one HTTPS host and path prefix, then downloads and decodes them into
 * small bitmaps. load calls source first, so only URLs that source accepts are fetched. It sends
 * the site's WebView cookie and returns null on any failure, size limit or undecodable image.
 */
package hu.dortetra.adminchat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.net.URI;

import javax.net.ssl.HttpsURLConnection;

/** Accepts avatar URLs only from the site's own avatar path. */
final class BubbleAvatar {
    private static final int MAX_URL_LENGTH = 1_200;
    private static final int MAX_IMAGE_BYTES = 1024 * 1024;
    private static final int MAX_IMAGE_DIMENSION = 4_096;
    private static final int MAX_BITMAP_DIMENSION = 128;
    private static final String HOST = "app.example";
    private static final String PATH = "/adminchat_avatars/";

    static String source(String value) {
        if (value == null || value.length() > MAX_URL_LENGTH) return "";
        try {
            var candidate = value.trim();
            // Site-relative paths such as "/adminchat_avatars/a.png" are made absolute on the site
            // host before the checks run.
            if (candidate.startsWith(PATH)) candidate = "https://" + HOST + candidate;
            var uri = URI.create(candidate);
            var path = uri.getPath();
            if ("https".equals(uri.getScheme())
                    && HOST.equals(uri.getHost())
                    && uri.getUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && path != null
                    && path.matches(PATH + "[a-zA-Z0-9/_ .-]+")
                    && !path.contains("..")
                    && uri.getFragment() == null) {
                return candidate;
            }
        } catch (RuntimeException ignored) {
            // Invalid URL syntax is equivalent to an absent avatar.
        }
        return "";
    }

    static Bitmap load(String value) {
        var source = source(value);
        if (source.isEmpty()) return null;
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) URI.create(source).toURL().openConnection();
            // Redirects are not followed, so the cookie is only sent to the site host.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(4_000);
            connection.setReadTimeout(4_000);
            connection.setRequestProperty("Accept", "image/*");
            var cookie = CookieManager.getInstance().getCookie("https://" + HOST + "/");
            if (cookie != null && !cookie.trim().isEmpty()) connection.setRequestProperty("Cookie", cookie);
            // Any status other than 200 gives no avatar, including a redirect, because redirects
            // are not followed.
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) return null;
            byte[] data;
            try (var input = connection.getInputStream(); var output = new ByteArrayOutputStream()) {
                var chunk = new byte[8_192];
                var total = 0;
                int count;
                while ((count = input.read(chunk)) != -1) {
                    total += count;
                    // Reading stops as soon as the running total passes 1 MiB, so an oversized
                    // response is never fully buffered.
                    if (total > MAX_IMAGE_BYTES) return null;
                    output.write(chunk, 0, count);
                }
                data = output.toByteArray();
            }
            var bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // A bounds-only decode reads width and height without allocating pixels, and
            // undecodable data leaves them non-positive so it is rejected.
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                    || bounds.outWidth > MAX_IMAGE_DIMENSION || bounds.outHeight > MAX_IMAGE_DIMENSION) return null;
            var options = new BitmapFactory.Options();
            // For example, a 1000×600 image gives 600/128 = 4 and decodes at about 250×150, while
            // an image whose shorter side is under 256 pixels decodes at full size.
            options.inSampleSize = Math.max(1, Math.min(bounds.outWidth, bounds.outHeight) / MAX_BITMAP_DIMENSION);
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception ignored) {
            return null;
        } finally {
            // This runs on every exit path, including the early returns inside the read loop.
            if (connection != null) connection.disconnect();
        }
    }
}
