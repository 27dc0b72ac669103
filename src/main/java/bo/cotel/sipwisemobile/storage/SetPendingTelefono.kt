/*
 * Stores a pending phone number under PENDING_TELEFONO, overwriting any previous one.
 */
package bo.cotel.sipwisemobile.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPendingTelefono(telefono: String) {
    this[AppPreferences.PENDING_TELEFONO] = telefono
}
