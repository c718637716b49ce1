/*
 * Job service whose one persisted job runs whenever any network is available and flushes pending
 * delivery receipts through NativeDeliveryReceipts. After a successful run it schedules itself
 * again while receipts remain.
 */
package hu.dortetra.adminchat;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

public class DeliveryReceiptJobService extends NetworkJobService {
  private static final int JOB_ID = 14501;

  static void schedule(Context context, boolean preserveExisting) {
    try {
      Context app = context.getApplicationContext();
      JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
      // Using one job id means a new schedule replaces the pending job. With preserveExisting, an
      // already pending job is kept instead.
      if (scheduler == null || preserveExisting && scheduler.getPendingJob(JOB_ID) != null) return;
      JobInfo.Builder builder = new JobInfo.Builder(JOB_ID,
        new ComponentName(app, DeliveryReceiptJobService.class))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true)
        .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
      // Android 12 and later ask for an expedited job, and earlier versions mark it important
      // while in the foreground.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) builder.setExpedited(true);
      else prioritizeBeforeAndroid12(builder);
      if (scheduler.schedule(builder.build()) != JobScheduler.RESULT_SUCCESS
        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // Retry as a regular job if the expedited request was rejected.
        builder.setExpedited(false);
        scheduler.schedule(builder.build());
      }
    } catch (Exception ignored) {
      // Scheduling failures are ignored.
    }
  }

  private static void prioritizeBeforeAndroid12(JobInfo.Builder builder) {
    builder.setImportantWhileForeground(true);
  }

  /**
   * Reschedules without keeping the old job, so receipts added during the run still get sent.
   */
  @Override void afterCompletion(boolean success) {
    if (success && NativeDeliveryReceipts.hasPending(this)) schedule(this, false);
  }

  @Override boolean perform(JobRun run) {
    return NativeDeliveryReceipts.flush(getApplicationContext(), run);
  }
}
