/*
 * Records a pending app update into a mutable DataStore preferences snapshot.
 */
package bo.cotel.sipwisemobile.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setActualizacionPendiente(
    versionCode: Int,
    versionName: String,
    notas: String,
    downloadUrl: String
) {
    // The flag is written with the four detail fields in one call, overwriting any earlier pending
    // update.
    this[AppPreferences.ACTUALIZACION_PENDIENTE] = true
    this[AppPreferences.ACTUALIZACION_VERSION_CODE] = versionCode
    this[AppPreferences.ACTUALIZACION_VERSION_NAME] = versionName
    this[AppPreferences.ACTUALIZACION_NOTAS] = notas
    this[AppPreferences.ACTUALIZACION_DOWNLOAD_URL] = downloadUrl
}
