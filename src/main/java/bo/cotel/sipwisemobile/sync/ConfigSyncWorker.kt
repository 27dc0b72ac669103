/*
 * Runs as a background job that syncs configuration for the stored phone number and, on success,
 * checks for an app update. The result of the update check is recorded as a pending update in
 * preferences or clears it. A missing number ends the job as successful with nothing done; a
 * failed sync or any thrown exception asks WorkManager to retry.
 */
package bo.cotel.sipwisemobile.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import bo.cotel.sipwisemobile.storage.AppPreferences
import bo.cotel.sipwisemobile.update.SelfUpdateManager

class ConfigSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        return try {
            val telefono = AppPreferences.getTelefono(applicationContext)
            // A blank number means there is nothing to sync yet, so the job returns success and is
            // not rescheduled.
            if (telefono.isBlank()) {
                return Result.success()
            }
            
            val ok = ConfigSyncManager.sincronizar(applicationContext, telefono)
            if (ok) {
                // The update check runs only after a successful sync, so a failed sync never
                // touches the pending-update state.
                val actualizacion = SelfUpdateManager.buscarActualizacion(applicationContext)
                if (actualizacion != null) {
                    val code = actualizacion.version_code
                    val name = actualizacion.version_name
                    val url = actualizacion.download_url
                    // A pending update is saved only if code, name and URL are all present, and
                    // missing notes become an empty string; an incomplete result leaves any
                    // earlier pending entry in place.
                    if (code != null && !name.isNullOrBlank() && !url.isNullOrBlank()) {
                        AppPreferences.setActualizacionPendiente(
                            applicationContext,
                            code,
                            name,
                            actualizacion.notes.orEmpty(),
                            url
                        )
                    }
                } else {
                    // No update found, so any earlier pending entry is removed.
                    AppPreferences.clearActualizacionPendiente(applicationContext)
                }
                Result.success()
            } else {
                Result.retry()
            }
        } catch (e: Exception) {
            // Failures from the sync or the update check are both retried rather than reported as
            // failure.
            Result.retry()
        }
    }
}
