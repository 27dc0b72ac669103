/*
 * Sets the DEVICE_ACTIVO flag in a mutable DataStore preferences snapshot.
 */
package bo.cotel.sipwisemobile.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setDeviceActivo(activo: Boolean) {
    this[AppPreferences.DEVICE_ACTIVO] = activo
}
