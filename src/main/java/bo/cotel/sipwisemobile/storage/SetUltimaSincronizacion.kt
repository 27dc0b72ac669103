/*
 * Records the last sync timestamp under ULTIMA_SINCRONIZACION in mutable DataStore preferences.
 */
package bo.cotel.sipwisemobile.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setUltimaSincronizacion(timestamp: Long) {
    this[AppPreferences.ULTIMA_SINCRONIZACION] = timestamp
}
