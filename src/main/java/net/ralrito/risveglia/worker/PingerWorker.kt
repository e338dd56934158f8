/*
 * Under WorkManager, each run asks PingerService to start and then returns success, so a finished
 * run is never marked for retry.
 */
package net.ralrito.risveglia.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import net.ralrito.risveglia.service.PingerService

class PingerWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        PingerService.start(applicationContext)
        return Result.success()
    }
}
