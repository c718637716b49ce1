/*
 * Turns package-installer results into a Hungarian failure report kept in shared preferences,
 * tagged with the release it concerns and with a flag to show it when the user returns. record
 * writes or clears the report. latest reads it unless that release is not newer than this build.
 * takeNotice returns it once by consuming the flag.
 */
package hu.dortetra.adminchat;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

/** Stores only the last local package-installer explanation. */
final class AppUpdateInstallFailure {
    static final String REPORT = "last_install_failure_report";
    private static final String RELEASE = "last_install_failure_release";
    private static final String SHOW_ON_RETURN = "show_install_failure_on_return";

    private AppUpdateInstallFailure() {}

    static void record(SharedPreferences preferences, long release, int status, Intent result, boolean mayReturn) {
        // Pending user action is an intermediate step rather than an outcome, so nothing is
        // stored.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) return;
        long knownRelease = preferences.getLong(RELEASE, 0L);
        // A result for an older release never overwrites the report of a newer one. Release 0
        // means unknown and always passes this check.
        if (release > 0L && release < knownRelease) return;
        if (status == PackageInstaller.STATUS_SUCCESS) {
            // Success clears the report only for the stored release or a newer one. With release 0
            // it clears only when no positive release is stored.
            if (release >= knownRelease) preferences.edit().remove(REPORT).remove(RELEASE).remove(SHOW_ON_RETURN).apply();
            return;
        }
        // A failure for a release not newer than this build is no longer relevant.
        if (release > 0L && release <= 191L) return;
        String message = result.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        if (message == null) message = "";
        // The report holds the explanation, then the raw message if it is not blank, then the
        // status code, and then the legacy code, release and conflicting package where present.
        StringBuilder report = new StringBuilder(explanation(status, message));
        if (!message.trim().isEmpty()) report.append("\n\n").append(message);
        report.append("\n\nAndroid-állapotkód ").append(status);
        if (result.hasExtra(PackageInstaller.EXTRA_LEGACY_STATUS)) {
            report.append("\nCsomagkezelő hibakódja ").append(result.getIntExtra(PackageInstaller.EXTRA_LEGACY_STATUS, 0));
        }
        if (release > 0L) report.append("\nFrissítés verziókódja ").append(release);
        String otherPackage = result.getStringExtra(PackageInstaller.EXTRA_OTHER_PACKAGE_NAME);
        if (otherPackage != null && !otherPackage.isEmpty()) report.append("\nÉrintett csomag ").append(otherPackage);
        preferences.edit()
            .putString(REPORT, report.toString())
            .putLong(RELEASE, release)
            .putBoolean(SHOW_ON_RETURN, mayReturn)
            .apply();
    }

    static String latest(SharedPreferences preferences) {
        long knownRelease = preferences.getLong(RELEASE, 0L);
        // Mirrors the check in record: a report stored for release 1 to 191 is hidden, since this
        // build already has that version code.
        if (knownRelease > 0L && knownRelease <= 191L) return null;
        return preferences.getString(REPORT, null);
    }

    static String takeNotice(SharedPreferences preferences) {
        if (!preferences.getBoolean(SHOW_ON_RETURN, false)) return null;
        // The flag is cleared before reading, so the notice is offered at most once, even if
        // latest then returns null.
        preferences.edit().remove(SHOW_ON_RETURN).apply();
        return latest(preferences);
    }

    private static String explanation(int status, String message) {
        // Known installer error strings in the message take precedence over the status code.
        // Otherwise the status picks the text, and unknown statuses get a generic line.
        if (message.contains("INSTALL_FAILED_VERIFICATION_FAILURE")) {
            return "Az Android biztonsági ellenőrzése elutasította a frissítést.";
        }
        if (message.contains("INSTALL_FAILED_VERIFICATION_TIMEOUT")) {
            return "Az Android biztonsági ellenőrzése túllépte az időkorlátot.";
        }
        if (message.contains("INSTALL_FAILED_VERSION_DOWNGRADE")) {
            return "Az APK verziókódja alacsonyabb a telepített változaténál.";
        }
        if (message.contains("Permission denied")) {
            return "A rendszer megtagadta a telepítés engedélyét.";
        }
        switch (status) {
            case PackageInstaller.STATUS_FAILURE_ABORTED: return "A telepítés megszakadt.";
            case PackageInstaller.STATUS_FAILURE_BLOCKED: return "Az Android letiltotta a telepítést.";
            case PackageInstaller.STATUS_FAILURE_CONFLICT: return "Az APK ütközik egy telepített csomaggal.";
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE: return "Az APK nem kompatibilis ezzel a készülékkel.";
            case PackageInstaller.STATUS_FAILURE_INVALID: return "Az Android érvénytelennek találta az APK-t.";
            case PackageInstaller.STATUS_FAILURE_STORAGE: return "A telepítéshez szükséges tárhely nem érhető el.";
            case PackageInstaller.STATUS_FAILURE_TIMEOUT: return "A telepítés túllépte az időkorlátot.";
            default: return "Az Android telepítője hibát jelzett.";
        }
    }
}
