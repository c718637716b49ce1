/*
 * Drives an incoming voice call end to end: a voice_call push makes the messaging service register
 * an incoming self-managed call with Telecom, and the test accepts that call into a Connection.
 * The Connection's callbacks then produce the full-screen call notification, open the chat on
 * answer, and send reject or end requests to the local server's voice API. The SelfManagedTelecom
 * shadow permits the call. The shared server, the Screens rule and the calls list tie the tests
 * together, and leave() disconnects every call a test rang. Further tests cover the ongoing-call
 * notification through the secure page bridge and the cases that VoiceActionRequest.capture
 * refuses.
 */
package hu.dortetra.adminchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.telecom.Connection;
import android.telecom.TelecomManager;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.LinearLayout;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTelecomManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SelfManagedTelecom.class)
public class IncomingCallTest {
    /**
     * One server serves every test in the class. Each test therefore uses its own call id (77 to
     * 82), so sent() cannot match another test's request.
     */
    @ClassRule public static final Servers servers = new Servers();

    /** Bela's call push to anna for this call, in conversation 5. */
    private static Bundle callPush(int callId) {
        Bundle data = new Bundle();
        data.putString("kind", "voice_call");
        data.putString("call_id", String.valueOf(callId));
        data.putString("conversation_id", "5");
        data.putString("caller", "Bela");
        data.putString("callee", "anna");
        return data;
    }

    private static void receive(Bundle data) {
        Robolectric.buildService(AdminChatFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // Runs the work the service posted to the main looper, so the test can assert right after
        // the push.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs anna in, pushes Bela's call and lets Telecom create its connection. */
    private Connection ring(int callId) {
        // Preconditions for a ring: notifications allowed, a session cookie on the chat origin,
        // and bindOwner succeeding for the callee named in the push.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        CookieManager.getInstance().setCookie(MainActivity.CHAT_ORIGIN, servers.chat.login("anna"));
        assertTrue(NativeCallAuthority.bindOwner(app, "anna"));
        receive(callPush(callId));
        ShadowTelecomManager telecom = shadowOf(app.getSystemService(TelecomManager.class));
        // The push must have produced exactly one incoming-call request.
        assertEquals(1, telecom.getAllIncomingCalls().size());
        // Accepting the request makes the shadow ask the app's connection service for its
        // Connection, which comes back here.
        Connection connection = telecom.allowIncomingCall(telecom.getAllIncomingCalls().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        // Recorded so leave() can end the call after the test.
        calls.add(connection);
        return connection;
    }

    @Rule public final Screens screens = new Screens();
    private final List<Connection> calls = new ArrayList<>();

    /** The app counts live calls for the whole process; a test leaves none behind. */
    @After
    public void leave() {
        // Calls already disconnected are skipped, so a call that a test ended does not get
        // onDisconnect a second time.
        for (Connection call : calls) if (call.getState() != Connection.STATE_DISCONNECTED) call.onDisconnect();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The voice API request that the local server got for this call. */
    private static JSONObject sent(int callId) throws Exception {
        // Polls up to 100 times, 50 ms apart (about 5 seconds), because the request can reach the
        // server after the triggering call returns. Each pass scans every recorded body for the
        // matching call_id.
        for (int wait = 0; wait < 100; wait++, Thread.sleep(50))
            for (String body : servers.chat.voiceActions)
                if (new JSONObject(body).getInt("call_id") == callId) return new JSONObject(body);
        throw new AssertionError("no voice request for call " + callId);
    }

    private static Intent incomingScreen(Connection connection) {
        // Telecom's signal to show the ringing UI; the app answers it with a call-category
        // notification.
        connection.onShowIncomingCallUi();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Takes the first posted notification, on the assumption that the ring posted no others.
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(Notification.CATEGORY_CALL, shown.category);
        // Returns the intent inside the full-screen PendingIntent, the one the system would start
        // on a locked screen.
        return shadowOf(shown.fullScreenIntent).getSavedIntent();
    }

    /** Answers the call on the system's call screen and returns the chat that this opens. */
    private static Intent answer(Connection connection) {
        connection.onAnswer();
        shadowOf(Looper.getMainLooper()).idle();
        // The answer is expected to start exactly one activity, which is read here.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void callPushRingsAndShowsTheIncomingCallScreen() {
        // The full-screen intent targets IncomingCallActivity and carries the pushed call id.
        Intent screen = incomingScreen(ring(77));
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(77, screen.getIntExtra(AdminChatFirebaseMessagingService.EXTRA_CALL_ID, 0));
    }

    @Test
    public void declineOnTheScreenRejectsThroughTheVoiceApi() throws Exception {
        Connection connection = ring(81);
        IncomingCallActivity screen = screens.open(IncomingCallActivity.class, incomingScreen(connection));
        // The decline button is taken to be the last child of the screen's root LinearLayout, so
        // changing the button order breaks this test.
        LinearLayout layout = (LinearLayout) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        layout.getChildAt(layout.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining both finishes the screen and disconnects the Telecom call before the server
        // check.
        assertTrue(screen.isFinishing());
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
        assertEquals("reject", sent(81).getString("action"));
    }

    @Test
    public void answerOpensTheChatToAccept() {
        Intent opened = answer(ring(78));
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // Answering does not accept by itself: it hands "accept" to the chat page through the
        // extras.
        assertEquals("accept", opened.getStringExtra("native_call_action"));
        assertEquals(78, opened.getIntExtra("call_id", 0));
    }

    @Test
    public void acceptCapabilityKeepsAnswerControlsOnlyOnce() {
        Intent opened = answer(ring(80));
        // Adds the auto-accept parameter and the answer fragment to the URL that the answer
        // produced.
        opened.setData(Uri.parse(opened.getDataString() + "&auto_accept=1#call?answer_call=1"));
        String first = screens.open(MainActivity.class, opened).loadedUrl;
        // The first open keeps the accept request, so the page can auto-answer.
        assertTrue(first, first.endsWith("&auto_accept=1#call?answer_call=1"));
        String replayed = screens.open(MainActivity.class, opened).loadedUrl;
        // A replay of the same intent loses auto_accept and answer_call, leaving only "#call".
        // Both conversation_id and conv_id carry 5.
        assertEquals(MainActivity.CHAT_ORIGIN + "?pwa=1&adminchat_app=1&open_adminchat=1&voice_panel=1&call_id=80"
            + "&conversation_id=5&conv_id=5#call", replayed);
    }

    @Test
    public void hangUpEndsTheSystemCallAndTellsTheServer() throws Exception {
        Connection connection = ring(79);
        answer(connection);
        // Disconnecting an answered call is a hang-up, which the server sees as "end" rather than
        // "reject".
        connection.onDisconnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
        assertEquals("end", sent(79).getString("action"));
    }

    @Test
    public void cancelPushEndsTheRingingCallAtOnce() {
        Connection connection = ring(82);
        assertEquals(Connection.STATE_RINGING, connection.getState());
        Bundle cancel = callPush(82);
        cancel.putString("call_action", "cancel");
        // A cancel for call 82 disconnects the ringing connection by the time receive() has idled
        // the looper.
        receive(cancel);
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
    }

    /** The page updates its ongoing call's notification during the call; the chronometer keeps the call's start. */
    @Test
    @Config(shadows = {SecurePage.Features.class, SecurePage.Scripts.class}, instrumentedPackages = "androidx.webkit")
    public void ongoingCallNotificationKeepsItsStartThroughUpdates() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity chat = screens.open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        SecurePage page = SecurePage.signIn(chat, servers.chat.login("anna"), "anna");
        String call = new JSONObject().put("call_id", 90).put("conversation_id", 5).toString();
        // The page confirms the call security protocol, version 1, before calling the call
        // namespace.
        assertTrue(page.call("native", "confirmCallSecurityProtocol", 1).getBoolean("value"));
        page.call("call", "showOngoingCallNotification", call);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowNotificationManager notifications = shadowOf(chat.getSystemService(NotificationManager.class));
        // The notification's when field is the start that the chronometer counts from.
        long started = notifications.getAllNotifications().get(0).when;
        // Advancing the clock one minute means an update that reset the start would give a
        // different when.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        page.call("call", "updateOngoingCallNotification", call);
        shadowOf(Looper.getMainLooper()).idle();
        // The update replaces the notification instead of adding a second one.
        assertEquals(1, notifications.size());
        assertEquals(started, notifications.getAllNotifications().get(0).when);
    }

    @Test
    public void captureRefusesOtherActionsKindsAndOwners() {
        Context app = RuntimeEnvironment.getApplication();
        CookieManager.getInstance().setCookie(MainActivity.CHAT_ORIGIN, servers.chat.login("bela"));
        assertTrue(NativeCallAuthority.bindOwner(app, "bela"));
        VoiceActionRequest.Identity identity = NativeVoiceRequests.identity(app);
        String owner = NativeCallAuthority.owner(app);
        assertNotNull(VoiceActionRequest.capture(identity, owner, "private", 12, 5, "end"));
        assertNull(VoiceActionRequest.capture(identity, owner, "private", 12, 5, "accept"));
        assertNull(VoiceActionRequest.capture(identity, owner, "video", 12, 5, "end"));
        assertNull(VoiceActionRequest.capture(identity, owner, "private", 0, 5, "end"));
        // The owner must match exactly; an appended character is enough to refuse.
        assertNull(VoiceActionRequest.capture(identity, owner + "x", "private", 12, 5, "end"));
    }
}
