/*
 * Keeps a single named periodic job that runs PingerWorker every intervalDays days, and cancel
 * removes it. Both calls use the same unique name, so calling schedule again changes that job
 * instead of adding another.
 */
package net.ralrito.risveglia.worker

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object Scheduler {
    private const val UNIQUE_WORK_NAME = "risveglia_periodic"

    fun schedule(ctx: Context, intervalDays: Int) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
            .setRequiresBatteryNotLow(false)
            .build()
        val req = PeriodicWorkRequestBuilder<PingerWorker>(intervalDays.toLong(), TimeUnit.DAYS)
            .setConstraints(constraints)
            .build()
        // UPDATE edits an already enqueued job in place rather than cancelling and re-enqueuing
        // it.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            UNIQUE_WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, req
        )
    }

    fun cancel(ctx: Context) {
        WorkManager.getInstance(ctx).cancelUniqueWork(UNIQUE_WORK_NAME)
    }
}
