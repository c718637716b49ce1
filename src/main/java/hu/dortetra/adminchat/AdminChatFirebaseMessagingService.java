/*
 * Receives Firebase Cloud Messaging pushes and turns them into Android notifications.
 * onMessageReceived reads fields from the data map, trying several alternative key names through
 * first. It then does one of three things: closes a ringing call, rings a new call through
 * AdminChatTelecom or a full-screen CallStyle notification, or posts a chat notification that
 * ChatBubbles may replace. Before the user's first unlock, handleDirectBootMessage posts only
 * plain message notifications. Closed calls are remembered in shared preferences for three minutes
 * so late pushes do not ring again, and message notification ids are recorded so
 * clearMessageNotifications can still remove them after the process restarts.
 */
package hu.dortetra.adminchat;

import android.app.ActivityOptions;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.UserManager;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Holds no instance fields; all state it keeps between pushes lives in shared preferences and in
 * the system's list of active notifications.
 */
public class AdminChatFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Preferences file holding the set of posted message notification ids, kept so
     * clearMessageNotifications can cancel them after the process has been restarted.
     */
    private static final String MESSAGE_NOTIFICATION_PREFS = "adminchat_message_notifications_v116";
    private static final String MESSAGE_NOTIFICATION_IDS = "ids";
    /**
     * Message channel id, package-visible so other classes post to the same channel through
     * ensureMessageChannel and showFallbackMessagePush.
     */
    static final String MSG_CHANNEL_ID = "adminchat_push_sound_v8";
    /**
     * Channel for incoming-call notifications, created by ensureCallChannel with the default
     * ringtone.
     */
    private static final String CALL_CHANNEL_ID = "adminchat_incoming_call_v115_official_fullscreen";
    /**
     * Actions set on the intents to IncomingCallActivity; ACTION_CALL_CLOSE is instead sent as a
     * broadcast limited to this package by closeIncomingCall.
     */
    static final String ACTION_CALL_OPEN = "hu.dortetra.adminchat.CALL_OPEN";
    static final String ACTION_CALL_ACCEPT = "hu.dortetra.adminchat.CALL_ACCEPT";
    static final String ACTION_CALL_DECLINE = "hu.dortetra.adminchat.CALL_DECLINE";
    static final String ACTION_CALL_CLOSE = "hu.dortetra.adminchat.CALL_CLOSE";
    /**
     * Extra keys written by callIntent; EXTRA_NATIVE_CALL_ACTION is also read as one of the action
     * keys of an incoming push.
     */
    static final String EXTRA_NATIVE_CALL_ACTION = "native_call_action";
    static final String EXTRA_URL = "url";
    static final String EXTRA_CALL_ID = "call_id";
    static final String EXTRA_CONVERSATION_ID = "conversation_id";
    static final String EXTRA_CALLER = "caller";
    static final String EXTRA_CALLEE = "callee";
    static final String EXTRA_CALLER_AVATAR = "caller_avatar";

    /**
     * Stores the new token, creates a random device id the first time, then hands the token to
     * NativeFcmTokenRegistrar; a null token is stored as an empty string but passed on unchanged.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Before the first unlock the credential-protected preferences cannot be opened, so the
        // token is neither stored nor passed on here.
        if (!isCredentialStorageUnlocked()) return;
        SharedPreferences sp = getSharedPreferences("adminchat", MODE_PRIVATE);
        String oldDevice = sp.getString("native_device_id", "");
        SharedPreferences.Editor e = sp.edit().putString("fcm_token", token == null ? "" : token);
        // The device id is generated only when missing or blank, so it stays the same across token
        // rotations.
        if (oldDevice == null || oldDevice.trim().isEmpty()) {
            e.putString("native_device_id", UUID.randomUUID().toString());
        }
        e.apply();
        NativeFcmTokenRegistrar.saveAndSync(this, token);
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        if (!isCredentialStorageUnlocked()) return;
        // Some pushes were dropped by FCM, so flag that a full sync is required.
        try {
            getSharedPreferences("adminchat", MODE_PRIVATE)
                    .edit()
                    .putBoolean("fcm_full_sync_required", true)
                    .putLong("fcm_deleted_messages_at", System.currentTimeMillis())
                    .apply();
        } catch (Throwable ignored) {}
        // Pending registrations are retried and the current token is fetched again so the server
        // side can resume pushing; each step is wrapped on its own so one failure does not skip
        // the next.
        try { NativeFcmTokenRegistrar.retryPending(this); } catch (Throwable ignored) {}
        try {
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
                // Tokens shorter than 40 characters after trimming are ignored.
                if (token != null && token.trim().length() >= 40) NativeFcmTokenRegistrar.saveAndSync(this, token.trim());
            });
        } catch (Throwable ignored) {}
    }

    /**
     * Order matters here: a cancel push is handled before the notification permission check, so a
     * ringing call is still stopped when notifications are off, and calls are decided before the
     * visible-conversation check.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        // While the user is locked only the reduced path runs; no receipts, cancels or calls are
        // handled.
        if (!isCredentialStorageUnlocked()) {
            handleDirectBootMessage(message);
            return;
        }

        Map<String, String> d = message.getData();
        // Every push is noted and receipted before any filtering, including pushes that end up
        // showing nothing.
        NativeFcmTokenRegistrar.notePushReceived(this, d);
        NativeDeliveryReceipts.recordReceived(this, d);
        NativeDeliveryReceipts.schedule(this);
        // Each value takes the first non-blank of several keys, ending in a default; for example,
        // a blank title key falls back to the notification payload title, then to the app name.
        String kind = first(d.get("kind"), d.get("type"), "msg");
        String title = first(d.get("title"), message.getNotification() == null ? null : message.getNotification().getTitle(), "AdminChat");
        String body = first(d.get("body"), message.getNotification() == null ? null : message.getNotification().getBody(), "Új üzenet");
        String caller = first(d.get("caller"), d.get("caller_name"), d.get("sender"), d.get("sender_name"), "");
        String callerAvatar = normalizeAvatarUrl(first(
                d.get("caller_avatar"), d.get("caller_avatar_url"), d.get("avatar_url"), d.get("avatar"),
                d.get("sender_avatar"), d.get("sender_avatar_url"), d.get("profile_image"), d.get("profile_photo"),
                d.get("photo_url"), d.get("image"), ""));
        // Ids that are absent or not numbers parse to 0, which later code treats as no call or no
        // conversation.
        int callId = parseInt(first(d.get("call_id"), d.get("voice_call_id"), d.get("incoming_call_id"), d.get("group_call_id"), "0"));
        int conversationId = parseInt(first(d.get("conversation_id"), d.get("conv_id"), d.get("chat_id"), "0"));
        String url = first(d.get("url"), d.get("click_url"), "https://messenger.example/?pwa=1&adminchat_app=1&open_adminchat=1");

        // The call is marked closed first, so a ring push for the same id that arrives afterwards
        // is dropped by wasCallClosed.
        if (isCallCancelPush(kind, first(d.get("call_action"), d.get("voice_action"), d.get("action"), d.get(EXTRA_NATIVE_CALL_ACTION), ""), d)) {
            markCallClosed(callId);
            closeIncomingCall(conversationId, callId);
            // The cancel is also passed to AdminChatTelecom, with the call kind derived from the
            // whole data map.
            AdminChatTelecom.control(this, callId, conversationId, AdminChatTelecom.callKind(new JSONObject(d)), "cancel");
            return;
        }

        boolean call = isCallPush(kind, title, body, d);
        // Call URLs and message URLs are checked against different fallbacks; see normalizeCallUrl
        // and normalizeMessageUrl.
        String safeUrl = call ? normalizeCallUrl(url, callId) : normalizeMessageUrl(url, conversationId, callId);
        // Nothing after this point is posted when notifications are blocked.
        if (!notificationsAvailable()) return;

        if (call) {
            // A call with no id, one closed in the last three minutes, or one whose push is too
            // old is not shown, and any notification already posted for it is removed.
            if (callId <= 0 || wasCallClosed(callId) || isExpiredIncomingCall(d)) {
                closeIncomingCall(conversationId, callId);
                return;
            }
            String callee = first(d.get("callee"), "");
            // Ring window in milliseconds, between 5 and 50 seconds; see incomingCallTimeoutMs.
            long window = incomingCallTimeoutMs(d);
            String callKind = AdminChatTelecom.callKind(new JSONObject(d));
            // This UI callback ignores its viaTelecom argument and always posts the call
            // notification; it is shown here directly when AdminChatTelecom.incoming returns
            // false.
            AdminChatTelecom.IncomingUi ring = viaTelecom -> showIncomingCall(title, body, safeUrl, conversationId, callId, caller, callerAvatar, callee, window);
            // The video flag is set only for a private call whose media field is exactly video.
            if (!AdminChatTelecom.incoming(this, callId, conversationId, first(caller, title, "AdminChat"), callKind, window,
                    "private".equals(callKind) && "video".equals(d.get("media")), callee, ring)) ring.show(false);
            return;
        }

        // Ha a beszélgetés épp látható, nem kell üzenetértesítés.
        if (MainActivity.isConversationVisible(conversationId)) return;
        // A missing message id becomes 0.
        showMessagePush(title, body, safeUrl, kind, conversationId, parseInt(first(d.get("message_id"), d.get("msg_id"), "0")), callerAvatar);
    }

    /**
     * Reports whether the user is unlocked; if the check itself throws, it assumes unlocked so
     * normal handling proceeds.
     */
    private boolean isCredentialStorageUnlocked() {
        try {
            UserManager userManager = (UserManager) getSystemService(Context.USER_SERVICE);
            if (userManager != null && !userManager.isUserUnlocked()) return false;
        } catch (Throwable ignored) {}
        return true;
    }

    /**
     * Posts a minimal message notification with no tap intent, custom sound or bubble, and skips
     * call, voice, silent and control pushes, which need the locked storage. All failures are
     * swallowed.
     */
    private void handleDirectBootMessage(RemoteMessage message) {
        if (message == null) return;
        try {
            Map<String, String> d = message.getData();
            String kind = first(d.get("kind"), d.get("type"), "msg");
            // Any kind containing call or voice, such as voice_group_call, is dropped in this
            // mode.
            String lower = kind == null ? "" : kind.trim().toLowerCase(Locale.US);
            if (lower.contains("call") || lower.contains("voice") || truthy(d.get("silent")) || truthy(d.get("no_notification"))
                    || truthy(d.get("control_only")) || truthy(d.get("only_close"))) return;
            if (!notificationsAvailable()) return;
            ensureMessageChannel(this);
            String title = first(d.get("title"), message.getNotification() == null ? null : message.getNotification().getTitle(), "AdminChat");
            String body = first(d.get("body"), message.getNotification() == null ? null : message.getNotification().getBody(), "Új üzenet");
            int conversationId = parseInt(first(d.get("conversation_id"), d.get("conv_id"), d.get("chat_id"), "0"));
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, MSG_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_dialog_email)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Uses the same id as the normal message notification, so a later push for that
            // conversation after unlock replaces this one.
            if (manager != null) manager.notify(messageNotificationId(conversationId), builder.build());
        } catch (Throwable ignored) {}
    }

    /**
     * A push counts as a cancel when it names a call id or carries a stop flag, and also has a
     * stop flag or a terminal action. Example: action ended with call_id 7 gives true; action
     * ended with no id and no flag gives false; a truthy only_close flag gives true even without
     * an id.
     */
    private boolean isCallCancelPush(String kind, String action, Map<String, String> d) {
        String a = action == null ? "" : action.toLowerCase(Locale.US);
        int callId = parseInt(first(d.get("call_id"), d.get("voice_call_id"), d.get("incoming_call_id"), d.get("group_call_id"), "0"));
        boolean stopFlag = truthy(d.get("stop_ring")) || truthy(d.get("cancel_call")) || truthy(d.get("close_call"))
                || truthy(d.get("hangup")) || truthy(d.get("only_close")) || truthy(d.get("control_only"))
                || truthy(d.get("native_no_activity")) || truthy(d.get("no_activity"));
        boolean terminalAction = "stop_ring".equals(a) || "accepted".equals(a) || "rejected".equals(a)
                || "reject".equals(a) || "decline".equals(a) || "declined".equals(a)
                || "ended".equals(a) || "end".equals(a) || "hangup".equals(a)
                || "close".equals(a) || "cancel".equals(a) || "timeout".equals(a) || "missed".equals(a);
        return (callId > 0 || stopFlag) && (stopFlag || terminalAction);
    }

    /**
     * Removes the call notification and broadcasts ACTION_CALL_CLOSE, carrying both ids, to
     * receivers in this package only; each step fails silently.
     */
    private void closeIncomingCall(int conversationId, int callId) {
        try {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) manager.cancel(callNotificationId(callId, conversationId));
        } catch (Exception ignored) {}
        try {
            Intent close = new Intent(ACTION_CALL_CLOSE).setPackage(getPackageName());
            close.putExtra(EXTRA_CALL_ID, callId);
            close.putExtra(EXTRA_CONVERSATION_ID, conversationId);
            sendBroadcast(close);
        } catch (Exception ignored) {}
    }

    /**
     * A push is a call only when it has a positive call id, no opt-out flag, no terminal action,
     * and a call marker flag or call kind. Example: kind call with call_id 12 and action ringing
     * is a call; the same push with action missed is not.
     */
    private boolean isCallPush(String kind, String title, String body, Map<String, String> d) {
        if (truthy(d.get("not_call")) || truthy(d.get("message_push")) || truthy(d.get("native_non_call_safe"))) return false;
        int callId = parseInt(first(d.get("call_id"), d.get("voice_call_id"), d.get("incoming_call_id"), d.get("group_call_id"), "0"));
        if (callId <= 0) return false;
        String k = kind == null ? "" : kind.toLowerCase(Locale.US);
        String a = first(d.get("call_action"), d.get("voice_action"), d.get("action"), d.get(EXTRA_NATIVE_CALL_ACTION), "").toLowerCase(Locale.US);
        if ("stop_ring".equals(a) || "accepted".equals(a) || "rejected".equals(a) || "reject".equals(a)
                || "decline".equals(a) || "declined".equals(a) || "ended".equals(a) || "end".equals(a)
                || "hangup".equals(a) || "close".equals(a) || "cancel".equals(a) || "timeout".equals(a) || "missed".equals(a)) return false;
        return truthy(d.get("is_call")) || truthy(d.get("voice_call")) || truthy(d.get("incoming_call"))
                || truthy(d.get("native_call_panel")) || truthy(d.get("fullscreen_call")) || truthy(d.get("android_call_screen"))
                || "voice_call".equals(k) || "incoming_call".equals(k) || "voice_group_call".equals(k)
                || "call".equals(k);
    }

    /**
     * Accepts 1, true, yes or on, ignoring case and surrounding spaces; anything else, including
     * null, is false.
     */
    private static boolean truthy(String value) {
        if (value == null) return false;
        String v = value.trim().toLowerCase(Locale.US);
        return "1".equals(v) || "true".equals(v) || "yes".equals(v) || "on".equals(v);
    }

    /**
     * Times are Unix seconds. With expires_at 1000 the call counts as expired from now = 1004, a
     * three-second grace. The creation check then runs even when a future expiry was given:
     * created at 1000 means expired from 1056.
     */
    private static boolean isExpiredIncomingCall(Map<String, String> d) {
        long now = System.currentTimeMillis() / 1000L;
        long expiresAt = parseLong(first(d.get("expires_at"), d.get("call_expires_at"), d.get("push_expires_at"), "0"));
        if (expiresAt > 0L && now > expiresAt + 3L) return true;
        long createdAt = parseLong(first(d.get("call_created_at"), d.get("created_at"), d.get("server_time"), "0"));
        // Ha a szerver nem küld expires_at mezőt, a régi push akkor se nyíljon meg teljes képernyőn.
        return createdAt > 0L && now - createdAt > 55L;
    }

    /**
     * Takes the seconds left until expiry, converts them to milliseconds and clamps the result to
     * 5 to 50 seconds. Example: 20 s left gives 20000, 2 s gives 5000, 120 s gives 50000, and a
     * missing or past expiry gives 50000.
     */
    private static long incomingCallTimeoutMs(Map<String, String> d) {
        long now = System.currentTimeMillis() / 1000L;
        long expiresAt = parseLong(first(d.get("expires_at"), d.get("call_expires_at"), d.get("push_expires_at"), "0"));
        if (expiresAt > now) return Math.max(5_000L, Math.min(50_000L, (expiresAt - now) * 1000L));
        return 50_000L;
    }

    private void showIncomingCall(String title, String body, String url, int conversationId, int callId, String caller, String callerAvatar, String callee, long timeoutMs) {
        // The closed mark is checked again so a call cancelled before this runs is not shown.
        if (callId <= 0 || wasCallClosed(callId)) return;
        // The channel is ensured on every ring; re-creating an existing channel does not change
        // its sound or vibration.
        createCallChannel();
        wakeBriefly();

        String display = first(caller, title, "AdminChat");
        String text = display + " hív";
        Intent open = callIntent(ACTION_CALL_OPEN, url, conversationId, callId, display, callerAvatar, callee, "open");
        // The content and full-screen intents are identical, so they are told apart only by their
        // request codes below.
        Intent fullscreen = callIntent(ACTION_CALL_OPEN, url, conversationId, callId, display, callerAvatar, callee, "open");
        Intent accept = callIntent(ACTION_CALL_ACCEPT, url, conversationId, callId, display, callerAvatar, callee, "accept");
        Intent decline = callIntent(ACTION_CALL_DECLINE, url, conversationId, callId, display, callerAvatar, callee, "decline");

        // Request codes are the call id raised to at least 900000, plus 0 to 3 for the four
        // intents. Example: call id 42 gives 900000 to 900003; call id 1234567 gives 1234567 to
        // 1234570.
        int openRc = Math.max(900000, callId > 0 ? callId : conversationId);
        PendingIntent contentIntent = callPendingIntent(openRc, open);
        PendingIntent fullscreenIntent = callPendingIntent(openRc + 1, fullscreen);
        PendingIntent acceptIntent = callPendingIntent(openRc + 2, accept);
        PendingIntent declineIntent = callPendingIntent(openRc + 3, decline);

        Person callerPerson = new Person.Builder().setName(display).setImportant(true).build();
        Notification n = new NotificationCompat.Builder(this, CALL_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle("Bejövő hívás")
                .setContentText(text)
                .setStyle(NotificationCompat.CallStyle.forIncomingCall(callerPerson, declineIntent, acceptIntent))
                .setCategory(Notification.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(false)
                .setTimeoutAfter(Math.max(5000L, Math.min(50_000L, timeoutMs)))
                .setContentIntent(contentIntent)
                .setFullScreenIntent(fullscreenIntent, true)
                .build();
        // FLAG_INSISTENT keeps the sound repeating until the notification is cancelled or the
        // shade is opened; the ongoing flag stops it being swiped away.
        n.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_INSISTENT;

        try {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) manager.notify(callNotificationId(callId, conversationId), n);
        } catch (SecurityException ignored) {}
    }

    /**
     * On API 35 and above the creator's background activity start mode is set to allowed so these
     * intents can launch the activity; if that throws, or on older versions, a plain immutable
     * PendingIntent is made. FLAG_UPDATE_CURRENT replaces the extras of an existing matching
     * intent with the same request code.
     */
    private PendingIntent callPendingIntent(int requestCode, Intent intent) {
        // Android 15+ alatt kifejezetten engedélyezzük a hívás Activity háttérből indítását.
        if (Build.VERSION.SDK_INT >= 35) {
            try {
                ActivityOptions options = ActivityOptions.makeBasic();
                options.setPendingIntentCreatorBackgroundActivityStartMode(
                        ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                return PendingIntent.getActivity(this, requestCode, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE,
                        options.toBundle());
            } catch (Exception ignored) {}
        }
        return PendingIntent.getActivity(this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Every call intent carries the URL as both data and extra, plus the ids; null names and a
     * null avatar become empty strings.
     */
    private Intent callIntent(String action, String url, int conversationId, int callId, String caller, String callerAvatar, String callee, String nativeAction) {
        Intent i = new Intent(this, IncomingCallActivity.class);
        i.setAction(action);
        i.setData(Uri.parse(url));
        // Starts the activity in a new task, keeps it out of recents, and reuses an instance
        // already on top instead of stacking another.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra(EXTRA_URL, url);
        i.putExtra(EXTRA_CONVERSATION_ID, conversationId);
        i.putExtra(EXTRA_CALL_ID, callId);
        i.putExtra(EXTRA_CALLER, caller == null ? "" : caller);
        i.putExtra(EXTRA_CALLER_AVATAR, callerAvatar == null ? "" : callerAvatar);
        i.putExtra(EXTRA_CALLEE, callee == null ? "" : callee);
        i.putExtra(EXTRA_NATIVE_CALL_ACTION, nativeAction);
        return i;
    }

    /**
     * Posts the chat notification or hands it to ChatBubbles; the id depends only on the
     * conversation, so each new message replaces the previous notification for that chat.
     */
    private void showMessagePush(String title, String body, String url, String kind, int conversationId, int messageId, String avatarUrl) {
        createMessageChannel();
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.putExtra("conversation_id", conversationId);
        intent.putExtra("conv_id", conversationId);
        intent.putExtra("chat_id", conversationId);
        intent.putExtra("open_chat", conversationId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is the conversation id, or 1 when it is 0 or negative, so a chat's
        // newer push updates the tap intent of its older one.
        int rc = Math.max(1, conversationId);
        PendingIntent contentIntent = PendingIntent.getActivity(this, rc, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The sos_alert kind gets top priority and a longer vibration, and it is not dismissed
        // when tapped.
        boolean sos = "sos_alert".equals(kind);
        // Sound and vibration set on the builder matter only on systems without channels; with
        // channels, the channel's settings apply.
        Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.adminchat_chirpmessenger_csippanas_kozeli);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, MSG_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(title == null || title.trim().isEmpty() ? "AdminChat" : title)
                .setContentText(body == null ? "" : body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body == null ? "" : body))
                .setPriority(sos ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(!sos)
                .setOngoing(false)
                .setSound(sound)
                .setContentIntent(contentIntent);
        if (sos) {
            builder.setVibrate(new long[]{450L, 120L, 450L, 120L, 700L, 180L, 700L}).setAutoCancel(false);
        } else {
            builder.setVibrate(new long[]{120L, 80L, 120L});
        }
        int nid = messageNotificationId(conversationId);
        try {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Where chat bubbles are on, the conversation's card takes the place of this notification.
            // Without the overlay permission no chat head shows, so the setup notification is offered once.
            if (manager != null && ChatBubbles.post(this, manager, builder, kind, conversationId, messageId, title, body, avatarUrl)) {
                ChatBubbles.offerEnablement(this);
                return;
            }
            if (manager != null) {
                manager.notify(nid, builder.build());
                // Only ids posted on this path are recorded; the bubble path returns before this
                // point.
                recordMessageNotification(this, nid);
            }
        } catch (SecurityException ignored) {}
    }

    /**
     * Static variant for callers outside the service. It uses the application context and the same
     * visibility, permission and enabled checks, then posts with the same per-conversation id. The
     * URL is checked as a message URL with no call id, and the tap intent carries the message id
     * and a fallback_watchdog flag.
     */
    static void showFallbackMessagePush(Context context, String title, String body, String url, String kind, int conversationId, int messageId, String clientId) {
        if (context == null) return;
        Context appContext = context.getApplicationContext();
        if (MainActivity.isConversationVisible(conversationId)) return;
        if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        try {
            if (!NotificationManagerCompat.from(appContext).areNotificationsEnabled()) return;
        } catch (Throwable ignored) {}

        ensureMessageChannel(appContext);
        try {
            Intent intent = new Intent(appContext, MainActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(normalizeMessageUrl(url, conversationId, 0)));
            intent.putExtra("conversation_id", conversationId);
            intent.putExtra("message_id", messageId);
            intent.putExtra("fallback_watchdog", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(appContext, Math.max(1, conversationId), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Uri sound = Uri.parse("android.resource://" + appContext.getPackageName() + "/" + R.raw.adminchat_chirpmessenger_csippanas_kozeli);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, MSG_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_dialog_email)
                    .setContentTitle(title == null || title.trim().isEmpty() ? "AdminChat" : title)
                    .setContentText(body == null || body.trim().isEmpty() ? "Új üzenet" : body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body == null ? "" : body))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setSound(sound)
                    .setVibrate(new long[]{120L, 80L, 120L})
                    .setContentIntent(contentIntent)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                int nid = messageNotificationId(conversationId);
                manager.notify(nid, builder.build());
                recordMessageNotification(appContext, nid);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns true if any of this app's active notifications has the conversation's generated id
     * with any tag, the given non-blank tag, or one of the three per-conversation tags; any
     * failure returns false.
     */
    static boolean hasActiveConversationNotification(Context context, int conversationId, String tag) {
        if (context == null) return false;
        try {
            NotificationManager manager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return false;
            String cleanTag = tag == null ? "" : tag.trim();
            String dbchatTag = "dbchat-msg-" + conversationId;
            String dbchatConvTag = "dbchat-conv-" + conversationId;
            String adminchatTag = "adminchat-conv-" + conversationId;
            int generatedId = messageNotificationId(conversationId);
            StatusBarNotification[] activeNotifications = manager.getActiveNotifications();
            if (activeNotifications == null) return false;
            for (StatusBarNotification notification : activeNotifications) {
                if (notification == null) continue;
                String activeTag = notification.getTag() == null ? "" : notification.getTag();
                if (notification.getId() == generatedId
                        || (!cleanTag.isEmpty() && cleanTag.equals(activeTag))
                        || dbchatTag.equals(activeTag) || dbchatConvTag.equals(activeTag)
                        || adminchatTag.equals(activeTag)) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Maps a conversation to 610000 to 709999 by its last five digits, dropping the sign. Example:
     * 123456 gives 633456, and -5 gives 610005.
     */
    static int messageNotificationId(int conversationId) {
        return 610000 + Math.abs(conversationId % 100000);
    }

    /**
     * Adds the id to the stored set; the set returned by getStringSet must not be modified, so a
     * copy is edited and written back. Adding an id already present leaves the set unchanged.
     */
    static void recordMessageNotification(Context context, int notificationId) {
        if (context == null) return;
        try {
            SharedPreferences prefs = context.getSharedPreferences(MESSAGE_NOTIFICATION_PREFS, Context.MODE_PRIVATE);
            Set<String> ids = new HashSet<>(prefs.getStringSet(MESSAGE_NOTIFICATION_IDS, new HashSet<>()));
            ids.add(String.valueOf(notificationId));
            prefs.edit().putStringSet(MESSAGE_NOTIFICATION_IDS, ids).apply();
        } catch (Exception ignored) {}
    }

    /**
     * With a positive conversation id, cancels only that chat's notifications and drops its id
     * from the stored set; with 0 or below, cancels every message notification it can find and
     * deletes the whole set.
     */
    static void clearMessageNotifications(Context context, int conversationId) {
        if (context == null) return;
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            SharedPreferences prefs = context.getSharedPreferences(MESSAGE_NOTIFICATION_PREFS, Context.MODE_PRIVATE);
            Set<String> ids = new HashSet<>(prefs.getStringSet(MESSAGE_NOTIFICATION_IDS, new HashSet<>()));

            // A rendszer oldali tag lefedi az app futása közben keletkező értesítéseket;
            // a mentett ID lista a process-halál utáni megjelenéseket fedi le.
            if (manager != null) {
                try {
                    StatusBarNotification[] activeNotifications = manager.getActiveNotifications();
                    if (activeNotifications != null) {
                        for (StatusBarNotification active : activeNotifications) {
                            if (active == null) continue;
                            // A missing tag is read as empty, so untagged notifications are
                            // matched by id only.
                            String tag = active.getTag() == null ? "" : active.getTag();
                            // For chat 12, adminchat-msg-12-5 matches but adminchat-msg-123-5 does
                            // not, because of the trailing dash. With no conversation, the same
                            // tag shapes match with any digits, and untagged ids match in 610000
                            // to 709999, the range that messageNotificationId yields.
                            boolean matches = conversationId > 0
                                    ? tag.startsWith("adminchat-msg-" + conversationId + "-")
                                    || tag.equals("adminchat-conv-" + conversationId)
                                    || tag.equals("dbchat-msg-" + conversationId)
                                    || tag.equals("dbchat-conv-" + conversationId)
                                    || (tag.isEmpty() && active.getId() == messageNotificationId(conversationId))
                                    : tag.matches("adminchat-msg-[0-9]+-[0-9]+")
                                    || tag.matches("(?:adminchat-conv|dbchat-msg|dbchat-conv)-[0-9]+")
                                    || (tag.isEmpty() && active.getId() >= 610000 && active.getId() < 710000);
                            // Cancels by tag and id together, because a tagged notification is not
                            // removed by its id alone.
                            if (matches) manager.cancel(active.getTag(), active.getId());
                        }
                    }
                } catch (Exception ignored) {}
            }

            // The untagged generated id is also cancelled directly by id, whether or not the scan
            // above ran.
            if (conversationId > 0) {
                int id = messageNotificationId(conversationId);
                if (manager != null) manager.cancel(id);
                ids.remove(String.valueOf(id));
                prefs.edit().putStringSet(MESSAGE_NOTIFICATION_IDS, ids).apply();
            } else {
                // Stored ids that are not numbers are skipped one at a time without stopping the
                // loop.
                if (manager != null) for (String value : ids) {
                    try { manager.cancel(Integer.parseInt(value)); } catch (Exception ignored) {}
                }
                prefs.edit().remove(MESSAGE_NOTIFICATION_IDS).apply();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Calls map to 710000 to 809999 from the call id, or from the conversation id when there is no
     * call, which keeps them apart from message ids. Example: call 42 gives 710042.
     */
    static int callNotificationId(int callId, int conversationId) {
        return 710000 + Math.abs((callId > 0 ? callId : conversationId) % 100000);
    }

    private void createMessageChannel() {
        ensureMessageChannel(this);
    }

    /**
     * Builds the message channel with the bundled sound, a short vibration and a red light. Once a
     * channel exists, the system keeps its sound, vibration and importance, and later calls only
     * refresh the name and description.
     */
    static void ensureMessageChannel(Context context) {
        if (context == null) return;
        Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.adminchat_chirpmessenger_csippanas_kozeli);
        AudioAttributes audio = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        NotificationChannel channel = new NotificationChannel(MSG_CHANNEL_ID, "AdminChat csippanás v8", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("AdminChat natív Firebase értesítések saját csippanó hanggal");
        channel.setSound(sound, audio);
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{120L, 80L, 120L});
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    private void createCallChannel() {
        ensureCallChannel(this);
    }

    /**
     * The call channel uses the device's default ringtone with ringtone audio usage, a long
     * vibration pattern and public lock-screen visibility; like the message channel, its sound is
     * fixed once created.
     */
    static void ensureCallChannel(Context context) {
        if (context == null) return;
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        AudioAttributes audio = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        NotificationChannel ch = new NotificationChannel(CALL_CHANNEL_ID, "AdminChat bejövő hívás", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Bejövő AdminChat hívások teljes képernyős értesítése");
        ch.setSound(sound, audio);
        ch.enableVibration(true);
        ch.setVibrationPattern(new long[]{0L, 650L, 180L, 650L, 180L, 1000L, 250L, 1000L});
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) manager.createNotificationChannel(ch);
    }

    /**
     * Takes a wake lock that expires by itself after 8 seconds, so no release call is needed;
     * failures are ignored.
     */
    private void wakeBriefly() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm == null) return;
            PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "AdminChat:IncomingCallPush");
            lock.acquire(8000L);
        } catch (Exception ignored) {}
    }

    /**
     * Returns false when the notification permission is missing on API 33 and above, or when
     * notifications are turned off; if the enabled check throws, posting is attempted anyway.
     */
    private boolean notificationsAvailable() {
        if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try { return NotificationManagerCompat.from(this).areNotificationsEnabled(); } catch (Exception ignored) { return true; }
    }

    /**
     * Returns an https URL on the fixed app host, or empty. Protocol-relative values get https,
     * and root paths and bare relative paths get the host prefixed; https values are kept as they
     * are. A result whose scheme or host differs, such as an https link to another host, becomes
     * empty, as do data URIs.
     */
    private static String normalizeAvatarUrl(String value) {
        if (value == null) return "";
        String trimmed = value.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("data:")) return "";
        try {
            String candidate;
            if (trimmed.startsWith("//")) {
                candidate = "https:" + trimmed;
            } else if (trimmed.startsWith("/")) {
                candidate = "https://app.example" + trimmed;
            } else if (trimmed.startsWith("https://")) {
                candidate = trimmed;
            } else {
                candidate = "https://app.example/" + trimmed;
            }
            Uri parsed = Uri.parse(candidate);
            if (!"https".equalsIgnoreCase(parsed.getScheme()) || !"app.example".equalsIgnoreCase(parsed.getHost())) return "";
            return parsed.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Marks the call with no conversation and an empty kind.
     */
    private void markCallClosed(int callId) {
        markCallClosed(this, callId, 0, "");
    }

    /** The closed mark is kept per call id, whatever the conversation or kind. */
    static void markCallClosed(Context context, int callId, int conversationId, String kind) {
        // Ids of 0 or below are not stored; the value is the marking time in milliseconds, later
        // compared with CLOSED_CALL_TTL_MS.
        if (callId <= 0) return;
        try {
            context.getSharedPreferences(CLOSED_CALL_PREF, MODE_PRIVATE).edit()
                    .putLong("call_" + callId, System.currentTimeMillis())
                    .apply();
        } catch (Exception ignored) {}
    }

    /**
     * Returns true only if the call was marked within the last 180 seconds; an older mark is
     * deleted here, so entries are cleaned up only when the same id is checked again. Example: a
     * mark 100 s old gives true, while one 200 s old gives false and is removed.
     */
    private boolean wasCallClosed(int callId) {
        if (callId <= 0) return false;
        try {
            SharedPreferences prefs = getSharedPreferences(CLOSED_CALL_PREF, MODE_PRIVATE);
            long ts = prefs.getLong("call_" + callId, 0L);
            if (ts <= 0L) return false;
            if (System.currentTimeMillis() - ts <= CLOSED_CALL_TTL_MS) return true;
            prefs.edit().remove("call_" + callId).apply();
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Preferences file of closed-call marks, with one key call_<id> per call.
     */
    private static final String CLOSED_CALL_PREF = "adminchat_closed_calls_v115";
    /**
     * A closed mark counts for three minutes.
     */
    private static final long CLOSED_CALL_TTL_MS = 180_000L;

    /**
     * Keeps a valid chat URL or uses the call fallback, then adds call_id and voice_call_id only
     * where they are absent. Example: a URL already holding call_id=5, with call id 7, keeps
     * call_id=5 and gains voice_call_id=7.
     */
    private static String normalizeCallUrl(String url, int callId) {
        String safe = trustedChatUrl(url, "https://messenger.example/?pwa=1&adminchat_app=1&open_adminchat=1&voice_panel=1&voice_launch=1");
        if (callId > 0) {
            safe = appendQuery(safe, new String[]{"call_id", "voice_call_id"}, new String[]{String.valueOf(callId), String.valueOf(callId)});
        }
        return safe;
    }

    /**
     * Adds the conversation under three key names, and the call id when positive, then adds a
     * c=<conv> fragment only if the URL has none. Example: conversation 9 on the fallback ends
     * with &open_chat=9&conversation_id=9&conv_id=9#c=9.
     */
    private static String normalizeMessageUrl(String url, int conversationId, int callId) {
        String safe = trustedChatUrl(url, "https://messenger.example/?pwa=1&adminchat_app=1&open_adminchat=1");
        if (conversationId > 0) {
            safe = appendQuery(safe, new String[]{"open_chat", "conversation_id", "conv_id"},
                    new String[]{String.valueOf(conversationId), String.valueOf(conversationId), String.valueOf(conversationId)});
        }
        if (callId > 0) safe = appendQuery(safe, new String[]{"call_id"}, new String[]{String.valueOf(callId)});
        if (conversationId > 0) {
            try {
                Uri parsed = Uri.parse(safe);
                if (parsed.getFragment() == null || parsed.getFragment().isEmpty()) {
                    safe = parsed.buildUpon().encodedFragment("c=" + conversationId).build().toString();
                }
            } catch (Exception ignored) {}
        }
        return safe;
    }

    /**
     * Only keys absent from the original query are appended, with null values written as empty
     * strings; entries beyond the shorter array are ignored, and a failure returns the input
     * unchanged.
     */
    private static String appendQuery(String url, String[] keys, String[] values) {
        try {
            Uri uri = Uri.parse(url);
            Uri.Builder builder = uri.buildUpon();
            int max = Math.min(keys == null ? 0 : keys.length, values == null ? 0 : values.length);
            for (int i = 0; i < max; i++) {
                if (keys[i] != null && uri.getQueryParameter(keys[i]) == null) builder.appendQueryParameter(keys[i], values[i] == null ? "" : values[i]);
            }
            return builder.build().toString();
        } catch (Exception ignored) {
            return url;
        }
    }

    /**
     * Accepts only an https URL on the fixed chat host whose path starts with a slash; a host with
     * an empty path, another scheme or host, or null gives the fallback.
     */
    private static String trustedChatUrl(String url, String fallback) {
        try {
            Uri parsed = Uri.parse(url == null ? "" : url.trim());
            if ("https".equalsIgnoreCase(parsed.getScheme())
                    && "messenger.example".equalsIgnoreCase(parsed.getHost())
                    && parsed.getPath() != null
                    && parsed.getPath().startsWith("/")) return parsed.toString();
        } catch (Exception ignored) {}
        return fallback;
    }

    /**
     * Returns the first non-blank value, trimmed, or empty if there is none; callers put their
     * default last. Example: first(null, "  ", " a ") gives a.
     */
    private static String first(String... values) {
        for (String value : values) if (value != null && !value.trim().isEmpty()) return value.trim();
        return "";
    }

    /**
     * Null, blank or non-integer values give 0, and surrounding spaces are allowed. Example: " 12
     * " gives 12, and "12a" gives 0.
     */
    private static int parseInt(String value) {
        try { return Integer.parseInt(value == null ? "0" : value.trim()); } catch (Exception ignored) { return 0; }
    }

    /**
     * Follows the same rules as parseInt for longs, and is used for Unix-second timestamps.
     */
    private static long parseLong(String value) {
        try { return Long.parseLong(value == null ? "0" : value.trim()); } catch (Exception ignored) { return 0L; }
    }
}
