/*
 * On any broadcast it first makes sure the message channel exists. It then enables FCM only after
 * a normal unlock; a locked-boot broadcast, or a user who is still locked, stops after the channel
 * step.
 */
package hu.dortetra.adminchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Performs only FCM token maintenance on the broadcasts it receives.
 */
public class FcmResyncReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) return;
        Context appContext = context.getApplicationContext();
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        AdminChatFirebaseMessagingService.ensureMessageChannel(appContext);
        if (Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action) || !AdminChatApplication.isUserUnlocked(appContext)) {
            return;
        }
        AdminChatApplication.initializeUnlockedFcm(appContext);
    }
}
