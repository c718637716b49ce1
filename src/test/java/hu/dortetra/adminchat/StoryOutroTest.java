/*
 * Tests the path from the page's native calls to the WebView file chooser for story outro photos
 * and for the story gallery. Setup writes a 96×128 PNG to the cache and registers a provider that
 * lists it as the phone's only image. It then grants READ_MEDIA_IMAGES, opens the activity and
 * signs in through SecurePage. Each test makes native calls by name and then shows the chooser
 * through the WebChromeClient, as the WebView would. The callback's reference records what the
 * page receives. The tests expect a chosen outro photo to answer the chooser directly, a prepared
 * gallery to start a picker for both types, and otherwise the page's own chooser.
 */
package hu.dortetra.adminchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode gives decoded bitmaps real pixels. The listed SecurePage classes are
 * installed as shadows, and androidx.webkit is instrumented so that shadows can apply to its
 * classes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {SecurePage.Features.class, SecurePage.Scripts.class, SecurePage.Chooser.class}, instrumentedPackages = "androidx.webkit")
public class StoryOutroTest {
    // The same token goes to both native calls, and the delivery loop waits until it appears in
    // evaluated script.
    private static final String TOKEN = "outro-request-0001";
    // Id 1 matches the first value of the provider's single image row.
    private static final Uri PHOTO = Uri.parse("content://media/external/images/media/1");
    @Rule public final Screens screens = new Screens();
    private MainActivity chat;
    private SecurePage page;

    /** The phone's photos: one picture, read as the media store's thumbnail. */
    public static class Photos extends TestProvider {
        /**
         * Builds the cursor with the caller's projection. Only URIs whose path contains /images/
         * get the one row, so a video query finds nothing. The row's values fill the projected
         * columns by position.
         */
        @Override public Cursor query(Uri uri, String[] projection, Bundle arguments, CancellationSignal cancel) {
            MatrixCursor rows = new MatrixCursor(projection);
            if (uri.getPath().contains("/images/")) rows.addRow(new Object[] {1L, 1700000000L, "outro.png", "external", 1L});
            return rows;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every URI opens the same cache file read-only, whatever mode is asked for.
            return ParcelFileDescriptor.open(new File(RuntimeEnvironment.getApplication().getCacheDir(), "outro.png"), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "image/png"; }
    }

    @Before
    public void open() throws Exception {
        // The PNG is written before the provider is registered, so any read of the photo finds the
        // file.
        ImageIO.write(new BufferedImage(96, 128, BufferedImage.TYPE_INT_RGB), "png",
            new File(RuntimeEnvironment.getApplication().getCacheDir(), "outro.png"));
        Robolectric.setupContentProvider(Photos.class, MediaStore.AUTHORITY);
        // The permission is granted before the activity opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        chat = screens.open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        page = SecurePage.signIn(chat, "MMX_DBCHAT_SESSID=outro", "anna");
    }

    /** The page's file input, as the WebView shows it; the callback keeps what the page gets. */
    private AtomicReference<Uri[]> choose(String... acceptTypes) {
        // Starts as an empty array, not null, so a null afterwards means the page was handed null,
        // as on a cancel.
        AtomicReference<Uri[]> chosen = new AtomicReference<>(new Uri[0]);
        ValueCallback<Uri[]> callback = chosen::set;
        shadowOf(chat.webView).getWebChromeClient().onShowFileChooser(chat.webView, callback, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return acceptTypes; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(acceptTypes[0]); }
        });
        return chosen;
    }

    @Test
    public void requestedPhotosReachThePageAndTheChosenOneGoesToItsFileInput() throws Exception {
        // Each native call answers with a JSON object whose value field is expected to be true.
        assertTrue(page.call("native", "requestStoryOutroPhotos", TOKEN).getBoolean("value"));
        String delivered = "";
        // Polls up to 100 times, 20 ms apart (about 2 s), idling the main looper each time, until
        // the last evaluated script contains the token.
        for (int wait = 0; wait < 100 && !delivered.contains(TOKEN); wait++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            delivered = String.valueOf(shadowOf(chat.webView).getLastEvaluatedJavascript());
        }
        // Cuts from the first { to the last } of the evaluated script to parse the payload,
        // whatever wraps it.
        JSONObject photos = new JSONObject(delivered.substring(delivered.indexOf('{'), delivered.lastIndexOf('}') + 1));
        assertEquals(0, photos.getJSONArray("photos").getJSONObject(0).getInt("index"));

        // After index 0 is chosen, the next chooser must answer with that photo at once and start
        // no activity.
        assertTrue(page.call("native", "chooseStoryOutroPhoto", TOKEN, 0).getBoolean("value"));
        assertArrayEquals(new Uri[] {PHOTO}, choose("image/*").get());
        assertNull(shadowOf(chat).getNextStartedActivityForResult());
    }

    @Test
    public void storyGalleryPicksImagesAndVideosAndABackedOutPickGivesNothing() throws Exception {
        // After prepareStoryGallery, the chooser must start a picker whose EXTRA_MIME_TYPES
        // carries both accept types, and the OK result's data URI reaches the page.
        assertTrue(page.call("native", "prepareStoryGallery").getBoolean("value"));
        AtomicReference<Uri[]> picked = choose("image/*", "video/*");
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[] {"image/*", "video/*"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(PHOTO));
        assertArrayEquals(new Uri[] {PHOTO}, picked.get());

        // Without a fresh handoff the page's own chooser opens.
        AtomicReference<Uri[]> cancelled = choose("image/*");
        Intent own = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals("image/*", own.getType());
        shadowOf(chat).receiveResult(own, Activity.RESULT_CANCELED, null);
        assertNull(cancelled.get());
    }
}
