/*
 * Runs the foreground service that shows the ongoing-call notification for whichever entry
 * AdminChatTelecom reports as foreground. Each start command rebuilds that notification on a
 * silent low-importance channel. It carries a content intent that opens the call and a hang-up
 * broadcast to AdminChatCallActionReceiver with the key, generation and private leg token. When no
 * entry is live, the service removes its notification and stops itself.
 */
package hu.dortetra.adminchat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

public final class AdminChatCallForegroundService extends Service {
    private static final String CHANNEL = "adminchat_ongoing_call_v2";
    /**
     * Id of the notification posted last, so that switching to another call's id cancels the old
     * notification. Zero means nothing has been posted yet.
     */
    private int lastNotificationId;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AdminChatTelecom.Entry live = AdminChatTelecom.foregroundEntry();
        // With no foreground call left, the notification is removed and the service stops instead
        // of keeping a stale ongoing-call notification.
        if (live == null) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); return START_NOT_STICKY; }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, "Chatelek hívás", NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
        }
        SystemCallState call = live.state;
        int notificationId = AdminChatTelecom.notificationId(live);
        if (manager != null && lastNotificationId != 0 && lastNotificationId != notificationId) manager.cancel(lastNotificationId);
        lastNotificationId = notificationId;
        PendingIntent open = PendingIntent.getActivity(this, notificationId, NativeCallActions.openIntent(this, live, "open"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent hangupIntent = new Intent(this, AdminChatCallActionReceiver.class);
        // The per-call data URI keeps PendingIntents for different key and generation pairs from
        // matching each other, because intent comparison ignores extras.
        hangupIntent.setData(android.net.Uri.parse("adminchat-call:" + live.key + ":" + live.generation));
        hangupIntent.putExtra(AdminChatTelecom.CALL_KEY, live.key);
        hangupIntent.putExtra(AdminChatTelecom.GENERATION, live.generation);
        NativeCallAuthority.bindPrivateIntent(hangupIntent, live.authorityLeg, "end");
        PendingIntent hangup = PendingIntent.getBroadcast(this, notificationId, hangupIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A result of zero or less hides both the timestamp and the chronometer.
        long when = call.notificationWhen(System.currentTimeMillis(), android.os.SystemClock.elapsedRealtime());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.sym_call_outgoing)
            .setContentTitle(call.peerName)
            .setContentText(call.active() ? "Hívás folyamatban" : "Kapcsolódás…")
            .setSubText(live.video ? getString(R.string.video_call) : null)
            .setStyle(NotificationCompat.CallStyle.forOngoingCall(new Person.Builder().setName(call.peerName).build(), hangup).setIsVideo(live.video))
            .setCategory(NotificationCompat.CATEGORY_CALL).setOngoing(true).setOnlyAlertOnce(true).setSilent(true).setContentIntent(open)
            .setShowWhen(when > 0L).setUsesChronometer(when > 0L).setWhen(when);
        startForeground(notificationId, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
        return START_NOT_STICKY;
    }
}
