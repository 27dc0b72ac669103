package bo.cotel.sipwisemobile.sip

import android.content.Context
import bo.cotel.sipwisemobile.database.DatabaseProvider

object ContactPusher {

    // Vacía la agenda local (tabla contacts). El historial de llamadas se conserva.
    suspend fun clearLocal(context: Context) {
        DatabaseProvider.getDatabase(context).contactDao().deleteAll()
    }
}
