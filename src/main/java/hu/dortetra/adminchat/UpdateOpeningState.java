/*
 * Decides when the app counts as freshly opened, when an update check may run and when an update
 * prompt may be offered. resumed and paused track foreground time. beginCheck and completed
 * bracket one check at a time with 60-second spacing, and a system flow blocks checks and offers
 * and cancels the next opening event.
 */
package hu.dortetra.adminchat;

final class UpdateOpeningState {
    private static final long OPENING_MS = 60_000L;
    private static final long CHECK_MS = 60_000L;

    private boolean first = true;
    private boolean foreground;
    private boolean systemFlow;
    private boolean inFlight;
    private long backgroundAt = -1L;
    private long lastCheck = -1L;
    private long lastPromptedCode = -1L;

    boolean resumed(long nowMs) {
        foreground = true;
        // Example: paused at 10,000 and resumed at 75,000 gives 65,000 ms away, which counts as an
        // opening. The nowMs >= backgroundAt test means a clock that went backwards never counts.
        boolean openingEvent = first || (backgroundAt >= 0L
                && nowMs >= backgroundAt && nowMs - backgroundAt >= OPENING_MS);
        first = false;
        backgroundAt = -1L;
        // Returning from a system flow clears the flag and is not an opening, even after a long
        // absence.
        if (systemFlow) {
            systemFlow = false;
            return false;
        }
        return openingEvent;
    }

    void paused(long nowMs) {
        foreground = false;
        backgroundAt = nowMs;
    }

    boolean beginCheck(long nowMs) {
        if (!foreground || systemFlow || inFlight) return false;
        if (lastCheck >= 0L && nowMs >= lastCheck && nowMs - lastCheck < CHECK_MS) return false;
        inFlight = true;
        lastCheck = nowMs;
        return true;
    }

    void completed(boolean cacheUpdated) {
        inFlight = false;
        // A check that did not update the cache clears the spacing, so the next beginCheck may run
        // at once.
        if (!cacheUpdated) lastCheck = -1L;
    }

    void allowNextCheck() {
        lastCheck = -1L;
    }

    boolean canOffer(long code, boolean readyCacheExists) {
        return foreground && !systemFlow && readyCacheExists && code > 0L && code != lastPromptedCode;
    }

    void shown(long code) {
        lastPromptedCode = code;
    }

    void systemFlowStarted() {
        systemFlow = true;
    }

    void systemFlowEnded() {
        systemFlow = false;
    }

    static boolean hasUnacknowledgedRelease(
            long latestCode, long acknowledgedCode, boolean allowEmptyCacheRelease
    ) {
        // Example: latest 5 with acknowledged 3 counts; latest 5 with acknowledged 0 counts only
        // when allowEmptyCacheRelease is true.
        return latestCode > acknowledgedCode && (acknowledgedCode > 0L || allowEmptyCacheRelease);
    }
}
