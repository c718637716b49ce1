/*
 * Runs the native inbox watch as JobScheduler jobs, in the same way as the token sync service: a
 * one-shot job with exponential backoff and a periodic job, both persisted and both needing a
 * network. Runs happen one at a time on a shared executor. A false result or a thrown error from
 * performInboxWatch leads to jobFinished with a reschedule. A job the system stops skips
 * jobFinished and asks for a retry from onStopJob.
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

public class NativeInboxWatchJobService extends JobService {
    /**
     * Kept apart from FcmTokenSyncJobService's 12101 and 12102, because JobScheduler keys an app's
     * jobs by id and a clash would replace the other service's job.
     */
    private static final int JOB_IMMEDIATE = 12211;
    private static final int JOB_PERIODIC = 12212;
    /**
     * Fifteen minutes is the shortest period JobScheduler allows; the five-minute flex puts each
     * run in the last five minutes of its window.
     */
    private static final long PERIOD_MS = 15L * 60L * 1000L;
    private static final long FLEX_MS = 5L * 60L * 1000L;
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "AdminChatInboxWatch");
        thread.setDaemon(false);
        return thread;
    });
    private static final ConcurrentHashMap<JobParameters, AtomicBoolean> STOPPED = new ConcurrentHashMap<>();

    static void scheduleImmediate(Context context, long minimumLatencyMs) {
        if (context == null) return;
        try {
            Context app = context.getApplicationContext();
            JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler == null) return;
            JobInfo.Builder builder = new JobInfo.Builder(JOB_IMMEDIATE, new ComponentName(app, NativeInboxWatchJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .setBackoffCriteria(60_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
            if (minimumLatencyMs > 0L) builder.setMinimumLatency(minimumLatencyMs);
            scheduler.schedule(builder.build());
        } catch (Throwable ignored) {
        }
    }

    static void schedulePeriodic(Context context) {
        if (context == null) return;
        try {
            Context app = context.getApplicationContext();
            JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // A periodic job that is already pending is left alone, so its 15-minute timing does
            // not restart.
            if (scheduler == null || hasPendingJob(scheduler, JOB_PERIODIC)) return;
            JobInfo.Builder builder = new JobInfo.Builder(JOB_PERIODIC, new ComponentName(app, NativeInboxWatchJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true);
            builder.setPeriodic(PERIOD_MS, FLEX_MS);
            scheduler.schedule(builder.build());
        } catch (Throwable ignored) {
        }
    }

    static void scheduleAll(Context context) {
        schedulePeriodic(context);
        // The one-shot watch waits at least 10 seconds, while the token sync uses no delay.
        scheduleImmediate(context, 10_000L);
    }

    private static boolean hasPendingJob(JobScheduler scheduler, int jobId) {
        try {
            List<JobInfo> jobs = scheduler.getAllPendingJobs();
            if (jobs != null) {
                for (JobInfo job : jobs) {
                    if (job != null && job.getId() == jobId) return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        if (params == null) return false;
        AtomicBoolean stopped = new AtomicBoolean(false);
        STOPPED.put(params, stopped);
        EXECUTOR.execute(() -> {
            boolean success = false;
            try {
                success = NativeFcmTokenRegistrar.performInboxWatch(getApplicationContext());
            } finally {
                // A null entry means onStopJob removed it first and the system already treats the
                // job as over.
                AtomicBoolean current = STOPPED.remove(params);
                if (current != null && !current.get()) {
                    try {
                        // A failure sets needsReschedule, so the job is retried under its backoff
                        // policy.
                        jobFinished(params, !success);
                    } catch (Throwable ignored) {
                    }
                }
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        AtomicBoolean stopped = STOPPED.remove(params);
        if (stopped != null) stopped.set(true);
        return true;
    }
}
