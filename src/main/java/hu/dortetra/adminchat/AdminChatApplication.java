package hu.dortetra.adminchat;

import android.app.Application;
import android.content.Context;
import android.os.UserManager;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Process-local Firebase gate.
 *
 * Firebase messaging is only initialized once UserManager.isUserUnlocked() is true.
 * The gate is checked on every call instead of being cached.
 */
public class AdminChatApplication extends Application {
    /**
     * The notification channel is ensured before the unlock check, so it exists even while the
     * user is still locked.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AdminChatFirebaseMessagingService.ensureMessageChannel(this);
        if (!isUserUnlocked(this)) {
            return;
        }
        initializeUnlockedFcm(this);
    }

    /**
     * A null context, a missing UserManager or any thrown error all count as unlocked; only a
     * positive locked report from the system returns false.
     */
    static boolean isUserUnlocked(Context context) {
        if (context == null) {
            return true;
        }
        try {
            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            return userManager == null || userManager.isUserUnlocked();
        } catch (Throwable ignored) {
            return true;
        }
    }

    static void initializeUnlockedFcm(Context context) {
        if (context == null || !isUserUnlocked(context)) {
            return;
        }
        Context appContext = context.getApplicationContext();
        try {
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        } catch (Throwable ignored) {
        }
        NativeFcmTokenRegistrar.initialize(appContext);
    }
}
