/*
 * Owns the app update notification and the one PackageInstaller session that AppUpdateJobService
 * commits. The installer's result comes back here: a pending user action opens the system
 * confirmation for that same session, success clears the notice, and a failure is recorded by
 * AppUpdateInstallFailure and, where it blocks the release, by AppUpdatePackage.
 */
package hu.dortetra.adminchat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

import androidx.core.app.NotificationCompat;

public final class AppUpdateResultReceiver extends BroadcastReceiver {
    private static final String CHANNEL = "adminchat_app_update";
    private static final int NOTIFICATION_ID = 7_190_142;
    private static final String SESSION = "installer_session_id";
    private static final String SESSION_RELEASE = "installer_session_release";
    private static final String EXTRA_RELEASE = "adminchat_update_release";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        SharedPreferences preferences = AppUpdatePackage.preferences(context);
        int session = preferences.getInt(SESSION, -1);
        long release = intent.getLongExtra(EXTRA_RELEASE, 0L);
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = AppUpdatePackage.installerConfirmation(context, intent, session);
            if (confirm != null) {
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
            status = PackageInstaller.STATUS_FAILURE;
        }
        // Only the result for the remembered session ends it.
        if (intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) == session) {
            preferences.edit().remove(SESSION).remove(SESSION_RELEASE).apply();
        }
        AppUpdateInstallFailure.record(preferences, release, status, intent, true);
        if (status == PackageInstaller.STATUS_SUCCESS) {
            cancelNotification(context);
            return;
        }
        AppUpdatePackage.rememberInstallBlock(context, release, status,
                intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
    }

    static void cancelNotification(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.cancel(NOTIFICATION_ID);
    }

    /** Abandons the remembered installer session, if any. */
    static void cancel(Context context) {
        SharedPreferences preferences = AppUpdatePackage.preferences(context);
        int session = preferences.getInt(SESSION, -1);
        preferences.edit().remove(SESSION).remove(SESSION_RELEASE).apply();
        if (session < 0) return;
        try {
            context.getPackageManager().getPackageInstaller().abandonSession(session);
        } catch (RuntimeException ignored) {
        }
    }

    /** True while the committed session still exists. */
    static boolean hasSession(Context context) {
        int session = AppUpdatePackage.preferences(context).getInt(SESSION, -1);
        return session >= 0
                && context.getPackageManager().getPackageInstaller().getSessionInfo(session) != null;
    }

    static void notifyTransfer(Context context, AppUpdatePackage.Offer offer, int message) {
        notify(context, context.getString(message, offer.name), offer.notes);
    }

    static void notifyAvailable(Context context, AppUpdatePackage.Offer offer) {
        if (offer == null) return;
        notify(context, offer.name, offer.notes);
    }

    /** Commits the staged session; its result is delivered to this receiver. */
    static void commit(Context context, AppUpdatePackage.Staged staged, AppUpdatePackage.Offer offer) {
        AppUpdatePackage.preferences(context).edit()
                .putInt(SESSION, staged.id).putLong(SESSION_RELEASE, offer.code).apply();
        Intent result = new Intent(context, AppUpdateResultReceiver.class)
                .putExtra(EXTRA_RELEASE, offer.code);
        PendingIntent sender = PendingIntent.getBroadcast(context, staged.id, result,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        staged.session.commit(sender.getIntentSender());
    }

    private static void notify(Context context, String title, String text) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent open = PendingIntent.getActivity(context, NOTIFICATION_ID,
                new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }
}
