/*
 * Holds the two rules that decide whether an install failure suppresses a release and whether a
 * release clears the ceiling.
 */
package hu.dortetra.adminchat;

final class AppUpdateRejection {
    private AppUpdateRejection() {
    }

    /** Blocked installs and verification failures or timeouts are not retried. */
    static boolean blocksRetry(boolean invalidStatus, String message) {
        return invalidStatus || message != null && (
                message.contains("INSTALL_FAILED_VERIFICATION_FAILURE")
                        || message.contains("INSTALL_FAILED_VERIFICATION_TIMEOUT"));
    }

    /** An absent or older ceiling means exactly that a newer release remains offerable. */
    static boolean canOffer(long release, long blockedThrough) {
        // Negative ceilings count as 0, so ceiling 15 rejects 15 and offers 16.
        return release > Math.max(0, blockedThrough);
    }
}
