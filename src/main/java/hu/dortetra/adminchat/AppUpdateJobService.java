/*
 * Runs background update checks through JobScheduler. schedule keeps a six-hourly periodic job and
 * an optional job due after 15 seconds, both matching the current Wi-Fi-only setting, and cancels
 * both when automatic updates and notifications are off. Each job start creates a Run that a
 * single worker thread uses to look for an offer and, when automatic updates allow, to download
 * and stage the APK. finish then runs on the main thread: it posts notices, commits the staged
 * install only when no activity is visible and no call is in progress, and releases the stage and
 * the transfer.
 */
package hu.dortetra.adminchat;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Checks for app updates in the background and, when allowed, downloads and installs them. */
public final class AppUpdateJobService extends JobService {
    private static final int SOON = 12221;
    private static final int PERIODIC = 12222;
    private static final long SOON_MS = 15L * 1000L;
    /**
     * A single shared worker thread, so checks from both job ids run one at a time.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    /**
     * Set when a check or install had to wait for a visible activity; onChatHidden consumes it.
     */
    private static boolean checkWhenHidden;
    /**
     * Maps job parameters to their Run. finish compares the removed value with its own Run to tell
     * whether the job was stopped in the meantime.
     */
    private final Map<JobParameters, Run> runs = new HashMap<>();

    static void schedule(Context context, boolean checkSoon) {
        SharedPreferences preferences = AppUpdatePackage.preferences(context);
        boolean automatic = preferences.getBoolean("automatic_update_enabled", false);
        boolean notifications = preferences.getBoolean("update_available_notifications", false);
        // Turning a setting off cancels its matching AppUpdateResultReceiver state, even when no
        // scheduler is available.
        if (!notifications) AppUpdateResultReceiver.cancelNotification(context);
        if (!automatic) AppUpdateResultReceiver.cancel(context);
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return;
        if (!automatic && !notifications) {
            scheduler.cancel(SOON);
            scheduler.cancel(PERIODIC);
            checkWhenHidden = false;
            return;
        }
        // Wi-Fi is required only for automatic updates when mobile data is disallowed.
        // Notification-only checks may use any network.
        boolean wifiOnly = automatic && !AppUpdatePackage.mobileAllowed(context);
        JobInfo periodic = scheduler.getPendingJob(PERIODIC);
        // The periodic job is scheduled again only if it is missing or its network constraint
        // differs, so repeated calls do not restart its six-hour period with its one-hour flex.
        if (periodic == null || requiresWifi(periodic) != wifiOnly) {
            scheduler.schedule(job(context, PERIODIC, wifiOnly)
                .setPeriodic(TimeUnit.HOURS.toMillis(6L), TimeUnit.HOURS.toMillis(1L)).build());
        }
        JobInfo pending = scheduler.getPendingJob(SOON);
        // A pending soon job with the wrong network constraint is replaced and forced to be
        // rescheduled, so a settings change takes effect promptly.
        if (pending != null && requiresWifi(pending) != wifiOnly) {
            scheduler.cancel(SOON);
            pending = null;
            checkSoon = true;
        }
        if (checkSoon && pending == null) {
            scheduler.schedule(job(context, SOON, wifiOnly).setMinimumLatency(SOON_MS).build());
        }
    }

    private static boolean requiresWifi(JobInfo job) {
        NetworkRequest network = job.getRequiredNetwork();
        // A job built with NETWORK_TYPE_ANY carries no Wi-Fi transport, so it counts as false
        // here.
        return network != null && network.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    private static JobInfo.Builder job(Context context, int id, boolean wifiOnly) {
        JobInfo.Builder builder = new JobInfo.Builder(id, new ComponentName(context, AppUpdateJobService.class))
            .setPersisted(true)
            .setRequiresBatteryNotLow(true)
            .setRequiresStorageNotLow(true)
            .setBackoffCriteria(TimeUnit.MINUTES.toMillis(2L), JobInfo.BACKOFF_POLICY_EXPONENTIAL);
        return wifiOnly
            ? builder.setRequiredNetwork(new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build())
            : builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
    }

    /** Schedules a prompt check, deferred while a chat activity is visible. */
    static void checkAfterClosing(Context context) {
        if (AdminChatApplication.hasVisibleActivity()) {
            checkWhenHidden = true;
        } else {
            schedule(context, true);
        }
    }

    static void onChatHidden(Context context) {
        if (!checkWhenHidden) return;
        checkWhenHidden = false;
        schedule(context, true);
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        // Returning false ends the job at once without a retry when there is no network, the user
        // is not unlocked, or both features are off.
        if (parameters == null || parameters.getNetwork() == null
            || !AdminChatApplication.isUserUnlocked(this)) return false;
        SharedPreferences preferences = AppUpdatePackage.preferences(this);
        boolean automatic = AppUpdatePackage.automatic(this);
        if (!automatic && !preferences.getBoolean("update_available_notifications", false)) return false;
        // Automatic updates without notifications are only useful if the app may request installs.
        if (automatic && !preferences.getBoolean("update_available_notifications", false)
            && !getPackageManager().canRequestPackageInstalls()) return false;
        // Download and install are attempted only with install permission and no existing
        // installer session.
        boolean mayPrepareInstall = automatic && getPackageManager().canRequestPackageInstalls()
            && !AppUpdateResultReceiver.hasSession(this);
        Run run = new Run(parameters.getNetwork(), mayPrepareInstall);
        runs.put(parameters, run);
        WORKER.execute(() -> check(parameters, run));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        Run run = runs.remove(parameters);
        if (run != null) run.stopped = true;
        // Returning true asks the scheduler to reschedule. The worker sees stopped, and finish
        // then only releases what the run holds.
        return true;
    }

    private void check(JobParameters parameters, Run run) {
        try {
            if (run.stopped) return;
            run.offer = AppUpdatePackage.check(this, run.network).offer();
            if (run.offer != null && AppUpdatePackage.automatic(this)
                && AppUpdatePackage.preferences(this).getLong("declined_background_update", 0L) != run.offer.code) {
                run.deferred = true;
                if (run.installAllowed && continueTransfer(run)
                    && AppUpdatePackage.downloadNetwork(this, run.network) != null) {
                    // beginTransfer may refuse, so only a run that holds the transfer downloads,
                    // and that run must later call endTransfer.
                    run.transfer = AppUpdatePackage.beginTransfer();
                    if (run.transfer) {
                        File prepared = AppUpdatePackage.preparedApk(this, run.offer.code);
                        // An APK already prepared for this version code is reused. Otherwise it is
                        // downloaded, with continueTransfer as the check that stops early if the
                        // job is stopped or automatic updates are turned off.
                        if (prepared == null) {
                            run.downloading = true;
                            // The downloading notice is posted on the main thread and is skipped
                            // if the run stopped in the meantime.
                            getMainExecutor().execute(() -> {
                                if (!run.stopped && AppUpdatePackage.automatic(this))
                                    AppUpdateResultReceiver.notifyTransfer(this, run.offer, R.string.update_notice_downloading);
                            });
                            prepared = AppUpdatePackage.prepareDownload(this, run.network, run.offer,
                                () -> continueTransfer(run));
                        }
                        run.stage = AppUpdatePackage.stage(this, prepared, true, () -> continueTransfer(run));
                    }
                }
            }
        } catch (Exception ignored) {
            // Any failure asks the scheduler for a retry with backoff.
            run.retry = true;
        } finally {
            // finish runs on the main thread, which also owns runs, whether the check succeeded,
            // failed or was stopped.
            getMainExecutor().execute(() -> finish(parameters, run));
        }
    }

    private boolean continueTransfer(Run run) {
        return !run.stopped && AppUpdatePackage.automatic(this);
    }

    private boolean mayInstallNow() {
        return !AdminChatApplication.hasVisibleActivity()
            && !MainActivity.appUpdateCallInProgress();
    }

    private void finish(JobParameters parameters, Run run) {
        boolean current = runs.remove(parameters) == run;
        if (!current) {
            // The job was stopped meanwhile: only release what the run holds.
            if (run.stage != null) run.stage.close(false);
            if (run.transfer) AppUpdatePackage.endTransfer();
            return;
        }
        boolean stagedSessionStarted = false;
        try {
            // An offer that can no longer be offered ends the run without a retry or notices.
            if (run.offer != null && !AppUpdatePackage.canOffer(this, run.offer.code)) {
                run.retry = false;
                return;
            }
            AppUpdateResultReceiver.notifyAvailable(this, run.offer);
            if (run.deferred && AppUpdatePackage.automatic(this)
                && getPackageManager().canRequestPackageInstalls()
                && !AppUpdateResultReceiver.hasSession(this)) {
                if (run.stage != null) {
                    AppUpdateResultReceiver.notifyTransfer(this, run.offer, R.string.update_notice_ready);
                } else if (run.downloading) {
                    AppUpdateResultReceiver.notifyTransfer(this, run.offer, R.string.update_notice_retry);
                }
                // Commit happens only with a staged APK, no visible activity, no call in progress,
                // and a download network that is still usable.
                if (run.stage != null && mayInstallNow()
                    && AppUpdatePackage.downloadNetwork(this, run.network) != null) {
                    AppUpdateResultReceiver.commit(this, run.stage, run.offer);
                    stagedSessionStarted = true;
                } else if (run.stage != null && AdminChatApplication.hasVisibleActivity()) {
                    checkWhenHidden = true;
                    run.retry = false;
                } else {
                    // Otherwise the scheduler retries, for example after a failed download or
                    // while a call is in progress.
                    run.retry = true;
                }
            }
        } catch (Exception ignored) {
            run.retry = true;
        } finally {
            // The stage is closed on every path and is told whether commit started an installer
            // session from it.
            if (run.stage != null) run.stage.close(stagedSessionStarted);
            if (run.transfer) AppUpdatePackage.endTransfer();
            if (current) jobFinished(parameters, run.retry);
        }
    }

    /**
     * Holds the state of one job execution, written by the worker and read by finish on the main
     * thread. stopped is volatile because onStopJob sets it while the worker is polling it.
     */
    private static final class Run {
        final Network network;
        final boolean installAllowed;
        volatile boolean stopped;
        AppUpdatePackage.Offer offer;
        AppUpdatePackage.Staged stage;
        boolean deferred;
        boolean downloading;
        boolean transfer;
        boolean retry;

        Run(Network network, boolean installAllowed) {
            this.network = network;
            this.installAllowed = installAllowed;
        }
    }
}
