/*
 * Stores the phone number under TELEFONO in mutable DataStore preferences.
 */
package bo.cotel.sipwisemobile.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setTelefono(telefono: String) {
    this[AppPreferences.TELEFONO] = telefono
}
