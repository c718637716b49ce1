/*
 * Drives StoryFileExport against an in-memory media store registered under MediaStore's authority.
 * begin takes a MIME type and a byte count and returns a token. Base64 chunks are written under
 * that token, and finish either publishes the item or gives it up. The provider records rows in a
 * static map and item bytes in cache files named by row id, so tests read back both. Images are
 * expected under Pictures/Chatelek and videos under Movies/Chatelek, and a failed export must
 * leave no row.
 */
package hu.dortetra.adminchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoryExportTest {
    /** The phone's media store: rows in memory, each item's bytes in a file. */
    public static class Media extends TestProvider {
        /**
         * Static, so the provider instance that Robolectric creates and the test see the same
         * rows; it is cleared before each test.
         */
        static final Map<Long, ContentValues> rows = new TreeMap<>();
        @Override public Uri insert(Uri collection, ContentValues values) {
            // Ids are the current row count plus one, so after a clear the first insert gets id 1,
            // the id the tests read back.
            long id = rows.size() + 1;
            // Copies the values, so later changes to the caller's object leave the row as it was.
            rows.put(id, new ContentValues(values));
            return ContentUris.withAppendedId(collection, id);
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Parses the mode as the platform does; for example, "w" opens the file write-only,
            // creating and truncating it.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
            // Returns 0 for an unknown id; otherwise it merges the new columns, which is how
            // finish's IS_PENDING change reaches the row.
            ContentValues row = rows.get(ContentUris.parseId(uri));
            if (row == null) return 0;
            row.putAll(values);
            return 1;
        }
        @Override public int delete(Uri uri, String selection, String[] arguments) {
            // Returns 1 only when a row existed; the item's file stays on disk.
            return rows.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
        }
        /**
         * Row id n maps to the cache file media-n, so the test reads back exactly what openFile
         * wrote for that id.
         */
        static File file(Uri uri) { return new File(RuntimeEnvironment.getApplication().getCacheDir(), "media-" + ContentUris.parseId(uri)); }
    }

    private StoryFileExport export;

    @Before
    public void media() {
        Media.rows.clear();
        // Registered after the clear, so each test starts with an empty store, and before the
        // export is created.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        export = new StoryFileExport(RuntimeEnvironment.getApplication());
    }

    @Test
    public void storyFileIsPublishedUnderPicturesOnceComplete() throws Exception {
        // Six bytes are announced and then written as two chunks of 4 and 2 bytes; the file must
        // hold all six in order.
        byte[] story = {1, 2, 3, 4, 5, 6};
        String token = export.begin("image/png", story.length); 
        assertTrue(export.write(token, Base64.encodeToString(story, 0, 4, Base64.NO_WRAP)));
        assertTrue(export.write(token, Base64.encodeToString(story, 4, 2, Base64.NO_WRAP)));
        assertTrue(export.finish(token, true));
        ContentValues row = Media.rows.get(1L);
        assertEquals("Pictures/Chatelek", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // An IS_PENDING of 0 after finish is what marks the item as published.
        assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertArrayEquals(story, Files.readAllBytes(Media.file(Uri.parse("content://media/1")).toPath()));
    }

    @Test
    public void unsupportedOversizedStaleOrShortExportsPublishNothing() {
        // An unsupported type is refused at begin, and no token is returned.
        assertNull(export.begin("application/pdf", 10));
        String token = export.begin("video/mp4", 4);
        assertEquals("Movies/Chatelek", Media.rows.get(1L).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // Five bytes exceed the 4 announced, so the write is refused.
        assertFalse(export.write(token, Base64.encodeToString(new byte[5], Base64.NO_WRAP)));
        // A token that begin never returned is refused.
        assertFalse(export.write("other", Base64.encodeToString(new byte[2], Base64.NO_WRAP)));
        assertTrue(export.write(token, Base64.encodeToString(new byte[2], Base64.NO_WRAP)));
        // Only 2 of the 4 announced bytes arrived, so finish fails and the row is removed, leaving
        // the store empty.
        assertFalse(export.finish(token, true));
        assertTrue(Media.rows.isEmpty());
        // After a failed finish the token is no longer accepted.
        assertFalse(export.write(token, Base64.encodeToString(new byte[2], Base64.NO_WRAP)));
    }
}
