/*
 * Checks that a chat-message push leads to a delivery receipt that NativeDeliveryReceipts.flush
 * sends to the chat server. It also checks that a receipt whose send fails stays queued until a
 * later flush succeeds. Each test pushes through a freshly created messaging service, then flushes
 * with a new JobRun. Both tests share one server through the class rule, so each test sets
 * receiptsFailing itself before pushing.
 */
package hu.dortetra.adminchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeliveryReceiptTest {
    /**
     * A class rule starts the servers once for the whole class, so what the server records, such
     * as its receipts list, builds up across tests.
     */
    @ClassRule public static final Servers servers = new Servers();

    /**
     * Feeds a message push straight into the real messaging service, as FCM would deliver it. The
     * receipt token follows from the id: "41" gives "r-41".
     */
    private static void push(String messageId) {
        Bundle data = new Bundle();
        data.putString("kind", "msg");
        data.putString("title", "Anna");
        data.putString("body", "Szia");
        data.putString("message_id", messageId);
        data.putString("conversation_id", "5");
        data.putString("receipt_token", "r-" + messageId);
        Robolectric.buildService(AdminChatFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void messagePushIsAcknowledged() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Set explicitly because the other test switches failures on and test order is not fixed.
        servers.chat.receiptsFailing = false;
        push("41");
        assertTrue(NativeDeliveryReceipts.flush(app, new JobRun()));
        // Reads the last receipt, since earlier tests may already have filled the shared list.
        JSONObject sent = new JSONObject(servers.chat.receipts.get(servers.chat.receipts.size() - 1));
        // The id was pushed as the string "41" but reaches the server as a JSON number.
        assertEquals(41, sent.getInt("message_id"));
        assertEquals(5, sent.getInt("conversation_id"));
    }

    @Test
    public void failedReceiptStaysInOutboxAndIsRetried() {
        Context app = RuntimeEnvironment.getApplication();
        servers.chat.receiptsFailing = true;
        push("42");
        // A flush reports false when the server rejects the receipt.
        assertFalse(NativeDeliveryReceipts.flush(app, new JobRun()));
        assertTrue(NativeDeliveryReceipts.hasPending(app));
        servers.chat.receiptsFailing = false;
        // The same outbox entry is sent again, now that the server accepts it.
        assertTrue(NativeDeliveryReceipts.flush(app, new JobRun()));
        assertFalse(NativeDeliveryReceipts.hasPending(app));
    }
}
