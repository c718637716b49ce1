/*
 * Lets a WebView page keep an ongoing-call notification in the tray, enter picture-in-picture or
 * send the app to the background. Many JavaScript entry points are aliases that feed four paths:
 * show posts or refreshes the notification, cancel removes it, the minimize variants also try
 * picture-in-picture when the payload asks, and the background variants run moveBack. show and
 * cancel derive the notification id from the payload's call and conversation ids in the same way,
 * so a cancel with matching ids removes what show posted. Each annotated entry point catches its
 * own exceptions, so a bad payload does nothing instead of throwing into the page.
 */
package hu.dortetra.adminchat;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.webkit.JavascriptInterface;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONObject;

public class AdminChatCallNotificationBridge {
    private static final String CHANNEL_ID = "adminchat_ongoing_call_v2";

    /**
     * Null when the bridge is built from a null context; every method that needs it then does
     * nothing.
     */
    private final Context appContext;
    /**
     * Weak, so the bridge does not keep the activity alive. It holds null when built from a
     * non-activity context, and moveBack then falls back to the home screen.
     */
    private final WeakReference<Activity> activityRef;

    public AdminChatCallNotificationBridge(Context context) {
        this.appContext = context == null ? null : context.getApplicationContext();
        this.activityRef = new WeakReference<>(context instanceof Activity ? (Activity) context : null);
    }

    /** Hands the page's call state to the system call. */
    public void updateSystemCall(String payloadJson) {
        if (appContext != null) AdminChatTelecom.update(appContext, payloadJson);
    }

    public void endSystemCall(String payloadJson) {
        if (appContext != null) AdminChatTelecom.end(appContext, payloadJson);
    }

    /**
     * Needs no context, so it still answers when appContext is null.
     */
    public String getSystemCallStatus(String payloadJson) {
        return AdminChatTelecom.status(payloadJson);
    }

    public String getSystemCallDiagnostics() {
        return appContext == null ? "{}" : AdminChatCallDiagnostics.snapshot(appContext);
    }

    /**
     * WebView exposes the annotated methods to page script and calls them on its own background
     * thread, not on the UI thread.
     */
    @JavascriptInterface
    public void showOngoingCallNotification(String payloadJson) {
        show(payloadJson);
    }

    @JavascriptInterface
    public void updateOngoingCallNotification(String payloadJson) {
        show(payloadJson);
    }

    @JavascriptInterface
    public void showActiveCallNotification(String payloadJson) {
        show(payloadJson);
    }

    @JavascriptInterface
    public void updateCallNotification(String payloadJson) {
        show(payloadJson);
    }

    @JavascriptInterface
    public void notifyOngoingCall(String payloadJson) {
        show(payloadJson);
    }

    @JavascriptInterface
    public void showCallNotification(String payloadJson) {
        show(payloadJson);
    }

    /**
     * Posts the notification first, then enters picture-in-picture only for a minimize flag or
     * reason; the next four methods do the same.
     */
    @JavascriptInterface
    public void moveCallToNotification(String payloadJson) {
        show(payloadJson);
        if (shouldEnterPip(payloadJson)) enterPipIfPossible();
    }

    @JavascriptInterface
    public void minimizeCallPanel(String payloadJson) {
        show(payloadJson);
        if (shouldEnterPip(payloadJson)) enterPipIfPossible();
    }

    @JavascriptInterface
    public void minimizeCall(String payloadJson) {
        show(payloadJson);
        if (shouldEnterPip(payloadJson)) enterPipIfPossible();
    }

    @JavascriptInterface
    public void setCallMinimized(String payloadJson) {
        show(payloadJson);
        if (shouldEnterPip(payloadJson)) enterPipIfPossible();
    }

    @JavascriptInterface
    public void onCallMinimized(String payloadJson) {
        show(payloadJson);
        if (shouldEnterPip(payloadJson)) enterPipIfPossible();
    }

    @JavascriptInterface
    public void keepCallNotification(String payloadJson) {
        show(payloadJson);
    }

    /**
     * This method and the cancel aliases that follow all remove the notification for the payload's
     * ids.
     */
    @JavascriptInterface
    public void cancelOngoingCallNotification(String payloadJson) {
        cancel(payloadJson);
    }

    @JavascriptInterface
    public void hideOngoingCallNotification(String payloadJson) {
        cancel(payloadJson);
    }

    @JavascriptInterface
    public void cancelCallNotification(String payloadJson) {
        cancel(payloadJson);
    }

    @JavascriptInterface
    public void clearCallNotification(String payloadJson) {
        cancel(payloadJson);
    }

    @JavascriptInterface
    public void removeCallNotification(String payloadJson) {
        cancel(payloadJson);
    }

    @JavascriptInterface
    public void onCallEnded(String payloadJson) {
        cancel(payloadJson);
    }

    @JavascriptInterface
    public void dismissCallNotification(String payloadJson) {
        cancel(payloadJson);
    }

    /**
     * Every background alias ignores its payload and just runs moveBack.
     */
    @JavascriptInterface
    public void moveTaskToBack(String payloadJson) {
        moveBack();
    }

    @JavascriptInterface
    public void sendAppToBackground(String payloadJson) {
        moveBack();
    }

    @JavascriptInterface
    public void moveAppToBackground(String payloadJson) {
        moveBack();
    }

    @JavascriptInterface
    public void goHome(String payloadJson) {
        moveBack();
    }

    @JavascriptInterface
    public void minimizeApp(String payloadJson) {
        moveBack();
    }

    @JavascriptInterface
    public void hideAppButKeepCall(String payloadJson) {
        moveBack();
    }

    @JavascriptInterface
    public void onBackMinimizeCall(String payloadJson) {
        moveBack();
    }

    @JavascriptInterface
    public void backgroundCallPanel(String payloadJson) {
        moveBack();
    }


    /**
     * Compares trimmed, lowercased values. Example: {"minimized":true} gives optString "true" and
     * returns true, and {"reason":"HOME"} becomes "home" and returns true. {"reason":"closed"} or
     * unparseable JSON returns false.
     */
    private boolean shouldEnterPip(String payloadJson) {
        try {
            JSONObject root = payloadJson == null || payloadJson.trim().isEmpty() ? new JSONObject() : new JSONObject(payloadJson);
            String reason = opt(root, "reason", "").toLowerCase(Locale.ROOT);
            String minimized = opt(root, "minimized", "").toLowerCase(Locale.ROOT);
            return "1".equals(minimized) || "true".equals(minimized)
                    || "minimized".equals(reason) || "mini_button".equals(reason)
                    || "move_task_to_back".equals(reason) || "tray".equals(reason)
                    || "home".equals(reason) || "android_back".equals(reason)
                    || "back_button".equals(reason);
        } catch (Exception ignored) {
            return false;
        }
    }

    private void show(String payloadJson) {
        if (appContext == null) return;
        try {
            // A null or blank payload becomes an empty object, so every field takes its fallback:
            // ids of 0 and the default title, body and URL.
            JSONObject root = payloadJson == null || payloadJson.trim().isEmpty() ? new JSONObject() : new JSONObject(payloadJson);
            // call_id wins over voice_call_id, and a missing or non-numeric value falls through to
            // 0. Example: {"voice_call_id":7,"conv_id":3} gives callId 7 and conversationId 3.
            int callId = root.optInt("call_id", root.optInt("voice_call_id", 0));
            int conversationId = root.optInt("conversation_id", root.optInt("conv_id", 0));
            int notificationId = callNotificationId(callId, conversationId);
            String title = opt(root, "title", "AdminChat hívásban");
            String body = opt(root, "body", "Hívás folyamatban · érintsd meg a panelhez");
            // The payload URL goes through trustedChatUrl, so the tap intent opens only an https
            // chat.example address.
            String url = trustedChatUrl(opt(root, "url", ""));
            // Checked before the channel is touched, so nothing is posted while notifications are
            // off or the API 33 permission is missing.
            if (!notificationsAvailable()) return;
            createChannel();
            NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // An update keeps the time of this call's notification already shown, so the
            // chronometer goes on counting from the call's first show.
            long when = System.currentTimeMillis();
            // Matching the channel as well stops a notification that has the same id on another
            // channel from lending its start time.
            if (nm != null) for (StatusBarNotification active : nm.getActiveNotifications())
                if (active.getId() == notificationId && CHANNEL_ID.equals(active.getNotification().getChannelId())) when = active.getNotification().when;
            // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity forward with the
            // new URL instead of stacking a second one.
            Intent open = new Intent(appContext, MainActivity.class);
            open.setAction(Intent.ACTION_VIEW);
            open.setData(Uri.parse(url));
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Any notification id below 730000 shares request code 730000: ids 42 and 99 both give
            // 730000, while 800000 keeps its own. The same PendingIntent serves both the tap and
            // the action button.
            PendingIntent pi = PendingIntent.getActivity(
                    appContext,
                    Math.max(730000, notificationId),
                    open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            Notification notification = new NotificationCompat.Builder(appContext, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.sym_call_outgoing)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setOnlyAlertOnce(true)
                    .setSilent(true)
                    .setWhen(when)
                    .setShowWhen(true)
                    .setUsesChronometer(true)
                    .setContentIntent(pi)
                    .addAction(android.R.drawable.ic_menu_view, "Vissza a híváshoz", pi)
                    .build();
            // FLAG_NO_CLEAR also keeps the notification through a clear-all; FLAG_ONGOING_EVENT
            // repeats what setOngoing already set.
            notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            if (nm != null) nm.notify(notificationId, notification);
        } catch (Exception ignored) {
        }
    }

    /**
     * Parses the ids exactly as show does, so the derived id matches the posted notification. A
     * blank payload cancels the id for call 0 and conversation 0.
     */
    private void cancel(String payloadJson) {
        if (appContext == null) return;
        try {
            JSONObject root = payloadJson == null || payloadJson.trim().isEmpty() ? new JSONObject() : new JSONObject(payloadJson);
            int callId = root.optInt("call_id", root.optInt("voice_call_id", 0));
            int conversationId = root.optInt("conversation_id", root.optInt("conv_id", 0));
            int notificationId = callNotificationId(callId, conversationId);
            NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(notificationId);
        } catch (Exception ignored) {
        }
    }

    /**
     * Only a MainActivity can enter picture-in-picture; any other activity, a cleared reference or
     * an error gives false.
     */
    private boolean enterPipIfPossible() {
        try {
            Activity activity = activityRef.get();
            if (activity instanceof MainActivity) {
                return ((MainActivity) activity).enterCallPictureInPictureFromBridge();
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Picture-in-picture is tried first, and if it succeeds nothing else happens. Otherwise the
     * task is moved back; moveTaskToBack(true) works from any activity in the task, not only its
     * root.
     */
    private void moveBack() {
        try {
            Activity activity = activityRef.get();
            if (activity != null) {
                if (activity instanceof MainActivity && ((MainActivity) activity).enterCallPictureInPictureFromBridge()) return;
                activity.moveTaskToBack(true);
                return;
            }
        } catch (Exception ignored) {
        }
        // Reached only when no activity is held or moving the task threw. Starting the home screen
        // from an application context needs FLAG_ACTIVITY_NEW_TASK.
        try {
            if (appContext != null) {
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(home);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on every show. Creating an existing channel id again only updates its name and
     * description; Android keeps the other settings as first created, so changing them needs a new
     * CHANNEL_ID.
     */
    private void createChannel() {
        if (appContext == null) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "AdminChat folyamatban lévő hívás V2",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription("Folyamatban lévő AdminChat hívás visszahúzása az értesítő sávból");
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.enableLights(true);
        channel.setLightColor(0xFF00FF00);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.createNotificationChannel(channel);
    }

    static int callNotificationId(int callId, int conversationId) {
        return AdminChatFirebaseMessagingService.callNotificationId(callId, conversationId);
    }

    /**
     * Below API 33 there is no runtime permission to check, so only the app-wide switch decides.
     * If that lookup throws, posting is tried anyway.
     */
    private boolean notificationsAvailable() {
        if (appContext == null) return false;
        if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try {
            return NotificationManagerCompat.from(appContext).areNotificationsEnabled();
        } catch (Exception ignored) {
            return true;
        }
    }

    private static String trustedChatUrl(String value) {
        try {
            Uri uri = Uri.parse(value == null ? "" : value.trim());
            if ("https".equalsIgnoreCase(uri.getScheme())
                    && "chat.example".equalsIgnoreCase(uri.getHost())
                    && uri.getPath() != null
                    && uri.getPath().startsWith("/")) {
                return uri.toString();
            }
        } catch (Exception ignored) {
        }
        return "https://chat.example/?pwa=1&adminchat_app=1&open_adminchat=1";
    }

    /**
     * A missing, empty or whitespace-only value gives the fallback; any other value comes back
     * trimmed, so "  home " becomes "home".
     */
    private static String opt(JSONObject root, String key, String fallback) {
        String value = root == null ? "" : root.optString(key, "");
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }
}
