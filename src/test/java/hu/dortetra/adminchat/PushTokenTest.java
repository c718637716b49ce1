/*
 * Checks FCM token handling. onNewToken stores the token, and performDurableSync sends it with the
 * session cookie captured from CookieManager. The server then keeps the token under the device's
 * delivery-receipt id, and a receipt secret exists afterwards. With no session the sync sends
 * nothing. An inbox watch after sign-in posts a notification for a message that arrives after its
 * first probe.
 */
package hu.dortetra.adminchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.webkit.CookieManager;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {
    /**
     * One server for the class, so its tokens map and inbox persist across these tests.
     */
    @ClassRule public static final Servers servers = new Servers();

    @Test
    public void newTokenIsRegisteredWithTheSignedInSession() {
        Context app = RuntimeEnvironment.getApplication();
        CookieManager.getInstance().setCookie(MainActivity.CHAT_ORIGIN, servers.chat.login("anna"));
        // The registrar takes the session from the cookie set just before; without this step it
        // has no login to send with.
        NativeFcmTokenRegistrar.captureSessionCookie(app);
        // Forty characters plus the current nanoTime, so this token differs from any other the
        // shared server may hold.
        String token = "t".repeat(40) + System.nanoTime();
        Robolectric.buildService(AdminChatFirebaseMessagingService.class).create().get().onNewToken(token);

        // Runs the sync job's work synchronously.
        assertTrue(NativeFcmTokenRegistrar.performDurableSync(app));
        // The server keys each token by the device id that the registrar also uses for delivery
        // receipts.
        assertEquals(token, servers.chat.tokens.get(NativeFcmTokenRegistrar.deliveryReceiptDeviceId(app)));
        assertFalse(NativeFcmTokenRegistrar.deliveryReceiptSecret(app).isEmpty());
    }

    @Test
    public void tokenWithoutLoginStaysPending() {
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(AdminChatFirebaseMessagingService.class).create().get().onNewToken("u".repeat(48));
        // Nobody is signed in: the job ends without sending, and the token waits for a login.
        assertTrue(NativeFcmTokenRegistrar.performDurableSync(app));
        assertTrue(servers.chat.tokens.isEmpty());
    }

    @Test
    public void inboxProbeNotifiesWaitingMessage() {
        Context app = RuntimeEnvironment.getApplication();
        // Without this permission the watch would have no visible notification to check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        CookieManager.getInstance().setCookie(MainActivity.CHAT_ORIGIN, servers.chat.login("bela"));
        NativeFcmTokenRegistrar.captureSessionCookie(app);
        Robolectric.buildService(AdminChatFirebaseMessagingService.class).create().get().onNewToken("v".repeat(48));
        // The sync must succeed before the inbox can be watched with this session.
        assertTrue(NativeFcmTokenRegistrar.performDurableSync(app));
        // The first probe only sets the baseline; messages after it are notified.
        NativeFcmTokenRegistrar.performInboxWatch(app);
        // Added only after the first probe, so it falls after the baseline.
        servers.chat.inbox.add("{\"conversation_id\":6,\"message_id\":77,\"title\":\"Bela\",\"body\":\"Hello\"}");

        NativeFcmTokenRegistrar.performInboxWatch(app);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The notification title comes from the message's title field.
        assertEquals("Bela", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));
    }
}
