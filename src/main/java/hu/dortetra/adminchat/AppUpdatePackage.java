/*
 * Fetches a JSON release feed, decides whether a newer release may be offered, downloads and
 * verifies that release's APK, and streams it into a PackageInstaller session for this app's own
 * package. The path runs from check, which builds an Offer, to prepareDownload, which uses
 * download and trustedApk to place a verified file at one fixed cache path. From there, stage
 * writes the file into a session returned as Staged, and installerConfirmation rebuilds the system
 * confirmation intent for that session. Shared state is the private preferences store, which holds
 * the update switches and the highest blocked release, plus a process-wide flag allowing one
 * transfer at a time.
 */
package hu.dortetra.adminchat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.BadParcelableException;
import android.os.Build;

import androidx.core.content.IntentCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppUpdatePackage {
    /**
     * Polled by check, and also the base URL that relative feed values resolve against in
     * trustedUrl.
     */
    private static final String FEED = "https://app.example/update.php";
    /**
     * Download source used whenever the feed's URL is empty, malformed or rejected by trustedUrl.
     */
    private static final String APK = "https://app.example/download_app.php?download=app-release.apk";
    /**
     * Action the nested status intent must carry before installerConfirmation rebuilds it.
     */
    private static final String CONFIRM_INSTALL = "android.content.pm.action.CONFIRM_INSTALL";
    /** Upper bound on the size of a downloaded APK. */
    private static final long MAX_APK_BYTES = 200L << 20;
    /**
     * Preference key for the highest release code whose install was blocked; releases at or below
     * it are not offered.
     */
    private static final String BLOCKED_THROUGH = "verification_blocked_through_release";
    /**
     * Process-wide; set by beginTransfer and cleared by endTransfer.
     */
    private static final AtomicBoolean TRANSFERRING = new AtomicBoolean();

    /**
     * Release advertised by the feed. In check, url has already passed trustedUrl, notes are
     * bounded by ReleaseNotes, and force mirrors the feed's flag.
     */
    static final class Offer {
        final long code;
        final String name;
        final String notes;
        final String url;
        final boolean force;

        Offer(long code, String name, String notes, String url, boolean force) {
            this.code = code;
            this.name = name;
            this.notes = notes;
            this.url = url;
            this.force = force;
        }
    }

    /**
     * Session produced by stage with the APK already written and synced; id is the session id the
     * confirmation intent must carry.
     */
    static final class Staged {
        final int id;
        final PackageInstaller.Session session;

        Staged(int id, PackageInstaller.Session session) {
            this.id = id;
            this.session = session;
        }

        /**
         * When ownsSession is false, the session is abandoned first so the installer discards the
         * staged APK. Closing always follows, and runtime failures from either call are swallowed
         * so cleanup never throws.
         */
        void close(boolean ownsSession) {
            if (!ownsSession) {
                try {
                    session.abandon();
                } catch (RuntimeException ignored) {
                }
            }
            try {
                session.close();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private AppUpdatePackage() {
    }

    /**
     * Private store shared by the automatic-update switches and the blocked-release ceiling.
     */
    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("adminchat_update", Context.MODE_PRIVATE);
    }

    /**
     * Rebuilds the installer's confirmation intent for the expected session, bound to the exported
     * system activity that resolves it, or returns null if anything does not match.
     */
    static Intent installerConfirmation(Context context, Intent statusIntent, int expectedSession) {
        // A negative id means no session is expected. The status intent must name exactly this
        // session; a missing extra reads as -1 and fails the match.
        if (expectedSession < 0 || statusIntent.getIntExtra(
                PackageInstaller.EXTRA_SESSION_ID, -1) != expectedSession) {
            return null;
        }
        PackageManager packages = context.getPackageManager();
        // The session must still exist and must have been created by this app for this app's own
        // package.
        PackageInstaller.SessionInfo session = packages.getPackageInstaller()
                .getSessionInfo(expectedSession);
        if (session == null
                || !context.getPackageName().equals(session.getInstallerPackageName())
                || !context.getPackageName().equals(session.getAppPackageName())) {
            return null;
        }
        try {
            Intent declared = IntentCompat.getParcelableExtra(
                    statusIntent, Intent.EXTRA_INTENT, Intent.class);
            // The nested intent must be the confirm-install action for the same session id.
            if (declared == null || !CONFIRM_INSTALL.equals(declared.getAction())
                    || declared.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
                    != expectedSession) {
                return null;
            }
            ComponentName componentName = declared.getComponent();
            // An explicit component supplies the confirmer's package; otherwise the package set on
            // the intent is used.
            String confirmerPackage = componentName != null ? componentName.getPackageName()
                    : declared.getPackage();
            if (confirmerPackage == null || confirmerPackage.isEmpty()) {
                return null;
            }
            // A fresh intent is resolved rather than launching the supplied one, so only the
            // action, the confirmer package and the session id carry over.
            Intent resolved = new Intent(CONFIRM_INSTALL).setPackage(confirmerPackage);
            ResolveInfo resolvedInfo = packages.resolveActivity(resolved,
                    PackageManager.MATCH_DEFAULT_ONLY | PackageManager.MATCH_SYSTEM_ONLY);
            ActivityInfo activity = resolvedInfo == null ? null : resolvedInfo.activityInfo;
            if (activity == null || !activity.exported) {
                return null;
            }
            ComponentName immutableComponent = new ComponentName(activity.packageName, activity.name);
            // If the supplied intent named a component, it must be the same activity that
            // resolution found.
            if (componentName != null && !componentName.equals(immutableComponent)) {
                return null;
            }
            return resolved.setComponent(immutableComponent)
                    .putExtra(PackageInstaller.EXTRA_SESSION_ID, expectedSession);
        } catch (BadParcelableException ignored) {
            // Malformed extras cannot be inspected.
            return null;
        }
    }

    static boolean automatic(Context context) {
        // Automatic updates are off unless the user switched them on.
        return preferences(context).getBoolean("automatic_update_enabled", false);
    }

    /** Releases at or below the remembered install block are not offered. */
    static boolean canOffer(Context context, long releaseCode) {
        return AppUpdateRejection.canOffer(releaseCode,
                preferences(context).getLong(BLOCKED_THROUGH, 0L));
    }

    /** Only blocked installs and verification failures keep a release from being offered again. */
    static boolean rememberInstallBlock(
            Context context, long release, int status, String message) {
        // Status and message are reduced to a yes or no by AppUpdateRejection; any other failure
        // records nothing and returns false.
        if (!AppUpdateRejection.blocksRetry(
                status == PackageInstaller.STATUS_FAILURE_BLOCKED, message)) {
            return false;
        }
        // The ceiling only grows: with 12 stored, release 10 keeps 12 and release 15 stores 15. A
        // non-positive release still returns true but records nothing.
        if (release > 0) {
            SharedPreferences preferences = preferences(context);
            long blockedThrough = Math.max(release,
                    preferences.getLong(BLOCKED_THROUGH, 0L));
            preferences.edit().putLong(BLOCKED_THROUGH, blockedThrough).apply();
        }
        return true;
    }

    /** Only one transfer may run at a time. */
    static boolean beginTransfer() {
        // Only the caller that flips the flag from false gets true. That caller must later call
        // endTransfer, or every later attempt returns false for the life of the process.
        return TRANSFERRING.compareAndSet(false, true);
    }

    static void endTransfer() {
        TRANSFERRING.set(false);
    }

    /**
     * Zero when the lookup fails, so any positive release then counts as newer.
     */
    static long installedCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                    .getLongVersionCode();
        } catch (PackageManager.NameNotFoundException ignored) {
            return 0;
        }
    }

    /**
     * Either an Offer with an empty message, or no offer and a user-facing reason.
     */
    record Check(Offer offer, String message) {}

    static Check check(Context context, Network transport) throws Exception {
        // The timestamp query makes each request URL distinct so a cached feed body is not reused;
        // the read timeout is 7 seconds.
        HttpURLConnection connection = connect(
                transport, FEED + "?t=" + System.currentTimeMillis(), "application/json", 7000);
        JSONObject root;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                connection.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder body = new StringBuilder();
            char[] buffer = new char[4096];
            for (int read; (read = reader.read(buffer)) != -1; ) {
                body.append(buffer, 0, read);
                // Reading fails once more than 262,144 characters (256 KiB) have arrived.
                if (body.length() > 256 * 1024) {
                    throw new IOException("update_json_too_large");
                }
            }
            root = new JSONObject(body.toString());
        } finally {
            connection.disconnect();
        }
        // A paused feed yields no offer and skips every version check.
        if (root.optBoolean("updatesPaused", false)) {
            return new Check(null, context.getString(R.string.update_paused));
        }
        JSONArray elements = root.optJSONArray("elements");
        // Fields missing at the top level fall back to the first object in elements.
        JSONObject firstElement = elements == null ? null : elements.optJSONObject(0);
        long release = root.optLong("versionCode", 0);
        if (release <= 0 && firstElement != null) {
            release = firstElement.optLong("versionCode", 0);
        }
        // A feed with no positive version code is an error, not a "no update" result.
        if (release <= 0) {
            throw new IOException("invalid_release_code");
        }
        String label = root.optString("versionName", "").trim();
        if (label.isEmpty() && firstElement != null) {
            label = firstElement.optString("versionName", "").trim();
        }
        // Example: with no versionName anywhere and code 42, the label becomes "42".
        if (label.isEmpty()) {
            label = String.valueOf(release);
        }
        long installed = installedCode(context);
        // Equal codes report the current version; a lower server code reports the server as older.
        if (release <= installed) {
            int message = release == installed
                    ? R.string.update_current_version : R.string.update_server_older;
            return new Check(null, context.getString(message, label));
        }
        if (!canOffer(context, release)) {
            // The release is at or below a remembered install block.
            return new Check(null, context.getString(R.string.update_no_installable_release));
        }
        // URL priority is apkUrl, then url, then elements[0].outputFile; an empty result becomes
        // the default APK in trustedUrl.
        String apkUrl = root.optString("apkUrl", "").trim();
        if (apkUrl.isEmpty()) {
            apkUrl = root.optString("url", "").trim();
        }
        if (apkUrl.isEmpty() && firstElement != null) {
            apkUrl = firstElement.optString("outputFile", "").trim();
        }
        Object changelog = root.opt("changelog");
        // A changelog that is an object, array or number yields empty notes.
        String notes = changelog instanceof String ? root.optString("changelog") : "";
        return new Check(new Offer(release, label, ReleaseNotes.bounded(notes), trustedUrl(apkUrl),
                root.optBoolean("force")), "");
    }

    /** Whether updates may be downloaded over networks other than Wi-Fi. */
    static boolean mobileAllowed(Context context) {
        // Off by default, so downloadNetwork then accepts only Wi-Fi.
        return preferences(context).getBoolean("automatic_update_metered", false);
    }

    /** Returns the network to download over, or null if none is usable. */
    static Network downloadNetwork(Context context, Network requested) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        if (connectivity == null) {
            return null;
        }
        // Without an explicit network, the active default network is checked.
        Network candidate = requested == null ? connectivity.getActiveNetwork() : requested;
        NetworkCapabilities capabilities = candidate == null
                ? null : connectivity.getNetworkCapabilities(candidate);
        // The network must reach the internet and, unless metered downloads are allowed, must be
        // Wi-Fi.
        if (capabilities == null
                || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                || (!mobileAllowed(context)
                && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))) {
            return null;
        }
        return candidate;
    }

    /** Fixed location of the verified APK awaiting installation. */
    private static File preparedFile(Context context) {
        // Lies in the same directory as download's temp files, so the move in prepareDownload
        // stays within one directory.
        return new File(context.getCacheDir(), "updates/prepared-update.apk");
    }

    /** Returns the prepared APK if it is still a trusted package of the given release. */
    static File preparedApk(Context context, long code) {
        // Rechecked on each call, so a leftover file from another release, or one no newer than
        // the installed app, returns null.
        File candidate = preparedFile(context);
        return trustedApk(context, candidate, code) ? candidate : null;
    }

    /** Downloads and verifies the release, then moves it atomically to the prepared location. */
    static File prepareDownload(Context context, Network network, Offer offer, BooleanSupplier running)
            throws IOException {
        File candidate = download(context, network, offer, running);
        try {
            // Stopping after verification still discards the downloaded file.
            requireRunning(running);
            File current = preparedFile(context);
            // REPLACE_EXISTING overwrites any earlier prepared APK in a single step.
            Files.move(candidate.toPath(), current.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            return current;
        } finally {
            // After a successful move the temp path no longer exists, so this delete matters only
            // when the check or the move failed.
            candidate.delete();
        }
    }

    static void clearPreparedApk(Context context) {
        // Removes the prepared APK so that preparedApk returns null until the next
        // prepareDownload.
        preparedFile(context).delete();
    }

    /** Permit only HTTPS URLs on the update host; anything else falls back to the default APK. */
    static String trustedUrl(String requested) {
        if (requested != null && !requested.isEmpty()) {
            try {
                // A path-only value resolves onto the feed host; an absolute value replaces it
                // entirely.
                URL url = new URL(new URL(FEED), requested);
                // Scheme, host, port (default or 443) and absence of user info must all match; for
                // example, a plain http URL or port 8443 falls back to the default.
                if ("https".equalsIgnoreCase(url.getProtocol())
                        && "app.example".equalsIgnoreCase(url.getHost())
                        && (url.getPort() == -1 || url.getPort() == 443)
                        && url.getUserInfo() == null) {
                    return url.toString();
                }
            } catch (IOException ignored) {
                // A malformed absolute or relative endpoint must not become the install source.
            }
        }
        return APK;
    }

    static File download(Context context, Network network, Offer offer, BooleanSupplier running)
            throws IOException {
        File directory = new File(context.getCacheDir(), "updates");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("update_cache_unavailable");
        }
        // createTempFile gives a unique name, so a download never writes over the prepared APK
        // directly.
        File candidate = File.createTempFile("chatelek-update-", ".apk", directory);
        boolean complete = false;
        HttpURLConnection connection = null;
        try {
            requireRunning(running);
            connection = connect(network, offer.url,
                    "application/vnd.android.package-archive,*/*", 45000);
            // Returns -1 when the server sends no length; size is then limited only by copy's
            // running cap.
            long expectedLength = connection.getContentLengthLong();
            if (expectedLength > MAX_APK_BYTES) {
                throw new IOException("apk_too_large");
            }
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(candidate)) {
                copy(input, output, running);
            }
            // A declared length must match exactly, which catches truncated bodies.
            if (expectedLength >= 0 && candidate.length() != expectedLength) {
                throw new IOException("incomplete_apk");
            }
            requireRunning(running);
            // Signature and version checks run on the complete file before it is accepted.
            if (!trustedApk(context, candidate, offer.code)) {
                throw new IOException("untrusted_apk");
            }
            // Only a verified file survives the finally block; every earlier exit deletes it.
            complete = true;
            return candidate;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (!complete) {
                candidate.delete();
            }
        }
    }

    /** User confirmation is required unless installing silently, and always on Xiaomi devices. */
    static boolean requiresInstallConfirmation(boolean silent, String manufacturer) {
        // Silent installs still need confirmation when the manufacturer string matches the listed
        // name, ignoring case.
        return !silent || "Xiaomi".equalsIgnoreCase(manufacturer);
    }

    /**
     * Streams the complete APK into a new PackageInstaller session; the session is abandoned if
     * staging fails.
     */
    static Staged stage(Context context, File apk, boolean silent, BooleanSupplier running)
            throws IOException {
        requireRunning(running);
        var packageInstaller = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams parameters = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Restricts the session to this app's package.
        parameters.setAppPackageName(context.getPackageName());
        // The declared size lets the installer reserve space for the whole APK.
        parameters.setSize(apk.length());
        // setRequireUserAction exists only from API 31; older versions keep the platform default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            parameters.setRequireUserAction(requiresInstallConfirmation(silent, Build.MANUFACTURER)
                    ? PackageInstaller.SessionParams.USER_ACTION_REQUIRED
                    : PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        // From here on the session id exists and must be abandoned if anything fails.
        int sessionId = packageInstaller.createSession(parameters);
        PackageInstaller.Session session = null;
        try {
            session = packageInstaller.openSession(sessionId);
            try (InputStream input = new FileInputStream(apk);
                 OutputStream output = session.openWrite("adminchat_update.apk", 0, apk.length())) {
                copy(input, output, running);
                session.fsync(output);
            }
            // On success the open session passes to the caller, who must close or abandon it
            // through Staged.
            return new Staged(sessionId, session);
        } catch (IOException | RuntimeException exception) {
            // Failure closes the handle and abandons the id so no half-written session lingers,
            // then rethrows the original error.
            if (session != null) {
                try {
                    session.close();
                } catch (RuntimeException ignored) {
                }
            }
            try {
                packageInstaller.abandonSession(sessionId);
            } catch (RuntimeException ignored) {
            }
            throw exception;
        }
    }

    /**
     * Whether the file is an APK of this app with the expected version code, newer than the
     * installed one and signed compatibly with it.
     */
    static boolean trustedApk(Context context, File apk, long expectedCode) {
        // Rejects missing files, empty files and files above the size cap before any parsing.
        if (!apk.isFile() || apk.length() <= 0 || apk.length() > MAX_APK_BYTES) {
            return false;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo candidate = packageManager.getPackageArchiveInfo(
                    apk.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
            PackageInfo installed = packageManager.getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            // The version must equal the offered code exactly and still be above the installed
            // version.
            if (candidate == null || !context.getPackageName().equals(candidate.packageName)
                    || candidate.getLongVersionCode() != expectedCode
                    || expectedCode <= installed.getLongVersionCode()
                    || candidate.signingInfo == null || installed.signingInfo == null) {
                return false;
            }
            // With multiple signers the signer sets must match; otherwise the installed signer
            // must appear in the candidate's signing certificate history.
            if (candidate.signingInfo.hasMultipleSigners()
                    || installed.signingInfo.hasMultipleSigners()) {
                // Example: installed {A,B} and candidate {B,A} pass; candidate {A} or {A,B,C}
                // fails.
                var installedSigners = installed.signingInfo.getApkContentsSigners();
                var candidateSigners = candidate.signingInfo.getApkContentsSigners();
                return installedSigners != null && candidateSigners != null
                        && installedSigners.length == candidateSigners.length
                        && new HashSet<>(Arrays.asList(installedSigners))
                        .equals(new HashSet<>(Arrays.asList(candidateSigners)));
            }
            // Single-signer case: a candidate whose history is [old, new] passes when the
            // installed signer is old, so rotated keys are accepted.
            var installedSigners = installed.signingInfo.getApkContentsSigners();
            var candidateHistory = candidate.signingInfo.getSigningCertificateHistory();
            return installedSigners != null && installedSigners.length == 1
                    && candidateHistory != null
                    && Arrays.asList(candidateHistory).contains(installedSigners[0]);
        } catch (Exception ignored) {
            // Any parsing or lookup failure means the APK is not trusted.
            return false;
        }
    }

    private static HttpURLConnection connect(
            Network network, String address, String accept, int readTimeout)
            throws IOException {
        URL url = new URL(address);
        HttpURLConnection connection = (HttpURLConnection)
                (network == null ? url.openConnection() : network.openConnection(url));
        // Redirects are not followed, so a 3xx answer fails below as a non-200 status instead of
        // leaving the update host.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(readTimeout);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", accept);
        connection.setRequestProperty("Cache-Control", "no-cache");
        try {
            int status = connection.getResponseCode();
            // Any status other than 200 throws, for example "HTTP 404", and the connection is
            // disconnected before rethrowing.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            return connection;
        } catch (IOException | RuntimeException exception) {
            connection.disconnect();
            throw exception;
        }
    }

    private static void copy(InputStream input, OutputStream output, BooleanSupplier running)
            throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        for (int count; (count = input.read(buffer)) != -1; ) {
            // The running check is made per chunk, so cancellation takes effect within one 64 KiB
            // read.
            requireRunning(running);
            total += count;
            // The cap is 209,715,200 bytes (200 MiB), counted from bytes actually read, whatever
            // length was declared.
            if (total > MAX_APK_BYTES) {
                throw new IOException("apk_too_large");
            }
            output.write(buffer, 0, count);
        }
    }

    private static void requireRunning(BooleanSupplier running) throws InterruptedIOException {
        // InterruptedIOException lets callers tell cancellation apart from network or file errors.
        if (!running.getAsBoolean()) {
            throw new InterruptedIOException("update_interrupted");
        }
    }

}
