/*
 * Holds at most one pending handoff, set by prepare and taken by consume or dropped by clear. The
 * stored supplier is checked again on consume, which succeeds only before the two-second expiry
 * and only for a chooser asking for both images and videos.
 */
package hu.dortetra.adminchat;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** One-time, short-lived handoff from the story gallery to the native file chooser. */
final class StoryGalleryHandoff {
    private static final long EXPIRY_MS = 2_000;

    private final AtomicReference<Pending> pending = new AtomicReference<>();

    boolean prepare(BooleanSupplier document, long nowMs) {
        if (!document.getAsBoolean()) return false;
        pending.set(new Pending(document, nowMs + EXPIRY_MS));
        return true;
    }

    /** Consumes the handoff for one native file-chooser invocation. */
    BooleanSupplier consume(String[] mimeTypes, boolean fileChooserParamsAvailable, long nowMs) {
        // The handoff is removed before any check, so even a rejected call uses it up.
        Pending current = pending.getAndSet(null);
        // Expiry is inclusive: a handoff prepared at 1000 expires at 3000, so consume at 3000
        // succeeds and at 3001 returns null.
        if (current == null || nowMs > current.expiresAt || !fileChooserParamsAvailable
                || !current.document.getAsBoolean() || !storyTypes(mimeTypes)) return null;
        return current.document;
    }

    void clear() {
        pending.set(null);
    }

    static boolean storyTypes(String[] mimeTypes) {
        if (mimeTypes == null) return false;
        boolean image = false;
        boolean video = false;
        for (String value : mimeTypes) {
            if (value == null) continue;
            for (String part : value.split(",")) {
                String type = part.trim();
                if (type.equalsIgnoreCase("image/*")) image = true;
                else if (type.equalsIgnoreCase("video/*")) video = true;
                else if (!type.isEmpty()) return false;
            }
        }
        return image && video;
    }

    private static final class Pending {
        final BooleanSupplier document;
        final long expiresAt;

        Pending(BooleanSupplier document, long expiresAt) {
            this.document = document;
            this.expiresAt = expiresAt;
        }
    }
}
