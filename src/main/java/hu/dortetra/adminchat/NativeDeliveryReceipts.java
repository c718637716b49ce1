/*
 * Queues delivery receipts for incoming push messages and uploads them from a scheduled job.
 * recordReceived pulls the message and conversation ids out of push data, which may use
 * alternative keys, and enqueues a "received" receipt in a persistent outbox. schedule and resume
 * ask DeliveryReceiptJobService to run only while receipts are pending. flush, run inside a
 * JobRun, drains the outbox through ReceiptHttpClient. UPLOAD_LOCK keeps two flushes from
 * overlapping.
 */
package hu.dortetra.adminchat;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.Map;

final class NativeDeliveryReceipts {
    private static final Object UPLOAD_LOCK = new Object();
    private static final ReceiptHttpClient CLIENT =
            new ReceiptHttpClient(
                    "https://chat-service.example/?api=native_push_receipt",
                    "https://chat-service.example/?api=delivery_push_ack"
            );

    private NativeDeliveryReceipts() {}

    /**
     * Uses the no-backup directory of device-protected storage. A new outbox object is made on
     * each call over the same directory.
     */
    private static ReceiptOutbox outbox(Context context) {
        Context storage = context.getApplicationContext().createDeviceProtectedStorageContext();
        return new ReceiptOutbox(new File(storage.getNoBackupFilesDir(), "delivery-receipts-v145"));
    }

    static boolean isDeliveryMessage(Map<String, String> data) {
        if (data == null) return false;
        // Falls back from kind to type and then to "msg", so data carrying neither key counts as a
        // delivery message.
        String kind = first(data.get("kind"), data.get("type"), "msg");
        return "msg".equals(kind) || "web_notify".equals(kind);
    }

    static void recordReceived(Context context, Map<String, String> data) {
        if (context == null || !isDeliveryMessage(data)) return;
        final int messageId = integer(first(data.get("message_id"), data.get("msg_id"), "0"));
        final int conversationId = integer(first(data.get("conversation_id"), data.get("conv_id"), data.get("chat_id"), "0"));
        // Missing or non-numeric ids parse to 0 and are dropped here.
        if (messageId <= 0 || conversationId <= 0) return;
        try {
            // The receipt token is "" when the push carried none, and flush then takes the native
            // registration path.
            outbox(context).enqueue(new ReceiptOutbox.Receipt(first(data.get("native_push_id"), data.get("push_id"), ""), messageId, conversationId, "received", first(data.get("receipt_token"), "")));
        } catch (Exception ignored) {}
    }

    /**
     * Exceptions read as "nothing pending", so no job is scheduled.
     */
    static boolean hasPending(Context context) {
        try {
            return !outbox(context).pending(1).isEmpty();
        } catch (Exception ignored) {
            return false;
        }
    }

    static void schedule(Context context) {
        if (context != null && hasPending(context)) DeliveryReceiptJobService.schedule(context, false);
    }

    static void resume(Context context) {
        if (context != null && hasPending(context)) DeliveryReceiptJobService.schedule(context, true);
    }

    /**
     * Returns true only when the run is still active and the outbox is empty afterwards. The drain
     * callback stops early once the run is stopped.
     */
    static boolean flush(Context context, JobRun run) {
        synchronized (UPLOAD_LOCK) {
            if (!run.active()) return false;
            Context application = context.getApplicationContext();
            outbox(application).drain(receipt -> {
                if (!run.active()) return false;
                // Only token-less receipts need the native secret and device id. Receipts that
                // have a token send empty strings.
                boolean nativeAttempt = receipt.receiptToken.isEmpty();
                String secret = nativeAttempt ? NativeFcmTokenRegistrar.deliveryReceiptSecret(application) : "";
                String deviceId = nativeAttempt ? NativeFcmTokenRegistrar.deliveryReceiptDeviceId(application) : "";
                return CLIENT.send(receipt, secret, deviceId, "1.0.191", Build.VERSION.SDK_INT, run);
            }, 32);
            return run.active() && !hasPending(application);
        }
    }

    /**
     * Returns the first non-blank value trimmed, so a literal default placed last wins only when
     * all keys are blank.
     */
    private static String first(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) return value.trim();
        }
        return "";
    }

    /**
     * Returns 0 for any parse failure, such as "12a" or an empty string.
     */
    private static int integer(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return 0;
        }
    }
}
