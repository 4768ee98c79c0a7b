package com.zenvilix.dedband

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** (Re)arms the periodic signal check. Idempotency comes from the unique-work KEEP policy,
 *  so it is safe to call repeatedly. */
object WorkScheduler {
    /**
     * Both schedule and cancel address the chain by this name, so they must keep sharing it.
     */
    private const val WORK_NAME = "signal_check"
    /**
     * WorkManager enforces a 15-minute minimum for periodic work, so a shorter interval here would
     * be raised to 15 anyway.
     */
    private const val INTERVAL_MINUTES = 15L

    fun schedule(context: Context) {
        val request = PeriodicWorkRequestBuilder<SignalCheckWorker>(INTERVAL_MINUTES, TimeUnit.MINUTES)
            .build()
        // KEEP, not UPDATE: an already scheduled chain must not have its firing schedule reset.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /** Disarm the background log. Cancelling an absent job is a no-op. */
    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
    }
}
