/*
 * Keeps delivery receipts on disk, one properties file each, until a Sender accepts them. enqueue
 * writes a receipt under a name hashed from its event, push id, conversation id and message id, so
 * the same receipt is stored at most once. pending reads the stored files back in a repeatable
 * order, and drain passes them to a Sender and deletes each file that was accepted. One static
 * lock guards every disk step for all instances, but the send call in drain runs outside it.
 */
package hu.dortetra.adminchat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

final class ReceiptOutbox {
    /**
     * Returns true when the receipt was delivered; false or an exception leaves the file in place
     * for a later drain.
     */
    interface Sender {
        boolean send(Receipt receipt) throws Exception;
    }

    static final class Receipt {
        final String pushId;
        final int messageId;
        final int conversationId;
        final String event;
        final String receiptToken;
        /**
         * A null push id or token becomes an empty string and a null event becomes received, so
         * path and Properties.setProperty, which rejects null, never see one.
         */
        Receipt(String pushId, int messageId, int conversationId, String event, String receiptToken) {
            this.pushId = pushId == null ? "" : pushId;
            this.messageId = messageId;
            this.conversationId = conversationId;
            this.event = event == null ? "received" : event;
            this.receiptToken = receiptToken == null ? "" : receiptToken;
        }
    }

    /**
     * Static, so outboxes for any directory all serialize their file operations through this one
     * monitor.
     */
    private static final Object DISK_LOCK = new Object();
    private final File directory;

    ReceiptOutbox(File directory) { this.directory = directory; }

    boolean enqueue(Receipt receipt) throws Exception {
        // A receipt needs either a push id or a positive message id; otherwise it is rejected
        // without touching the disk.
        if (receipt == null || (receipt.pushId.isEmpty() && receipt.messageId <= 0)) return false;
        synchronized (DISK_LOCK) {
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("receipt_directory");
            File file = path(receipt);
            // An existing file means the same key is already queued, so a duplicate returns false
            // instead of overwriting it.
            if (file.isFile()) return false;
            Properties props = new Properties();
            props.setProperty("push_id", receipt.pushId);
            props.setProperty("message_id", String.valueOf(receipt.messageId));
            props.setProperty("conversation_id", String.valueOf(receipt.conversationId));
            props.setProperty("event", receipt.event);
            props.setProperty("receipt_token", receipt.receiptToken);
            // Written to a temp file first, then moved atomically into place.
            File temp = File.createTempFile("receipt-", ".tmp", directory);
            try {
                try (FileOutputStream output = new FileOutputStream(temp)) {
                    // sync forces the bytes to the device before the move, so the renamed file is
                    // never seen half written.
                    props.store(output, null); output.getFD().sync();
                }
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
                return true;
            } finally {
                // After a successful move the temp file is gone, so this only removes leftovers
                // from a failed write or move.
                if (temp.exists()) temp.delete();
            }
        }
    }

    List<Receipt> pending(int limit) {
        List<Receipt> receipts = new ArrayList<>();
        synchronized (DISK_LOCK) {
            // Temp files end in .tmp, so unfinished writes are never listed.
            File[] files = directory.listFiles((ignored, name) -> name.endsWith(".receipt"));
            if (files == null) return receipts;
            for (File file : files) {
                try (FileInputStream input = new FileInputStream(file)) {
                    Properties props = new Properties(); props.load(input);
                    receipts.add(new Receipt(props.getProperty("push_id", ""),
                        Integer.parseInt(props.getProperty("message_id", "0")),
                        Integer.parseInt(props.getProperty("conversation_id", "0")),
                        props.getProperty("event", "received"), props.getProperty("receipt_token", "")));
                } catch (Exception ignored) {}
            }
        }
        // Listing order is unspecified, so the sort by message id, then conversation id, then push
        // id makes it repeatable; e.g. message ids 7, 3 and 5 come back as 3, 5, 7.
        receipts.sort(Comparator.comparingInt((Receipt value) -> value.messageId)
            .thenComparingInt((Receipt value) -> value.conversationId).thenComparing(value -> value.pushId));
        // A limit of zero or below returns everything; otherwise the first limit entries are
        // copied out of the sorted list.
        return limit > 0 && receipts.size() > limit ? new ArrayList<>(receipts.subList(0, limit)) : receipts;
    }

    int drain(Sender sender, int limit) {
        int delivered = 0;
        // pending takes and releases the lock itself, so sender.send runs without holding it.
        for (Receipt receipt : pending(limit)) {
            try {
                if (sender.send(receipt)) {
                    // The path is recomputed from the receipt's fields, and only files actually
                    // deleted are counted.
                    synchronized (DISK_LOCK) { if (path(receipt).delete()) delivered++; }
                }
            } catch (Exception ignored) {}
        }
        return delivered;
    }

    private File path(Receipt receipt) throws Exception {
        // Newlines keep fields apart, so conversation 1 with message 23 and conversation 12 with
        // message 3 give different keys.
        String key = receipt.event + '\n' + receipt.pushId + '\n' + receipt.conversationId + '\n' + receipt.messageId;
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        StringBuilder name = new StringBuilder();
        // Each byte is masked to 0..255 and written as two lowercase hex digits, giving a
        // 64-character file name.
        for (byte value : bytes) name.append(String.format(Locale.US, "%02x", value & 255));
        return new File(directory, name + ".receipt");
    }
}
