/*
 * Reads images and videos from the external MediaStore volumes for a story gallery. page queries
 * each requested collection with the same filters, keyset cursor and newest-first order. It merges
 * the rows, re-sorts them with RECENT, and lets Page trim the result to one page and report
 * whether more follow; the last Item of a page is the after value for the next. albums lists
 * distinct volume and bucket pairs, and pickedMimeType works out the type of a picked URI.
 */
package hu.dortetra.adminchat;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class StoryMediaStore {
    static final int PAGE_SIZE = 45;

    private static final String ID = MediaStore.MediaColumns._ID;
    private static final String ADDED = MediaStore.MediaColumns.DATE_ADDED;
    private static final String NAME = MediaStore.MediaColumns.DISPLAY_NAME;
    private static final String VOLUME = MediaStore.Images.ImageColumns.VOLUME_NAME;
    private static final String BUCKET = MediaStore.Images.ImageColumns.BUCKET_ID;
    private static final String BUCKET_NAME = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME;
    private static final String DURATION = MediaStore.Video.VideoColumns.DURATION;
    /**
     * Below Android R the older column is projected but never read, so Item.generation stays 0
     * there.
     */
    private static final String REVISION = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            ? MediaStore.MediaColumns.GENERATION_MODIFIED
            : MediaStore.MediaColumns.DATE_MODIFIED;
    /**
     * Orders by newest added first, with ties broken by the larger id first. This matches the SQL
     * order in recentOrder, so a merged page continues exactly where the keyset filter left off.
     */
    private static final Comparator<Item> RECENT = Comparator
            .comparingLong((Item item) -> item.added)
            .thenComparingLong(item -> item.id)
            .reversed();

    static Page page(ContentResolver resolver, boolean images, boolean videos,
                     Album album, Item after) {
        return page(resolver, images, videos, album, after, null);
    }

    static Page page(ContentResolver resolver, boolean images, boolean videos,
                     Album album, Item after, CancellationSignal cancellationSignal) {
        return page(resolver, images, videos, album, after, cancellationSignal, PAGE_SIZE);
    }

    /**
     * Each collection returns up to pageSize + 1 rows, so the merged list can hold about two
     * pages. With pageSize 45, 46 images and 20 videos give 66 rows, of which Page keeps the 45
     * newest and sets more. The dropped rows sort after the last kept item, so the next call with
     * that item as after fetches them again.
     */
    static Page page(ContentResolver resolver, boolean images, boolean videos,
                     Album album, Item after, CancellationSignal cancellationSignal,
                     int pageSize) {
        List<Item> items = new ArrayList<>();
        if (images) {
            readPage(resolver, false, album, after, items, cancellationSignal, pageSize);
        }
        if (videos) {
            readPage(resolver, true, album, after, items, cancellationSignal, pageSize);
        }
        items.sort(RECENT);
        return new Page(items, pageSize);
    }

    static List<Album> albums(ContentResolver resolver, boolean images, boolean videos) {
        // Keyed by volume:bucket in insertion order, so a bucket holding both images and videos
        // appears once, with the name seen first in the images pass. The final list is then sorted
        // by name without regard to case.
        Map<String, Album> found = new LinkedHashMap<>();
        if (images) {
            readAlbums(resolver, false, found);
        }
        if (videos) {
            readAlbums(resolver, true, found);
        }
        List<Album> result = new ArrayList<>(found.values());
        result.sort(Comparator.comparing(album -> album.name, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    /** Resolves a picked document's MIME type, falling back to its display name's extension; empty when unknown. */
    static String pickedMimeType(ContentResolver resolver, Uri uri) {
        // Only content URIs are examined; file URIs and null give "".
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return "";
        try {
            String resolved = resolver.getType(uri);
            String mime = resolved == null ? "" : resolved.trim().toLowerCase(Locale.ROOT);
            // Generic octet-stream types say nothing about the content, so they fall through to
            // the display name.
            if (!mime.isEmpty() && !"application/octet-stream".equals(mime)
                    && !"binary/octet-stream".equals(mime)) {
                return mime;
            }
            try (Cursor cursor = resolver.query(uri, new String[] {NAME}, null, null, null)) {
                if (cursor == null || !cursor.moveToFirst()) return "";
                String name = cursor.getString(0);
                // The extension is the text after the last dot, lowercased. "clip.MP4" gives mp4
                // for MimeTypeMap, while "clip" or "clip." give "".
                int dot = name == null ? -1 : name.lastIndexOf('.');
                if (dot < 0 || dot == name.length() - 1) return "";
                String fromName = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
                return fromName == null ? "" : fromName;
            }
        } catch (RuntimeException ignored) {
            // Providers may throw for revoked or broken URIs.
            return "";
        }
    }

    private static Uri collection(boolean video, String volume) {
        return video
                ? MediaStore.Video.Media.getContentUri(volume)
                : MediaStore.Images.Media.getContentUri(volume);
    }

    /**
     * Sorting in SQL the same way as RECENT makes the row limit keep the newest rows.
     */
    private static Bundle recentOrder() {
        Bundle args = new Bundle();
        args.putString(
                ContentResolver.QUERY_ARG_SQL_SORT_ORDER,
                ADDED + " DESC, " + ID + " DESC"
        );
        return args;
    }

    private static void readPage(ContentResolver resolver, boolean video,
                                 Album album, Item after, List<Item> output,
                                 CancellationSignal cancellationSignal, int pageSize) {
        List<String> selection = new ArrayList<>();
        List<String> arguments = new ArrayList<>();
        if (album != null) {
            // Matches both the album's volume and its bucket, the same pair that readAlbums uses
            // as its key.
            selection.add(VOLUME + "=? AND " + BUCKET + "=?");
            arguments.add(album.volume);
            arguments.add(album.bucket);
        }
        if (after != null) {
            // Keeps rows strictly after the cursor in newest-first order. With after at added 100
            // and id 7, it keeps rows added before 100, plus rows added at 100 with an id below 7.
            selection.add("(" + ADDED + "<? OR (" + ADDED + "=? AND " + ID + "<?))");
            arguments.add(Long.toString(after.added));
            arguments.add(Long.toString(after.added));
            arguments.add(Long.toString(after.id));
        }

        Bundle args = recentOrder();
        // Fetch one extra row so Page can tell whether more items follow.
        args.putInt(ContentResolver.QUERY_ARG_LIMIT, pageSize + 1);
        if (!selection.isEmpty()) {
            args.putString(ContentResolver.QUERY_ARG_SQL_SELECTION,
                    String.join(" AND ", selection));
            args.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,
                    arguments.toArray(new String[0]));
        }
        // Column positions are fixed (0 id, 1 added, 2 name, 3 volume, 4 revision, 5 duration),
        // and the index-based reads below depend on this order.
        String[] projection = video
                ? new String[] {ID, ADDED, NAME, VOLUME, REVISION, DURATION}
                : new String[] {ID, ADDED, NAME, VOLUME, REVISION};
        int read = 0;
        try (Cursor cursor = resolver.query(
                collection(video, MediaStore.VOLUME_EXTERNAL), projection,
                args, cancellationSignal
        )) {
            if (cursor == null) return;
            // The counter also caps the rows at pageSize + 1 if the provider returns more than the
            // limit.
            while (read <= pageSize && cursor.moveToNext()) {
                long id = cursor.getLong(0);
                // Fall back to the generic external volume when the row names none.
                String volume = cursor.getString(3);
                if (volume == null || volume.isEmpty()) volume = MediaStore.VOLUME_EXTERNAL;
                output.add(new Item(
                        ContentUris.withAppendedId(collection(video, volume), id),
                        id,
                        cursor.getLong(1),
                        cursor.getString(2),
                        video,
                        video ? cursor.getLong(5) : 0,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? cursor.getLong(4) : 0
                ));
                read++;
            }
        }
    }

    private static void readAlbums(ContentResolver resolver, boolean video,
                                   Map<String, Album> output) {
        String[] projection = new String[] {VOLUME, BUCKET, BUCKET_NAME};
        try (Cursor cursor = resolver.query(
                collection(video, MediaStore.VOLUME_EXTERNAL), projection, null, null
        )) {
            if (cursor == null) return;
            while (cursor.moveToNext()) {
                String volume = cursor.getString(0);
                String bucket = cursor.getString(1);
                String name = cursor.getString(2);
                // Rows missing a volume or bucket, or lacking a non-empty name, are skipped, so
                // unnamed buckets never become albums.
                if (volume == null || bucket == null || name == null || name.isEmpty()) continue;
                String key = volume + ':' + bucket;
                output.putIfAbsent(key, new Album(volume, bucket, name));
            }
        }
    }

    static final class Page {
        final List<Item> items;
        final boolean more;

        Page(List<Item> items) {
            this(items, PAGE_SIZE);
        }

        /**
         * more is true only when the caller supplied over pageSize items, which is why readPage
         * fetches one extra row. items is a fresh copy of at most pageSize entries.
         */
        Page(List<Item> items, int pageSize) {
            more = items.size() > pageSize;
            this.items = new ArrayList<>(items.subList(0, Math.min(items.size(), pageSize)));
        }
    }

    static final class Album {
        final String volume;
        final String bucket;
        final String name;

        Album(String volume, String bucket, String name) {
            this.volume = volume;
            this.bucket = bucket;
            this.name = name;
        }
    }

    static final class Item {
        final Uri uri;
        final long id;
        final long added;
        final String name;
        final boolean video;
        final long duration;
        final long generation;

        Item(Uri uri, long id, long added, String name,
             boolean video, long duration, long generation) {
            this.uri = uri;
            this.id = id;
            this.added = added;
            this.name = name;
            this.video = video;
            this.duration = duration;
            this.generation = generation;
        }
    }
}
