/*
 * Loads the release notes bundled as an app asset and returns them only if they pass size and
 * character checks. Any failure, a missing asset included, gives an empty string.
 */
package hu.dortetra.adminchat;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

final class ReleaseNotes {
    static String installed(Context context) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
            context.getAssets().open("installed-release-notes.txt"), StandardCharsets.UTF_8))) {
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
                // Gives up once the buffered text passes 6000 chars, without reading the rest of
                // the asset.
                if (text.length() > 6000) return "";
            }
            return bounded(text.toString());
        } catch (IOException ignored) {
            return "";
        }
    }

    static String bounded(String value) {
        if (value == null) return "";
        String trimmed = value.trim();
        // After trimming, the text may hold at most 1500 code points and 6000 UTF-8 bytes.
        if (trimmed.codePointCount(0, trimmed.length()) > 1500
            || trimmed.getBytes(StandardCharsets.UTF_8).length > 6000) return "";
        for (int index = 0; index < trimmed.length();) {
            char current = trimmed.charAt(index);
            // A lone low surrogate, or a high one not followed by a low one, rejects the whole
            // text.
            if (Character.isSurrogate(current)) {
                if (!Character.isHighSurrogate(current) || index + 1 >= trimmed.length()
                    || !Character.isLowSurrogate(trimmed.charAt(index + 1))) return "";
            }
            int codePoint = trimmed.codePointAt(index);
            // Control characters other than newline and tab reject the text; a carriage return,
            // for example, makes the result empty.
            if (Character.isISOControl(codePoint) && codePoint != '\n' && codePoint != '\t') return "";
            index += Character.charCount(codePoint);
        }
        return trimmed;
    }
}
