/*
 * Quiets a ringing notification without removing it. Each active notification with the given id is
 * rebuilt from its own builder with only-alert-once set and the insistent flag cleared, then
 * re-posted under the same tag and id. Any failure is ignored.
 */
package hu.dortetra.adminchat;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

final class AdminChatCallUi {
    static void silence(Context context, int notificationId) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;
            for (StatusBarNotification active : manager.getActiveNotifications()) {
                if (active.getId() != notificationId) continue;
                Notification replacement = Notification.Builder.recoverBuilder(context, active.getNotification()).setOnlyAlertOnce(true).build();
                replacement.flags &= ~Notification.FLAG_INSISTENT;
                manager.notify(active.getTag(), notificationId, replacement);
            }
        } catch (Exception ignored) {}
    }
}
