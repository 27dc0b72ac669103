/*
 * Stores the app's session and settings as typed keys in a Preferences DataStore reached through
 * context.dataStore. Each setter runs one DataStore edit transaction, and each getter reads the
 * first snapshot of the data flow, returning a default when the key is absent. Three feature
 * switches and the pending-update flag are also exposed as Flows that follow every DataStore
 * update. Content credentials and pending-update details are each written as a group in a single
 * edit, and clearSession removes every key so that later reads fall back to their defaults.
 */
package bo.cotel.sipwisemobile.storage

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

object AppPreferences {
    /**
     * These strings are the names the values are saved under; renaming one leaves values stored
     * under the old name unreadable here.
     */
    internal val REGISTERED = booleanPreferencesKey("registered")
    internal val TELEFONO = stringPreferencesKey("telefono")
    internal val PENDING_TELEFONO = stringPreferencesKey("pending_telefono")
    internal val TRAFICO_VIAL = booleanPreferencesKey("trafico_vial")
    internal val OTT = booleanPreferencesKey("ott")
    internal val DEVICE_ACTIVO = booleanPreferencesKey("device_activo")
    internal val CONTENIDO_HOST = stringPreferencesKey("contenido_host")
    internal val CONTENIDO_USUARIO = stringPreferencesKey("contenido_usuario")
    internal val CONTENIDO_PASSWORD = stringPreferencesKey("contenido_password")
    internal val ULTIMA_SINCRONIZACION = longPreferencesKey("ultima_sincronizacion")
    internal val ACTUALIZACION_PENDIENTE = booleanPreferencesKey("actualizacion_pendiente")
    internal val ACTUALIZACION_VERSION_CODE = intPreferencesKey("actualizacion_version_code")
    internal val ACTUALIZACION_VERSION_NAME = stringPreferencesKey("actualizacion_version_name")
    internal val ACTUALIZACION_NOTAS = stringPreferencesKey("actualizacion_notas")
    internal val ACTUALIZACION_DOWNLOAD_URL = stringPreferencesKey("actualizacion_download_url")
    suspend fun setRegistered(context: Context, value: Boolean) {
        context.dataStore.edit { prefs -> prefs[REGISTERED] = value }
    }
    /**
     * An absent key reads as false, so a fresh install or a cleared session counts as
     * unregistered.
     */
    suspend fun isRegistered(context: Context): Boolean {
        return context.dataStore.data.first()[REGISTERED] ?: false
    }
    suspend fun setTelefono(context: Context, telefono: String) {
        context.dataStore.edit { prefs -> prefs[TELEFONO] = telefono }
    }
    suspend fun getTelefono(context: Context): String {
        // Returns an empty string rather than null when no number is stored, so callers have to
        // test for emptiness.
        return context.dataStore.data.first()[TELEFONO] ?: ""
    }
    suspend fun clearTelefono(context: Context) {
        context.dataStore.edit { prefs -> prefs.remove(TELEFONO) }
    }
    // Teléfono pendiente de confirmación
    suspend fun setPendingTelefono(context: Context, telefono: String) {
        // Kept under its own key, apart from TELEFONO, so a number awaiting confirmation never
        // overwrites the confirmed one; clearPendingTelefono removes only this key.
        context.dataStore.edit { prefs -> prefs[PENDING_TELEFONO] = telefono }
    }
    suspend fun getPendingTelefono(context: Context): String {
        return context.dataStore.data.first()[PENDING_TELEFONO] ?: ""
    }
    suspend fun clearPendingTelefono(context: Context) {
        context.dataStore.edit { prefs -> prefs.remove(PENDING_TELEFONO) }
    }
    suspend fun setTraficoVial(context: Context, habilitado: Boolean) {
        context.dataStore.edit { prefs -> prefs[TRAFICO_VIAL] = habilitado }
    }
    suspend fun isTraficoVialHabilitado(context: Context): Boolean {
        return context.dataStore.data.first()[TRAFICO_VIAL] ?: false
    }
    suspend fun setOtt(context: Context, habilitado: Boolean) {
        context.dataStore.edit { prefs -> prefs[OTT] = habilitado }
    }
    suspend fun isOttHabilitado(context: Context): Boolean {
        return context.dataStore.data.first()[OTT] ?: false  // OFF por defecto
    }
    suspend fun setDeviceActivo(context: Context, activo: Boolean) {
        context.dataStore.edit { prefs -> prefs[DEVICE_ACTIVO] = activo }
    }
    suspend fun isDeviceActivo(context: Context): Boolean {
        // Unlike the other flags, an absent key reads as true, so the device counts as active
        // until false is written, and again after clearSession.
        return context.dataStore.data.first()[DEVICE_ACTIVO] ?: true
    }
    suspend fun setContenido(context: Context, host: String, usuario: String, password: String) {
        // All three values land in one transaction, so no snapshot holds a host from one call with
        // credentials from another. The three getters below each take their own snapshot, so
        // reading them one after another can straddle a concurrent write.
        context.dataStore.edit { prefs ->
            prefs[CONTENIDO_HOST] = host
            prefs[CONTENIDO_USUARIO] = usuario
            prefs[CONTENIDO_PASSWORD] = password
        }
    }
    suspend fun getContenidoHost(context: Context): String =
        context.dataStore.data.first()[CONTENIDO_HOST] ?: ""
    suspend fun getContenidoUsuario(context: Context): String =
        context.dataStore.data.first()[CONTENIDO_USUARIO] ?: ""
    suspend fun getContenidoPassword(context: Context): String =
        context.dataStore.data.first()[CONTENIDO_PASSWORD] ?: ""
    suspend fun setUltimaSincronizacion(context: Context, timestamp: Long) {
        context.dataStore.edit { prefs -> prefs[ULTIMA_SINCRONIZACION] = timestamp }
    }
    suspend fun getUltimaSincronizacion(context: Context): Long =
        context.dataStore.data.first()[ULTIMA_SINCRONIZACION] ?: 0L
    // isDeviceActivo expuesto como Flow
    fun deviceActivoFlow(context: Context): Flow<Boolean> =
        context.dataStore.data.map { prefs -> prefs[DEVICE_ACTIVO] ?: true }
    // isTraficoVialHabilitado expuesto como Flow
    fun traficoVialFlow(context: Context): Flow<Boolean> =
        context.dataStore.data.map { prefs -> prefs[TRAFICO_VIAL] ?: false }
    // isOttHabilitado expuesto como Flow
    fun ottFlow(context: Context): Flow<Boolean> =
        context.dataStore.data.map { prefs -> prefs[OTT] ?: false }
    // --- Actualización pendiente ---
    suspend fun setActualizacionPendiente(context: Context, versionCode: Int, versionName: String, notas: String, downloadUrl: String) {
        // The flag and its details are written together, so any snapshot where the flag is true
        // already holds the matching version, notes and URL.
        context.dataStore.edit { prefs ->
            prefs[ACTUALIZACION_PENDIENTE] = true
            prefs[ACTUALIZACION_VERSION_CODE] = versionCode
            prefs[ACTUALIZACION_VERSION_NAME] = versionName
            prefs[ACTUALIZACION_NOTAS] = notas
            prefs[ACTUALIZACION_DOWNLOAD_URL] = downloadUrl
        }
    }
    suspend fun clearActualizacionPendiente(context: Context) {
        // Writes false, 0 and empty strings instead of removing the keys; the getters return those
        // same values for absent keys, so readers cannot tell the two states apart.
        context.dataStore.edit { prefs ->
            prefs[ACTUALIZACION_PENDIENTE] = false
            prefs[ACTUALIZACION_VERSION_CODE] = 0
            prefs[ACTUALIZACION_VERSION_NAME] = ""
            prefs[ACTUALIZACION_NOTAS] = ""
            prefs[ACTUALIZACION_DOWNLOAD_URL] = ""
        }
    }
    fun actualizacionPendienteFlow(context: Context): Flow<Boolean> =
        context.dataStore.data.map { prefs -> prefs[ACTUALIZACION_PENDIENTE] ?: false }
    suspend fun getActualizacionVersionCode(context: Context): Int =
        context.dataStore.data.first()[ACTUALIZACION_VERSION_CODE] ?: 0
    suspend fun getActualizacionVersionName(context: Context): String =
        context.dataStore.data.first()[ACTUALIZACION_VERSION_NAME] ?: ""
    suspend fun getActualizacionNotas(context: Context): String =
        context.dataStore.data.first()[ACTUALIZACION_NOTAS] ?: ""
    suspend fun getActualizacionDownloadUrl(context: Context): String =
        context.dataStore.data.first()[ACTUALIZACION_DOWNLOAD_URL] ?: ""
    suspend fun clearSession(context: Context) {
        // Removes all fifteen keys in one transaction. Afterwards every getter returns false,
        // empty or 0, except isDeviceActivo and deviceActivoFlow, which return true.
        context.dataStore.edit { prefs ->
            prefs.remove(REGISTERED)
            prefs.remove(TELEFONO)
            prefs.remove(PENDING_TELEFONO)
            prefs.remove(TRAFICO_VIAL)
            prefs.remove(OTT)
            prefs.remove(DEVICE_ACTIVO)
            prefs.remove(CONTENIDO_HOST)
            prefs.remove(CONTENIDO_USUARIO)
            prefs.remove(CONTENIDO_PASSWORD)
            prefs.remove(ULTIMA_SINCRONIZACION)
            prefs.remove(ACTUALIZACION_PENDIENTE)
            prefs.remove(ACTUALIZACION_VERSION_CODE)
            prefs.remove(ACTUALIZACION_VERSION_NAME)
            prefs.remove(ACTUALIZACION_NOTAS)
            prefs.remove(ACTUALIZACION_DOWNLOAD_URL)
        }
    }
}
