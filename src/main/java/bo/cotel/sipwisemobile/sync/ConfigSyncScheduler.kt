/*
 * Schedules ConfigSyncWorker as unique periodic work that runs about once an hour, only while the
 * device has a network connection. With the KEEP policy, calling programar again while the work is
 * already scheduled leaves that request as it is instead of replacing it.
 */
package bo.cotel.sipwisemobile.sync

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

object ConfigSyncScheduler {

    /**
     * WorkManager uses this name to keep a single scheduled instance of the job.
     */
    private const val WORK_NAME = "config_sync_periodic"

    fun programar(context: Context) {

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val request = PeriodicWorkRequest.Builder(
            ConfigSyncWorker::class.java, 1, TimeUnit.HOURS
        )
            .setConstraints(constraints)
            .build()

        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
    }
}
