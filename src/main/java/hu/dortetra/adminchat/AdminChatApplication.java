/*
 * Counts started activities process-wide and turns on FCM only for an unlocked user. onCreate
 * registers the visibility callbacks and ensures the message channel before the unlock check, so
 * the channel exists even while the user is still locked. When FCM may start,
 * initializeUnlockedFcm enables Firebase auto-init and then hands the application context to
 * NativeFcmTokenRegistrar. When the last started activity stops, AppUpdateJobService is told the
 * chat is hidden.
 */
package hu.dortetra.adminchat;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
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
     * Static, and shared by all instances; it is read and written only through the static
     * synchronized methods, so the class lock guards it.
     */
    private static int visibleActivities;
    private FloatingChatHeads floatingChatHeads;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new Visibility());
        AdminChatFirebaseMessagingService.ensureMessageChannel(this);
        if (!isUserUnlocked(this)) {
            return;
        }
        initializeUnlockedFcm(this);
    }

    /**
     * A null context, a missing UserManager or any thrown error all count as unlocked, so callers
     * go ahead rather than wait.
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
            // An error here is swallowed so that token registration below still runs.
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        } catch (Throwable ignored) {
        }
        NativeFcmTokenRegistrar.initialize(appContext);
    }

    /**
     * Built lazily on the first call; the instance lock stops two concurrent callers from each
     * building one.
     */
    synchronized FloatingChatHeads floatingChatHeads() {
        if (floatingChatHeads == null) floatingChatHeads = new FloatingChatHeads(this);
        return floatingChatHeads;
    }

    /** True while any of the app's activities is started. */
    static synchronized boolean hasVisibleActivity() {
        return visibleActivities > 0;
    }

    /**
     * Adds or removes one but never goes below zero, and returns true only when the count lands on
     * zero. Example: starting A and B gives 2; stopping A gives 1 and false; stopping B gives 0
     * and true. A stop with no matching start also leaves 0 and returns true.
     */
    private static synchronized boolean activityVisible(boolean visible) {
        visibleActivities = Math.max(0, visibleActivities + (visible ? 1 : -1));
        return visibleActivities == 0;
    }

    private final class Visibility implements ActivityLifecycleCallbacks {
        @Override public void onActivityStarted(Activity activity) { activityVisible(true); }
        @Override public void onActivityStopped(Activity activity) {
            if (activityVisible(false)) AppUpdateJobService.onChatHidden(AdminChatApplication.this);
        }
        @Override public void onActivityCreated(Activity activity, Bundle state) {}
        @Override public void onActivityResumed(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        @Override public void onActivityDestroyed(Activity activity) {}
    }
}
