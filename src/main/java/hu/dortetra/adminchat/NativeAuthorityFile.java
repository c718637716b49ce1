/*
 * Stores one string of at most 256 KiB in a file, plus a marker file that blocks reads while a
 * write is unfinished or after one has failed. A write creates the marker, writes and syncs a
 * temporary file, moves it atomically over the target, reads it back, and only then deletes the
 * marker. Every operation takes one process-wide lock. A failure also records the path in an
 * in-memory set, so the store stays blocked in this process even when the marker could not be
 * made.
 */
package hu.dortetra.adminchat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

final class NativeAuthorityFile implements CallActionAuthority.Store {
    private static final int LIMIT = 256 * 1024;
    private static final Object LOCK = new Object();
    /**
     * Holds paths whose last write failed. Only a later successful write removes a path from this
     * set.
     */
    private static final Set<String> POISONED = new HashSet<>();

    private final File target, temporary, marker;

    NativeAuthorityFile(File target) {
        this.target = target;
        temporary = new File(target + ".new");
        marker = new File(target + ".blocked");
    }

    private String key() {
        return target.getAbsolutePath();
    }

    @Override
    public boolean blocked() {
        synchronized (LOCK) {
            return marker.exists() || POISONED.contains(key());
        }
    }

    private String raw() throws Exception {
        // A missing file, a directory, or a file over the limit reads as empty rather than
        // failing.
        if (!target.isFile() || target.length() > LIMIT) return "";
        return new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8);
    }

    @Override
    public String read() {
        synchronized (LOCK) {
            try {
                // A blocked store and a read error both give the empty string, the same as a
                // stored empty value.
                return blocked() ? "" : raw();
            } catch (Exception failed) {
                return "";
            }
        }
    }

    private void mark() throws Exception {
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("private authority directory");
        try (FileOutputStream output = new FileOutputStream(marker)) {
            output.write(1);
            output.flush();
            output.getFD().sync();
        }
    }

    @Override
    public void failed() {
        synchronized (LOCK) {
            POISONED.add(key());
            try {
                mark();
            } catch (Exception failed) {
                // If the marker cannot be written, both files are deleted instead, so a later read
                // finds nothing.
                target.delete();
                temporary.delete();
            }
        }
    }

    @Override
    public boolean write(String value) {
        synchronized (LOCK) {
            try {
                mark();
                byte[] data = value.getBytes(StandardCharsets.UTF_8);
                if (data.length > LIMIT) throw new IOException("private authority bound");
                try (FileOutputStream output = new FileOutputStream(temporary)) {
                    output.write(data);
                    output.flush();
                    output.getFD().sync();
                }
                Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
                // The marker is deleted only after the read-back matches the value. A marker that
                // cannot be deleted also counts as a failed write.
                if (!value.equals(raw()) || !marker.delete()) throw new IOException("private authority commit");
                POISONED.remove(key());
                return true;
            } catch (Exception failed) {
                failed();
                return false;
            }
        }
    }
}
