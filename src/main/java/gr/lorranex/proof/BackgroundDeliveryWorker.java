/*
 * Schedules and runs background delivery work through WorkManager: one-time requests that replay
 * pending arrivals and optionally run a full sync, plus a 30-minute periodic sync. The "sync"
 * input flag set at enqueue time selects what doWork does. doWork reads the API token from the
 * "note_proof" preferences, replays arrivals through GeofenceReceiver, then syncs through
 * DeliverySyncReceiver. It asks for a retry while a sync failed or any "arrival_pending_" key
 * remains.
 */
package gr.lorranex.proof;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/**
 * Upload/retry queue plus a periodic fallback sync.
 */
public final class BackgroundDeliveryWorker extends Worker {
    /**
     * Every one-time request shares this unique name, so they run as one chain, one after another.
     */
    private static final String QUEUE = "notr-delivery-queue";
    /**
     * Used with KEEP below, so repeated calls leave the existing periodic schedule untouched.
     */
    private static final String PERIODIC = "notr-delivery-fallback";
    /**
     * All requests, one-time and periodic, wait for a connected network.
     */
    private static final Constraints NETWORK = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();

    public BackgroundDeliveryWorker(Context c, WorkerParameters p) {
        super(c, p);
    }

    static void enqueueSync(Context c) {
        enqueue(c, true);
    }

    /** Replays pending arrivals without a full sync. */
    static void enqueueArrivals(Context c) {
        enqueue(c, false);
    }

    /**
     * On Result.retry the request backs off exponentially, starting at 30 seconds.
     */
    private static void enqueue(Context c, boolean sync) {
        final OneTimeWorkRequest.Builder request =
                new OneTimeWorkRequest.Builder(BackgroundDeliveryWorker.class)
                        .setInputData(new Data.Builder().putBoolean("sync", sync).build())
                        .setConstraints(NETWORK)
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS);
        // Only arrival replays are expedited, on API 31 and up; if the expedited quota is used up
        // they run as normal work.
        if (!sync && Build.VERSION.SDK_INT >= 31) {
            request.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
        }
        // APPEND_OR_REPLACE chains the new request after queued ones, but starts a fresh chain if
        // an earlier one failed or was cancelled.
        WorkManager.getInstance(c).enqueueUniqueWork(QUEUE,
                ExistingWorkPolicy.APPEND_OR_REPLACE, request.build());
    }

    /** Periodic fallback sync. */
    static void ensurePeriodic(Context c) {
        final PeriodicWorkRequest r = new PeriodicWorkRequest.Builder(
                BackgroundDeliveryWorker.class, 30, TimeUnit.MINUTES)
                .setInputData(new Data.Builder().putBoolean("sync", true).build())
                .setConstraints(NETWORK).build();
        WorkManager.getInstance(c).enqueueUniquePeriodicWork(PERIODIC,
                ExistingPeriodicWorkPolicy.KEEP, r);
    }

    /**
     * Cancels only the one-time queue; the periodic request stays scheduled.
     */
    static void resetSession(Context c) {
        WorkManager.getInstance(c).cancelUniqueWork(QUEUE);
        // Keep the fallback identity; its worker exits immediately while signed out.
    }

    @Override public Result doWork() {
        // The class lock keeps doWork calls in this process from overlapping, so replays and syncs
        // never interleave.
        synchronized (BackgroundDeliveryWorker.class) {
            final Context app = getApplicationContext();
            SharedPreferences p = app.getSharedPreferences("note_proof", Context.MODE_PRIVATE);
            final String token = p.getString("api_token", "");
            // An empty token means signed out: report success so nothing is retried.
            if (token.isEmpty() || isStopped()) return Result.success();
            final int replayStatus = GeofenceReceiver.retryPending(app);
            if (replayStatus == 401) return Result.success(); // unauthorized; stop retrying
            // The token is read again after the replay; if it changed meanwhile, the job ends
            // without syncing for the new session.
            if (!token.equals(p.getString("api_token", ""))) return Result.success();
            // Arrival-only requests count as synced.
            boolean synced = !getInputData().getBoolean("sync", false)
                    || DeliverySyncReceiver.syncAndArm(app);
            if (isStopped()) return Result.retry();
            // A pending key left after replay forces a retry. For example, sync succeeded but one
            // arrival is still pending, so the job retries after backoff.
            final boolean pending = p.getAll().keySet().stream()
                    .anyMatch(k -> k.startsWith("arrival_pending_"));
            return synced && !pending ? Result.success() : Result.retry();
        }
    }
}
