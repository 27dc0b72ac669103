/*
 * Stores the CONTENIDO host, user and password entries in a mutable DataStore preferences
 * snapshot, replacing earlier values.
 */
package bo.cotel.sipwisemobile.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setContenido(
    host: String,
    usuario: String,
    password: String
) {
    this[AppPreferences.CONTENIDO_HOST] = host
    this[AppPreferences.CONTENIDO_USUARIO] = usuario
    this[AppPreferences.CONTENIDO_PASSWORD] = password
}
