/*
 * Runs a subclass's perform on a single background thread and shares one run among overlapping
 * jobs. Jobs started during a run join it and are all finished together on the main thread, with
 * rescheduling requested when perform failed. Stopping the last waiting job, or destroying the
 * service, stops the run; a stopped run's completion is then ignored. Subclasses implement perform
 * and may override afterCompletion.
 */
package hu.dortetra.adminchat;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class NetworkJobService extends JobService {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Waiting jobs keyed by job id, in start order. A repeated id replaces the earlier parameters.
     */
    private final LinkedHashMap<Integer, JobParameters> jobs = new LinkedHashMap<>();
    private JobRun current;

    @Override public final boolean onStartJob(JobParameters parameters) {
        jobs.put(parameters.getJobId(), parameters);
        // A run is already in progress, so this job joins it and perform does not run twice.
        if (current != null) return true;

        final JobRun run = new JobRun();
        current = run;
        run.start(worker.submit(() -> {
            boolean success = false;
            try {
                // perform is skipped if the run was stopped before the worker picked it up.
                success = run.active() && perform(run);
            } finally {
                boolean jobSuccess = success;
                // Completion is posted to the main thread, where the system also calls onStartJob
                // and onStopJob, so jobs and current are touched only there.
                main.post(() -> {
                    // A run that was stopped or replaced must not finish jobs belonging to a newer
                    // run.
                    if (current != run) return;
                    current = null;
                    for (JobParameters job : jobs.values()) {
                        jobFinished(job, !jobSuccess);
                    }
                    jobs.clear();
                    afterCompletion(jobSuccess);
                });
            }
        }));
        return true;
    }

    /**
     * The run stops only when no waiting job remains. Returning true asks the system to reschedule
     * the stopped job.
     */
    @Override public final boolean onStopJob(JobParameters parameters) {
        jobs.remove(parameters.getJobId());
        if (jobs.isEmpty() && current != null) {
            current.stop();
            current = null;
        }
        return true;
    }

    @Override public void onDestroy() {
        if (current != null) current.stop();
        current = null;
        jobs.clear();
        worker.shutdownNow();
        super.onDestroy();
    }

    abstract boolean perform(JobRun run);
    void afterCompletion(boolean success) {}
}
