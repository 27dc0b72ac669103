/*
 * Asks LoginRepository for the server configuration of a phone number and copies it into local
 * settings: feature flags, device state, content credentials and the SIP account. The SIP account
 * is saved and re-registered with LinphoneManager only when a field differs from what
 * ConfigStorage holds, so repeated syncs with unchanged data skip registration. A sync succeeds,
 * and stamps the last-sync time, only if the HTTP call succeeds, has a body and its estado equals
 * "sincronizado" in any letter case.
 */
package bo.cotel.sipwisemobile.sync

import android.content.Context

import bo.cotel.sipwisemobile.data.repository.LoginRepository
import bo.cotel.sipwisemobile.linphone.LinphoneManager
import bo.cotel.sipwisemobile.storage.AppPreferences
import bo.cotel.sipwisemobile.storage.ConfigStorage

import kotlinx.coroutines.CancellationException

object ConfigSyncManager {

    /**
     * The object is a singleton, so every call shares this one repository.
     */
    private val repository = LoginRepository()

    suspend fun sincronizar(
        context: Context,
        telefono: String
    ): Boolean {
        // Any failure other than cancellation becomes false, so callers only ever receive a
        // Boolean.
        return try {

            val response = repository.sync(context, telefono)

            if (!response.isSuccessful) return false

            val body = response.body() ?: return false

            if (!body.estado.equals("sincronizado", ignoreCase = true)) {
                return false
            }

            // ===============================
            // FEATURES
            // ===============================
            val features = body.features
            // A missing features block or flag is stored as false.
            AppPreferences.setTraficoVial(context, features?.trafico_vial ?: false)
            AppPreferences.setOtt(context, features?.ott ?: false)

            // ===============================
            // DEVICE
            // ===============================
            val device = body.device
            // Unlike the feature flags, missing device information counts as active (true).
            AppPreferences.setDeviceActivo(context, device?.activo ?: true)

            // ===============================
            // CONTENT
            // ===============================
            val content = body.content
            // With no content block, the content settings stored earlier stay as they were.
            if (content != null) {
                AppPreferences.setContenido(
                    context,
                    content.host ?: "",
                    content.username ?: "",
                    content.password ?: ""
                )
            }

            // ===============================
            // SIP
            // ===============================
            if (body.usuario_sip != null &&
                body.password_sip != null &&
                body.servidor != null
            ) {

                // Reached only when usuario_sip, password_sip and servidor are all present;
                // otherwise the stored SIP account is left unchanged.
                val config = ConfigStorage(context)

                val nuevoUsuario = body.usuario_sip
                val nuevoPassword = body.password_sip
                // Uses the SIP username when display_name is null.
                val nuevoNickname = body.display_name ?: body.usuario_sip
                val nuevoDominio = body.servidor.dominio
                val nuevoProxy = body.servidor.proxy
                val nuevoPuerto = body.servidor.puerto_udp
                // The transport is always UDP, which is why the port comes from puerto_udp.
                val nuevoTransporte = "UDP"

                // Detectar cambios reales
                val sipCambio =
                    config.usuario() != nuevoUsuario ||
                            config.password() != nuevoPassword ||
                            config.nickname() != nuevoNickname ||
                            config.dominio() != nuevoDominio ||
                            config.proxy() != nuevoProxy ||
                            config.puerto() != nuevoPuerto ||
                            config.transporte() != nuevoTransporte

                // Example: on a first sync the stored usuario is "", so any non-empty user from
                // the server counts as a change and leads to a save and a registration.
                if (sipCambio) {

                    // Saving before registering keeps the stored values equal to what Linphone
                    // receives.
                    config.guardar(
                        nuevoUsuario,
                        nuevoPassword,
                        nuevoNickname,
                        nuevoDominio,
                        nuevoProxy,
                        nuevoPuerto,
                        nuevoTransporte
                    )

                    LinphoneManager.register(
                        nuevoUsuario,
                        nuevoPassword,
                        nuevoDominio,
                        nuevoProxy,
                        nuevoPuerto,
                        nuevoTransporte
                    )
                }
            }

            // Set only after every write above has run without an exception.
            AppPreferences.setUltimaSincronizacion(
                context,
                System.currentTimeMillis()
            )

            true

        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation still works; the generic catch below would
            // otherwise swallow it and return false.
            throw e
        } catch (e: Exception) {
            false
        }
    }
}
