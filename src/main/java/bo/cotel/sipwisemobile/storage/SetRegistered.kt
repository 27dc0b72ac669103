/*
 * Writes the REGISTERED flag into a mutable DataStore preferences snapshot.
 */
package bo.cotel.sipwisemobile.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setRegistered(value: Boolean) {
    this[AppPreferences.REGISTERED] = value
}
