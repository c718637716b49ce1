/*
 * Runs FCM token sync as JobScheduler jobs: a one-shot job that retries with backoff and a
 * periodic job every six hours, both persisted across reboots and both needing a network.
 * onStartJob hands the work to a shared single-thread executor and returns at once. The worker
 * then reports with jobFinished, unless onStopJob has already claimed the job through the STOPPED
 * map. A failed sync asks for a reschedule.
 */
package hu.dortetra.adminchat;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Immediate and periodic retrying FCM token synchronizer.
 */
public class FcmTokenSyncJobService extends JobService {
    private static final int JOB_IMMEDIATE = 12101;
    private static final int JOB_PERIODIC = 12102;
    /**
     * Six hours with a one-hour flex, so each run falls in the last hour of its period.
     */
    private static final long PERIOD_MS = 6L * 60L * 60L * 1000L;
    private static final long FLEX_MS = 60L * 60L * 1000L;
    /**
     * One static thread serves every job, so an immediate sync and a periodic sync never run at
     * once; the second waits in the queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "AdminChatFcmDurableJob");
        thread.setDaemon(false);
        return thread;
    });
    /**
     * Whichever of onStopJob or the worker removes an entry first decides whether jobFinished is
     * sent.
     */
    private static final ConcurrentHashMap<JobParameters, AtomicBoolean> STOPPED = new ConcurrentHashMap<>();

    static void scheduleImmediate(Context context, long minimumLatencyMs) {
        if (context == null) return;
        try {
            Context appContext = context.getApplicationContext();
            JobScheduler scheduler = (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler == null) return;
            // Scheduling the same JOB_IMMEDIATE id replaces any pending job, so repeated calls
            // leave only one. Backoff starts at 30 seconds and doubles with each failure: 30 s, 60
            // s, 120 s.
            JobInfo.Builder builder = new JobInfo.Builder(
                    JOB_IMMEDIATE, new ComponentName(appContext, FcmTokenSyncJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
            // Zero or negative sets no delay, so the job runs once the network constraint is met.
            if (minimumLatencyMs > 0L) builder.setMinimumLatency(minimumLatencyMs);
            scheduler.schedule(builder.build());
        } catch (Throwable ignored) {
        }
    }

    static void schedulePeriodic(Context context) {
        if (context == null) return;
        try {
            Context appContext = context.getApplicationContext();
            JobScheduler scheduler = (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Skips scheduling while the periodic job is pending, because scheduling the same id
            // again would replace it and restart its period.
            if (scheduler == null || hasPendingJob(scheduler, JOB_PERIODIC)) return;
            JobInfo.Builder builder = new JobInfo.Builder(
                    JOB_PERIODIC, new ComponentName(appContext, FcmTokenSyncJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true);
            builder.setPeriodic(PERIOD_MS, FLEX_MS);
            scheduler.schedule(builder.build());
        } catch (Throwable ignored) {
        }
    }

    private static boolean hasPendingJob(JobScheduler scheduler, int jobId) {
        try {
            List<JobInfo> jobs = scheduler.getAllPendingJobs();
            if (jobs == null) return false;
            for (JobInfo job : jobs) {
                if (job != null && job.getId() == jobId) return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    static void scheduleAll(Context context) {
        schedulePeriodic(context);
        scheduleImmediate(context, 0L);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        if (params == null) return false;
        AtomicBoolean stopped = new AtomicBoolean(false);
        STOPPED.put(params, stopped);
        EXECUTOR.execute(() -> {
            boolean success = false;
            try {
                success = NativeFcmTokenRegistrar.performDurableSync(getApplicationContext());
            } finally {
                AtomicBoolean current = STOPPED.remove(params);
                if (current != null && !current.get()) {
                    try {
                        // Never drop a failed registration: ask Android to retry.
                        jobFinished(params, !success);
                    } catch (Throwable ignored) {
                    }
                }
            }
        });
        // True tells the system the work goes on in the executor and will end with jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        AtomicBoolean stopped = STOPPED.remove(params);
        if (stopped != null) stopped.set(true);
        // True asks the system to reschedule the stopped job.
        return true;
    }
}
