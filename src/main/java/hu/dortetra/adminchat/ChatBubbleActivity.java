/*
 * Runs the main activity inside a bubble window. It records the most recently resumed instance so
 * that a conversation's bubble can be closed from elsewhere, and reports its visibility to the
 * chat heads. It finishes itself when bubbles are off, after ten idle minutes while stopped, or on
 * memory pressure while not in the foreground. Back collapses the task instead of closing it.
 */
package hu.dortetra.adminchat;

import android.content.ComponentCallbacks2;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.lang.ref.WeakReference;

public final class ChatBubbleActivity extends MainActivity {
    private static final long IDLE_TIMEOUT_MS = 10 * 60 * 1000;
    /**
     * Weak, so this static field does not keep a destroyed activity alive; it is set on each
     * resume.
     */
    private static WeakReference<ChatBubbleActivity> warm = new WeakReference<>(null);
    private final Handler retention = new Handler(Looper.getMainLooper());
    private final Runnable expire = () -> release("idle_timeout");
    private boolean resumed;
    private String releaseReason = "none";

    private void release(String reason) {
        releaseReason = reason;
        finish();
    }

    /**
     * Posted to the main thread; it closes the warm instance only when that instance's intent
     * names conversationId.
     */
    static void discard(int conversationId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ChatBubbleActivity activity = warm.get();
            if (activity != null && ChatBubbles.conversationFromIntent(activity.getIntent()) == conversationId) {
                activity.release("head_removed");
            }
        });
    }

    static void discardAll() {
        new Handler(Looper.getMainLooper()).post(() -> {
            ChatBubbleActivity activity = warm.get();
            if (activity != null) activity.release("disabled");
            warm.clear();
        });
    }

    void collapse() {
        View focused = getCurrentFocus();
        if (focused != null) {
            InputMethodManager imm = getSystemService(InputMethodManager.class);
            if (imm != null) imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            focused.clearFocus();
        }
        // If the task cannot be sent to the back, the activity finishes instead.
        if (!moveTaskToBack(true)) release("task_move_failed");
    }

    @Override
    protected void handleSystemBack() {
        collapse();
    }

    @Override
    protected boolean isChatBubbleWindow() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so disabling bubbles closes the window the next time it comes
        // up.
        if (!ChatBubbles.isEnabled(this) || isFinishing()) {
            release("unavailable");
            return;
        }
        resumed = true;
        // Coming back cancels any idle timeout left pending by onStop.
        retention.removeCallbacks(expire);
        warm = new WeakReference<>(this);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().setGravity(Gravity.CENTER);
        FloatingChatHeads.get(this).visibleConversation(ChatBubbles.conversationFromIntent(getIntent()), true);
    }

    @Override
    protected void onPause() {
        resumed = false;
        FloatingChatHeads.get(this).visibleConversation(ChatBubbles.conversationFromIntent(getIntent()), false);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        retention.removeCallbacks(expire);
        // Arms the ten-minute idle timeout only when the activity is not already finishing; the
        // removal just before keeps at most one timer pending.
        if (!isFinishing()) retention.postDelayed(expire, IDLE_TIMEOUT_MS);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Releases only while not resumed, at background level or above, or at the older
        // running-low levels that isLegacyMemoryPressure accepts.
        if (!resumed && (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND || isLegacyMemoryPressure(level))) {
            release("memory_" + level);
        }
    }

    static boolean isLegacyMemoryPressure(int level) {
        // The running-low and running-critical levels count only below API 34.
        return Build.VERSION.SDK_INT < 34
                && (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
                || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
    }

    @Override
    protected void onDestroy() {
        retention.removeCallbacksAndMessages(null);
        // Clears the static reference only if it still points here, so a newer instance stays
        // registered.
        if (warm.get() == this) warm.clear();
        super.onDestroy();
    }
}
