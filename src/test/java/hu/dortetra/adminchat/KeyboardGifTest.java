/*
 * Checks that a GIF committed by the keyboard reaches the page. The composer WebView receives a
 * content URI through the receive-content API, reads the file off the main thread and hands the
 * page a km_ token in evaluated JavaScript. The page then reads the metadata and base64 chunks
 * through the keyboard bridge. A test content provider serves a fixed ten-byte GIF.
 */
package hu.dortetra.adminchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyboardGifTest {
    @Rule public final Screens screens = new Screens();

    /**
     * Ten bytes, so the expected size is 10 and the whole file comes back in chunk 0.
     */
    static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0};

    /** The keyboard's content provider, handing out one GIF. */
    public static class Keyboard extends TestProvider {
        /**
         * Writes the file to the cache on each open, then opens it read-only. An IOException
         * becomes FileNotFoundException because that is the only checked exception openFile may
         * throw.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File gif = new File(RuntimeEnvironment.getApplication().getCacheDir(), "keyboard.gif");
            try { Files.write(gif.toPath(), GIF); } catch (java.io.IOException failed) { throw new FileNotFoundException(); }
            return ParcelFileDescriptor.open(gif, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "image/gif"; }
    }

    @Test
    public void keyboardGifReachesThePageInChunks() throws Exception {
        // Registers the provider under the authority used in the content URI below, so the URI
        // resolves to it.
        Robolectric.setupContentProvider(Keyboard.class, "keyboard.example");
        AdminChatGifWebView composer = screens.open(MainActivity.class, null).webView;
        Uri gif = Uri.parse("content://keyboard.example/gif/1");
        ClipData clip = new ClipData("gif", new String[] {"image/gif"}, new ClipData.Item(gif));
        // Marks the content as coming from an input method, as a keyboard commit would.
        ViewCompat.performReceiveContent(composer, new ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD).build());

        // The view reads the GIF off the main thread, then hands the page a token for it.
        String handed = null;
        // Up to 100 rounds of 50 ms. Each round idles the main looper so the result posted by the
        // background read can run.
        for (int wait = 0; wait < 100 && handed == null; wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            handed = shadowOf(composer).getLastEvaluatedJavascript();
        }
        // The token is the first quoted string starting with km_. String.valueOf turns a missing
        // script into "null", so the test fails on the assertion instead of a
        // NullPointerException.
        Matcher token = Pattern.compile("\"(km_[^\"]+)\"").matcher(String.valueOf(handed));
        assertTrue(token.find());
        // Bridge arguments go in as a JSON array; getMeta answers with a JSON object as a string.
        JSONObject meta = new JSONObject((String) composer.invokeKeyboardBridge("getMeta", new JSONArray().put(token.group(1))));
        assertEquals("image/gif", meta.getString("mime"));
        assertEquals(GIF.length, meta.getInt("size"));
        // Chunk 0 must equal the whole file encoded with NO_WRAP, so the base64 has no line
        // breaks.
        assertEquals(Base64.encodeToString(GIF, Base64.NO_WRAP),
            composer.invokeKeyboardBridge("getChunk", new JSONArray().put(token.group(1)).put(0)));
    }
}
