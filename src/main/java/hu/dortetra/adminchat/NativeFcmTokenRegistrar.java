/*
 * Registers this device's push token with the chat server and runs a fallback inbox poll, keeping
 * all state in three SharedPreferences files. Token changes and login events queue work: they
 * store the token or session cookie and ask FcmTokenSyncJobService to run soon. The job then calls
 * performDurableSync, which posts the token using the session cookie or a server-issued
 * registration secret, and stores any new secret the server returns. NativeInboxWatchJobService
 * calls performInboxWatch, which needs that secret to fetch missed messages and show them. Both
 * the sync and the watch send delivery receipts, and both record status fields that debugSummary
 * reports.
 */
package hu.dortetra.adminchat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeFcmTokenRegistrar {
    /**
     * Base for all three endpoint URLs below, which differ only in the api query parameter.
     */
    static final String CHAT_ORIGIN = "https://messenger.example/";
    private static final String ENDPOINT = CHAT_ORIGIN + "?api=native_fcm_subscribe";
    private static final String INBOX_ENDPOINT = CHAT_ORIGIN + "?api=native_inbox_probe";
    private static final String RECEIPT_ENDPOINT = CHAT_ORIGIN + "?api=native_push_receipt";
    /**
     * Older sync preferences, read once by migrateLegacy and never written here.
     */
    private static final String LEGACY_PREFS = "adminchat_fcm_native_sync_v119";
    /**
     * Sync state: pending_token, registration_secret, last_cookie, bound_account, receipt
     * timestamps, and the status fields written by recordFailure and by a successful sync.
     */
    private static final String PREFS = "adminchat_fcm_native_sync_v121";
    /**
     * Inbox watch state: baseline_ready, one last_mid_<conversationId> entry per conversation, and
     * the poll status fields.
     */
    private static final String WATCH_PREFS = "adminchat_native_inbox_watch_v122";
    /**
     * Preferences shared with the rest of the app; this class reads and writes fcm_token and
     * native_device_id there.
     */
    private static final String ADMIN_PREFS = "adminchat";
    /**
     * Lets only one performDurableSync run at a time in this process, so two jobs cannot post the
     * token together or interleave their preference updates. performInboxWatch does not take it.
     */
    private static final Object SYNC_LOCK = new Object();

    private NativeFcmTokenRegistrar() { }

    /**
     * Called at startup. The legacy migration runs before any job is scheduled, so a pending token
     * from the old preferences file is already in PREFS when the sync job reads it.
     */
    static void initialize(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        migrateLegacy(app);
        FcmTokenSyncJobService.schedulePeriodic(app);
        FcmTokenSyncJobService.scheduleImmediate(app, 0L);
        NativeInboxWatchJobService.scheduleAll(app);
    }

    static void saveAndSync(Context context, String token) {
        if (context == null) return;
        // Tokens shorter than 40 or longer than 4096 characters come back as "" and are dropped
        // here, so nothing is queued for them.
        String clean = cleanToken(token);
        if (clean.isEmpty()) return;
        Context app = context.getApplicationContext();
        migrateLegacy(app);
        SharedPreferences admin = app.getSharedPreferences(ADMIN_PREFS, Context.MODE_PRIVATE);
        // Creates the random install id the first time it is needed, so the same id is stored next
        // to the token and later sent with every request.
        String nativeDeviceId = ensureInstallId(admin);
        admin.edit()
            .putString("fcm_token", clean)
            .putString("native_device_id", nativeDeviceId)
            .apply();
        // The token also goes into PREFS as pending_token, and the sync job treats it as not yet
        // registered until a stored success removes it.
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("pending_token", clean)
            .putLong("queued_at", System.currentTimeMillis())
            .putString("last_status", "queued")
            .apply();
        FcmTokenSyncJobService.scheduleImmediate(app, 0L);
        FcmTokenSyncJobService.schedulePeriodic(app);
    }

    /**
     * Re-arms the sync after a restart or missed run. If nothing is pending but the app still has
     * a valid token in ADMIN_PREFS, that token is queued again. The periodic job is always
     * scheduled, while the immediate run is scheduled only when there is a token to send.
     */
    static void retryPending(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        migrateLegacy(app);
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String pending = cleanToken(prefs.getString("pending_token", ""));
        if (pending.isEmpty()) {
            pending = cleanToken(app.getSharedPreferences(ADMIN_PREFS, Context.MODE_PRIVATE).getString("fcm_token", ""));
            if (!pending.isEmpty()) prefs.edit().putString("pending_token", pending).apply();
        }
        FcmTokenSyncJobService.schedulePeriodic(app);
        if (!pending.isEmpty()) FcmTokenSyncJobService.scheduleImmediate(app, 0L);
    }

    /**
     * Copies the WebView session cookie into PREFS so the background sync can authenticate as the
     * signed-in user without a WebView.
     */
    static void captureSessionCookie(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        // All errors inside the capture are swallowed, so a failing CookieManager never breaks the
        // caller.
        Runnable capture = () -> {
            try {
                CookieManager manager = CookieManager.getInstance();
                String cookie = manager.getCookie(MainActivity.CHAT_ORIGIN);
                manager.flush();
                cookie = cookie == null ? "" : cookie.trim();
                // An empty cookie means no session yet; nothing is stored and no sync is
                // scheduled, so an earlier stored cookie is kept.
                if (cookie.isEmpty()) return;
                app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("last_cookie", cookie)
                    .putLong("last_cookie_at", System.currentTimeMillis())
                    .apply();
                FcmTokenSyncJobService.scheduleImmediate(app, 0L);
            } catch (Throwable ignored) { }
        };
        // CookieManager is used on the main thread: the capture runs inline when the caller is
        // already on the main looper and is posted to it otherwise.
        if (Looper.myLooper() == Looper.getMainLooper()) capture.run();
        else new Handler(Looper.getMainLooper()).post(capture);
    }

    /**
     * The page bound a signed-in account: its session cookie is now known, so it is captured for
     * the token registration. A different account drops the secret the server gave the last one.
     */
    static void boundAccount(Context context, String account) {
        SharedPreferences sync = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A null account becomes "", so it counts as a different account from any non-empty bound
        // one.
        String clean = safe(account).trim();
        // The secret is removed only when the account changes. Binding the same account again
        // keeps it and just refreshes the cookie.
        if (!clean.equals(sync.getString("bound_account", ""))) {
            sync.edit().putString("bound_account", clean).remove("registration_secret").apply();
        }
        captureSessionCookie(context);
    }

    /** Sign-out forgets the account's cookie and device secret; the token stays for the next login. */
    static void signedOut(Context context) {
        // pending_token and the fcm_token in ADMIN_PREFS are not removed, so after the next login
        // the same token can be synced again without a new one from Firebase.
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove("bound_account").remove("last_cookie").remove("registration_secret").apply();
    }

    /**
     * Records when a native push reached this device and keeps the token sync
     * and inbox watch jobs scheduled.
     */
    static void notePushReceived(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong("last_push_received_at", System.currentTimeMillis())
            .apply();
        FcmTokenSyncJobService.schedulePeriodic(app);
        NativeInboxWatchJobService.schedulePeriodic(app);
    }

    /**
     * Same as notePushReceived(Context), plus a delivery receipt when the push data identifies the
     * push or the message.
     */
    static void notePushReceived(Context context, Map<String, String> data) {
        notePushReceived(context);
        if (context == null || data == null || data.isEmpty()) return;
        Context app = context.getApplicationContext();
        // Each field is looked up under several key names, taking the first one that is non-blank
        // after trimming; for example push_id " x1 " with no native_push_id gives "x1".
        String pushId = firstNonEmpty(data.get("native_push_id"), data.get("push_id"));
        int messageId = parseIntSafe(firstNonEmpty(data.get("message_id"), data.get("msg_id")));
        int conversationId = parseIntSafe(firstNonEmpty(data.get("conversation_id"), data.get("conv_id"), data.get("chat_id")));
        // A receipt needs at least a push id or a positive message id; a push carrying only a
        // conversation id sends nothing.
        if (pushId.isEmpty() && messageId <= 0) return;
        // The receipt does network I/O, so it runs on its own thread rather than the caller's.
        new Thread(() -> sendPushReceipt(app, pushId, messageId, conversationId, "received"), "AdminChatPushReceipt").start();
    }

    /** Returns false when the sync should be retried later. */
    static boolean performDurableSync(Context context) {
        // A null context reports success, so the job does not keep retrying work it cannot do.
        if (context == null) return true;
        Context app = context.getApplicationContext();
        synchronized (SYNC_LOCK) {
            migrateLegacy(app);
            SharedPreferences sync = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            SharedPreferences admin = app.getSharedPreferences(ADMIN_PREFS, Context.MODE_PRIVATE);
            String token = "";
            try {
                // Asks Firebase for the current token and waits at most 20 seconds. A timeout or
                // error is recorded but does not end the sync, because a stored token can still be
                // used.
                token = cleanToken(Tasks.await(FirebaseMessaging.getInstance().getToken(), 20, TimeUnit.SECONDS));
            } catch (Throwable x) {
                recordFailure(sync, "firebase_token_" + x.getClass().getSimpleName(), 0);
            }
            String pending = cleanToken(sync.getString("pending_token", ""));
            String storedAdminToken = cleanToken(admin.getString("fcm_token", ""));
            // Order of preference: the live Firebase token, then the queued pending_token, then
            // the token last stored in ADMIN_PREFS.
            if (token.isEmpty()) token = pending.isEmpty() ? storedAdminToken : pending;
            if (token.isEmpty()) {
                recordFailure(sync, "no_fcm_token", 0);
                return false;
            }

            String nativeDeviceId = ensureInstallId(admin);
            // Whichever token was chosen is written back to both files, so a token obtained from
            // Firebase here is queued even if the request below fails.
            admin.edit().putString("fcm_token", token).putString("native_device_id", nativeDeviceId).apply();
            sync.edit().putString("pending_token", token).apply();

            String registrationSecret = cleanSecret(sync.getString("registration_secret", ""));
            String cookie = safe(sync.getString("last_cookie", ""));
            // At least one credential is needed. This returns true, meaning no retry; the sync
            // runs again when captureSessionCookie stores a cookie and schedules an immediate job.
            if (registrationSecret.isEmpty() && cookie.isEmpty()) {
                // Neither a login session cookie nor a device secret exists yet;
                // keep the token pending until the login flow provides one.
                recordFailure(sync, "waiting_for_login_auth", 401);
                return true;
            }

            HttpURLConnection connection = null;
            int status = 0;
            try {
                String manufacturer = safe(Build.MANUFACTURER).trim();
                if (manufacturer.isEmpty()) manufacturer = "Android";
                String model = safe(Build.MODEL).trim();
                if (model.isEmpty()) model = "eszköz";
                // Skips repeating the maker when the model already equals it, ignoring case; for
                // example "Google" and "Pixel 7" give "Google Pixel 7", while "Foo" and "FOO" give
                // "FOO".
                String deviceName = manufacturer.equalsIgnoreCase(model) ? model : manufacturer + " " + model;

                JSONObject payload = new JSONObject();
                // The token and several device fields are sent under more than one key name; this
                // code gives no reason, so keep every key when editing.
                payload.put("token", token);
                payload.put("native_fcm_token", token);
                payload.put("fcm_token", token);
                payload.put("platform", "android");
                payload.put("native_fcm_platform", "android");
                payload.put("app_version", BuildConfig.VERSION_NAME);
                payload.put("native_fcm_app_version", BuildConfig.VERSION_NAME);
                payload.put("device_name", deviceName);
                payload.put("native_fcm_device_name", deviceName);
                payload.put("device_model", model);
                payload.put("device_manufacturer", manufacturer);
                payload.put("device_brand", manufacturer);
                // When Build.VERSION.RELEASE is null, the SDK level is sent as the version string
                // instead.
                payload.put("android_version", Build.VERSION.RELEASE == null ? String.valueOf(Build.VERSION.SDK_INT) : Build.VERSION.RELEASE);
                payload.put("sdk", Build.VERSION.SDK_INT);
                payload.put("native_device_id", nativeDeviceId);
                payload.put("device_id", nativeDeviceId);
                payload.put("login_device_id", nativeDeviceId);
                payload.put("device_platform", "android-app");
                payload.put("native_direct_sync", 1);
                // Asks the server to issue a registration secret. A secret already held is sent
                // both in the body and in the header below.
                payload.put("request_registration_secret", 1);
                if (!registrationSecret.isEmpty()) payload.put("native_registration_secret", registrationSecret);
                byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);

                connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(12000);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("Accept", "application/json");
                // Both credentials may be sent in the same request when the device has a cookie
                // and a secret.
                if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
                if (!registrationSecret.isEmpty()) connection.setRequestProperty("X-AdminChat-Native-Registration", registrationSecret);
                connection.setRequestProperty("User-Agent", "AdminChatAndroid/" + BuildConfig.VERSION_NAME + " (Android " + Build.VERSION.SDK_INT + "; " + deviceName + ")");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                    out.flush();
                }
                status = connection.getResponseCode();
                // 2xx and 3xx responses are read from the normal stream and all others from the
                // error stream, so the JSON error body of a 4xx or 5xx can still be parsed.
                InputStream input = status >= 200 && status < 400 ? connection.getInputStream() : connection.getErrorStream();
                String text = "";
                if (input != null) {
                    StringBuilder raw = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = reader.readLine()) != null && raw.length() < 16384) raw.append(line);
                    }
                    text = raw.toString();
                }
                // A body that is not JSON throws here and ends in the catch block below as a
                // retryable failure.
                JSONObject json = text.isEmpty() ? null : new JSONObject(text);
                // Success requires a 2xx status, ok true and stored equal to 1. A 200 that does
                // not confirm storage falls through to the failure handling.
                if (status >= 200 && status < 300 && json != null && json.optBoolean("ok", false) && json.optInt("stored", 0) == 1) {
                    String serverSecret = cleanSecret(json.optString("native_registration_secret", ""));
                    SharedPreferences.Editor edit = sync.edit()
                        .putLong("last_success_at", System.currentTimeMillis())
                        .putString("last_success_token", token)
                        .putString("last_status", "ok")
                        .putInt("last_http", status)
                        .putString("last_auth_mode", json.optString("auth_mode", "unknown"));
                    // A secret from the server replaces the stored one. If the server sends none,
                    // the existing one is kept.
                    if (!serverSecret.isEmpty()) edit.putString("registration_secret", serverSecret);
                    // pending_token is removed only if it still equals the token just sent.
                    // saveAndSync does not take SYNC_LOCK, so a newer token queued during the
                    // request stays pending for the next run.
                    if (token.equals(cleanToken(sync.getString("pending_token", "")))) edit.remove("pending_token");
                    edit.apply();
                    return true;
                }
                // The failure detail is taken from err, then detail, then falls back to
                // http_<status>; for example a 500 without a body gives "http_500".
                String detail = json == null ? ("http_" + status) : json.optString("err", json.optString("detail", "http_" + status));
                // A rejected request that used a secret drops that secret, so the next attempt
                // authenticates with the cookie alone and can be given a new secret.
                if ((status == 401 || status == 403) && !registrationSecret.isEmpty()) sync.edit().remove("registration_secret").apply();
                // A server answer of retry 0 makes this return true, ending retries. No JSON, or
                // any other retry value, makes it return false, so the job runs again.
                boolean retry = json == null || json.optInt("retry", 1) != 0;
                recordFailure(sync, detail, status);
                return !retry;
            } catch (Throwable x) {
                // Network, I/O and JSON errors are all recorded by exception class name and
                // retried. status keeps its last value, which is 0 if no response code was read.
                recordFailure(sync, x.getClass().getSimpleName(), status);
                return false;
            } finally {
                if (connection != null) try { connection.disconnect(); } catch (Throwable ignored) { }
            }
        }
    }

    /**
     * Watchdog fallback: pulls the server-side inbox, de-duplicates by message id
     * per conversation and shows missed messages through
     * AdminChatFirebaseMessagingService. Returns false only for retry-worthy failures.
     */
    static boolean performInboxWatch(Context context) {
        if (context == null) return true;
        Context app = context.getApplicationContext();
        SharedPreferences sync = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences admin = app.getSharedPreferences(ADMIN_PREFS, Context.MODE_PRIVATE);
        SharedPreferences watch = app.getSharedPreferences(WATCH_PREFS, Context.MODE_PRIVATE);
        String registrationSecret = cleanSecret(sync.getString("registration_secret", ""));
        // The poll authenticates only with the registration secret, never with the cookie. Without
        // a secret the wait is recorded as last_status and the job reports success instead of
        // retrying.
        if (registrationSecret.isEmpty()) {
            // The device secret comes from the token sync; wait for it.
            watch.edit()
                .putString("last_status", "waiting_for_device_auth")
                .putLong("last_poll_at", System.currentTimeMillis())
                .apply();
            return true;
        }
        String deviceId = ensureInstallId(admin);
        HttpURLConnection connection = null;
        int status = 0;
        try {
            JSONObject payload = new JSONObject();
            payload.put("native_registration_secret", registrationSecret);
            payload.put("native_device_id", deviceId);
            payload.put("device_id", deviceId);
            payload.put("login_device_id", deviceId);
            payload.put("device_platform", "android-app");
            payload.put("app_version", BuildConfig.VERSION_NAME);
            payload.put("sdk", Build.VERSION.SDK_INT);
            // Sends the time of the previous poll, read from WATCH_PREFS before this run
            // overwrites it; it is 0 before the first poll.
            payload.put("last_poll_at", watch.getLong("last_poll_at", 0L));
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);

            connection = (HttpURLConnection) new URL(INBOX_ENDPOINT).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-AdminChat-Native-Registration", registrationSecret);
            connection.setRequestProperty("User-Agent", "AdminChatAndroid/" + BuildConfig.VERSION_NAME + " (Android " + Build.VERSION.SDK_INT + ")");
            try (OutputStream out = connection.getOutputStream()) { out.write(body); out.flush(); }
            status = connection.getResponseCode();
            InputStream input = status >= 200 && status < 400 ? connection.getInputStream() : connection.getErrorStream();
            // readLimited caps the body at 65536 characters. A longer response is cut short, so it
            // does not parse and the catch block returns false.
            String raw = readLimited(input, 65536);
            JSONObject json = raw.isEmpty() ? null : new JSONObject(raw);
            // Only rejections whose err starts with native_registration clear the secret. Other
            // 401 or 403 answers keep it.
            if ((status == 401 || status == 403) && json != null && json.optString("err", "").startsWith("native_registration")) {
                sync.edit().remove("registration_secret").apply();
            }
            if (status < 200 || status >= 300 || json == null || !json.optBoolean("ok", false)) {
                String detail = json == null ? ("http_" + status) : json.optString("err", "http_" + status);
                watch.edit().putString("last_status", detail).putInt("last_http", status).putLong("last_poll_at", System.currentTimeMillis()).apply();
                // Client errors (400 to 499) return true and are not retried, while 5xx answers
                // and 2xx answers without ok true return false; for example 404 returns true and
                // 503 returns false.
                return status >= 400 && status < 500;
            }

            JSONArray items = json.optJSONArray("items");
            if (items == null) items = new JSONArray();
            // On the first successful poll only record the latest known message ids,
            // so old conversations are not replayed as new notifications.
            boolean baselineReady = watch.getBoolean("baseline_ready", false);
            // Every id update goes into this one editor, which is applied only after the loop. If
            // an exception is thrown partway, none of this poll's ids are stored, and the same
            // messages are compared again on the next poll.
            SharedPreferences.Editor edit = watch.edit();
            int activeSkipped = 0;
            int notified = 0;
            // The highest id stored in this poll for each key, so an older item listed after a
            // newer one doesn't lower it.
            Map<String, Long> newest = new HashMap<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                int conversationId = item.optInt("conversation_id", 0);
                int messageId = item.optInt("message_id", 0);
                // Items without a positive conversation id and message id are skipped and never
                // stored.
                if (conversationId <= 0 || messageId <= 0) continue;
                String key = "last_mid_" + conversationId;
                long seen = watch.getLong(key, 0L);
                if (!baselineReady) {
                    // For example, with a stored id of 5 and items 12 then 9 for the same
                    // conversation, the first stores 12; the second also passes 9 > 5 but merge
                    // keeps 12.
                    if (messageId > seen) edit.putLong(key, newest.merge(key, (long) messageId, Math::max));
                    continue;
                }
                // Only ids above the stored one count as new, so a message already recorded, or an
                // older one, is never shown twice.
                if (messageId <= seen) continue;
                // The tag given by the server is also passed to showFallbackMessagePush, so the
                // active-notification check and the shown notification use the same tag.
                String tag = item.optString("tag", "dbchat-msg-" + conversationId);
                if (AdminChatFirebaseMessagingService.hasActiveConversationNotification(app, conversationId, tag)) {
                    // A notification for this conversation is already showing; skip the
                    // duplicate but report it to the server.
                    activeSkipped++;
                    // Receipts here are sent one at a time on the polling thread, so each new item
                    // adds up to one receipt request to the length of the poll.
                    sendPushReceipt(app, "", messageId, conversationId, "watchdog_active_skip");
                } else {
                    AdminChatFirebaseMessagingService.showFallbackMessagePush(
                        app,
                        item.optString("title", "AdminChat"),
                        item.optString("body", "Új üzenet"),
                        item.optString("url", "https://messenger.example/?pwa=1&adminchat_app=1&open_adminchat=1&open_chat=" + conversationId + "#c=" + conversationId),
                        item.optString("kind", "msg"),
                        conversationId,
                        messageId,
                        tag
                    );
                    sendPushReceipt(app, "", messageId, conversationId, "watchdog_notified");
                    notified++;
                }
                // Reached for both skipped and shown items, so a message skipped because its
                // conversation already had a notification is not offered again on the next poll.
                edit.putLong(key, newest.merge(key, (long) messageId, Math::max));
            }
            edit.putBoolean("baseline_ready", true)
                .putLong("last_poll_at", System.currentTimeMillis())
                .putLong("last_success_at", System.currentTimeMillis())
                .putInt("last_http", status)
                .putInt("last_item_count", items.length())
                .putInt("last_notified_count", notified)
                .putInt("last_active_skip_count", activeSkipped)
                .putString("last_status", "ok")
                .apply();
            return true;
        } catch (Throwable x) {
            watch.edit().putLong("last_poll_at", System.currentTimeMillis()).putInt("last_http", status).putString("last_status", x.getClass().getSimpleName()).apply();
            return false;
        } finally {
            if (connection != null) try { connection.disconnect(); } catch (Throwable ignored) {}
        }
    }

    /** The registration secret that the server gave at token sync, or "" before one. */
    static String deliveryReceiptSecret(Context context) {
        // Reads the same secret the token sync stores, so it is "" before the first sync that
        // returns one and after sign-out, an account change or a rejected request.
        return cleanSecret(context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("registration_secret", ""));
    }

    /**
     * Returns the install id and creates and stores a new one if none exists yet, so this call may
     * write to ADMIN_PREFS.
     */
    static String deliveryReceiptDeviceId(Context context) {
        return ensureInstallId(context.getApplicationContext().getSharedPreferences(ADMIN_PREFS, Context.MODE_PRIVATE));
    }

    /**
     * Sends one delivery event to the receipt endpoint. Without a registration secret it does
     * nothing, and every failure is swallowed so the caller's flow is unaffected.
     */
    private static void sendPushReceipt(Context context, String pushId, int messageId, int conversationId, String event) {
        SharedPreferences sync = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences admin = context.getSharedPreferences(ADMIN_PREFS, Context.MODE_PRIVATE);
        String registrationSecret = cleanSecret(sync.getString("registration_secret", ""));
        if (registrationSecret.isEmpty()) return;
        HttpURLConnection connection = null;
        try {
            JSONObject payload = new JSONObject();
            payload.put("native_registration_secret", registrationSecret);
            String deviceId = ensureInstallId(admin);
            payload.put("native_device_id", deviceId);
            payload.put("device_id", deviceId);
            payload.put("login_device_id", deviceId);
            payload.put("device_platform", "android-app");
            payload.put("push_id", safe(pushId));
            // Negative ids are sent as 0.
            payload.put("message_id", Math.max(0, messageId));
            payload.put("conversation_id", Math.max(0, conversationId));
            payload.put("event", safe(event));
            payload.put("app_version", BuildConfig.VERSION_NAME);
            payload.put("sdk", Build.VERSION.SDK_INT);
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(RECEIPT_ENDPOINT).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(7000);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("X-AdminChat-Native-Registration", registrationSecret);
            try (OutputStream out = connection.getOutputStream()) { out.write(body); out.flush(); }
            int status = connection.getResponseCode();
            // Only the HTTP status and time are recorded; a non-2xx answer is not retried.
            sync.edit().putLong("last_receipt_at", System.currentTimeMillis()).putInt("last_receipt_http", status).apply();
            // The response body is read, up to 4096 characters, and ignored.
            try { readLimited(status >= 200 && status < 400 ? connection.getInputStream() : connection.getErrorStream(), 4096); } catch (Throwable ignored) {}
        } catch (Throwable ignored) {
        } finally {
            if (connection != null) try { connection.disconnect(); } catch (Throwable ignored) { }
        }
    }

    /**
     * Returns "" for a null stream. readLine drops line breaks, so lines are joined without
     * separators. The loop may overshoot by one line, and the final substring trims the result to
     * exactly maxChars.
     */
    private static String readLimited(InputStream input, int maxChars) throws Exception {
        if (input == null) return "";
        StringBuilder raw = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null && raw.length() < maxChars) raw.append(line);
        }
        return raw.length() > maxChars ? raw.substring(0, maxChars) : raw.toString();
    }

    /**
     * Returns the first argument that is non-blank after trimming, already trimmed. It returns ""
     * when every argument is null or blank.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String value : values) {
            String clean = safe(value).trim();
            if (!clean.isEmpty()) return clean;
        }
        return "";
    }

    /**
     * Any value that is not an integer gives 0; for example " 42 " gives 42, while "abc", "", null
     * or a number too large for an int give 0.
     */
    private static int parseIntSafe(String value) {
        try { return Integer.parseInt(safe(value).trim()); }
        catch (Throwable ignored) { return 0; }
    }

    /** Short non-secret status summary of the token sync and inbox watch. */
    static String debugSummary(Context context) {
        // Reports "session" when no valid secret is stored, meaning syncs can only authenticate
        // with the cookie, and "device" otherwise. Only ages, counts and status strings are shown.
        if (context == null) return "sync=unknown";
        SharedPreferences sync = context.getApplicationContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long successAt = sync.getLong("last_success_at", 0L);
        long pushAt = sync.getLong("last_push_received_at", 0L);
        SharedPreferences watch = context.getApplicationContext()
            .getSharedPreferences(WATCH_PREFS, Context.MODE_PRIVATE);
        long watchAt = watch.getLong("last_success_at", 0L);
        String auth = cleanSecret(sync.getString("registration_secret", "")).isEmpty() ? "session" : "device";
        return "sync=" + safe(sync.getString("last_status", "never"))
            + ";http=" + sync.getInt("last_http", 0)
            + ";auth=" + auth
            + ";syncage=" + ageSeconds(now, successAt)
            + ";pushage=" + ageSeconds(now, pushAt)
            + ";watch=" + safe(watch.getString("last_status", "never"))
            + ";watchage=" + ageSeconds(now, watchAt)
            + ";watchhttp=" + watch.getInt("last_http", 0)
            + ";watchnotify=" + watch.getInt("last_notified_count", 0);
    }

    /**
     * Returns -1 for a time that was never recorded and clamps a time in the future to 0; for
     * example 90500 ms ago gives 90.
     */
    private static long ageSeconds(long now, long timestamp) {
        if (timestamp <= 0L) return -1L;
        return Math.max(0L, (now - timestamp) / 1000L);
    }

    /**
     * Keeps the status to 300 characters and stores "failed" for an empty one. last_success_at is
     * not touched, so the time of the last success survives later failures.
     */
    private static void recordFailure(SharedPreferences prefs, String status, int httpStatus) {
        String clean = safe(status);
        if (clean.length() > 300) clean = clean.substring(0, 300);
        prefs.edit()
            .putLong("last_failure_at", System.currentTimeMillis())
            .putString("last_status", clean.isEmpty() ? "failed" : clean)
            .putInt("last_http", httpStatus)
            .apply();
    }

    private static void migrateLegacy(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Runs once. The flag goes into the same editor as the copied values, so both are applied
        // together.
        if (prefs.getBoolean("legacy_migrated", false)) return;
        SharedPreferences legacy = context.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit().putBoolean("legacy_migrated", true);
        String pending = cleanToken(legacy.getString("pending_token", ""));
        // Only valid values are copied over, so an empty legacy file just sets the flag.
        if (!pending.isEmpty()) edit.putString("pending_token", pending);
        long last = legacy.getLong("last_success_at", 0L);
        if (last > 0L) edit.putLong("last_success_at", last);
        String status = safe(legacy.getString("last_status", ""));
        if (!status.isEmpty()) edit.putString("last_status", status);
        edit.apply();
    }

    /**
     * Creates a random UUID when no id is stored and saves it with apply. Afterwards every caller
     * gets the same id until the stored value is removed.
     */
    private static String ensureInstallId(SharedPreferences prefs) {
        String id = safe(prefs.getString("native_device_id", "")).trim();
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("native_device_id", id).apply();
        }
        return id;
    }

    private static String cleanToken(String token) {
        String clean = safe(token).trim();
        // A token must be between 40 and 4096 characters after trimming; anything else, including
        // null, becomes "".
        return clean.length() < 40 || clean.length() > 4096 ? "" : clean;
    }

    private static String cleanSecret(String value) {
        String clean = safe(value).trim();
        // A secret must be between 40 and 256 characters after trimming; anything else counts as
        // no secret.
        return clean.length() < 40 || clean.length() > 256 ? "" : clean;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
