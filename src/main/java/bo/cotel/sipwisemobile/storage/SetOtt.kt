/*
 * Stores the OTT enabled flag in mutable DataStore preferences.
 */
package bo.cotel.sipwisemobile.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setOtt(habilitado: Boolean) {
    this[AppPreferences.OTT] = habilitado
}
