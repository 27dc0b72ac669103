/*
 * Runs one phone book sync: it fetches server metadata, stops when the repository reports no
 * update is needed for that version, downloads the database, and only then saves the new version
 * and a local timestamp in PhoneBookPreferences. Each exit returns its own PhoneBookSyncResult.
 */
package bo.cotel.sipwisemobile.service

import android.app.Application
import bo.cotel.sipwisemobile.data.phonebook.PhoneBookRepository
import bo.cotel.sipwisemobile.storage.PhoneBookPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PhoneBookSyncManager(
    private val application: Application
) {

    private val repository =
        PhoneBookRepository(application)

    suspend fun sync(): PhoneBookSyncResult {

        // A null metadata result ends the sync before any download is attempted.
        val server =
            repository.getServerMetadata()
                ?: return PhoneBookSyncResult.SERVER_UNAVAILABLE

        if (!repository.needsUpdate(
                application,
                server.version
            )
        ) {
            return PhoneBookSyncResult
                .ALREADY_UP_TO_DATE
        }

        val downloaded =
            repository.downloadPhoneBookDatabase()

        if (!downloaded) {
            return PhoneBookSyncResult
                .DOWNLOAD_ERROR
        }

        // Runs only after a successful download, so a failed download leaves the stored version
        // unchanged.
        PhoneBookPreferences(application)
            .setVersion(server.version)

        // The timestamp uses day/month/year and 24-hour time in the device's default locale.
        PhoneBookPreferences(application)
            .setLastUpdate(
                SimpleDateFormat(
                    "dd/MM/yyyy HH:mm",
                    Locale.getDefault()
                ).format(Date())
            )

        return PhoneBookSyncResult.UPDATED
    }
}
