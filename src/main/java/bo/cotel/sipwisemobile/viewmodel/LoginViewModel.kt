/*
 * Drives phone-number login for a SIP client: it asks the server whether a number is approved, and
 * once it is, stores the feature flags and SIP credentials and registers the account with
 * LinphoneManager. startPolling calls login every five seconds in viewModelScope until approval,
 * rejection, a connection or server error, or 60 attempts. The Compose state fields estado,
 * requestState, traficoVial and sincronizando carry progress to the UI. pollingJob holds at most
 * one active poll, and startPolling, cancelPolling and restorePending each cancel it first. logout
 * clears registration and storage only when the server reports success.
 */
package bo.cotel.sipwisemobile.viewmodel

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import bo.cotel.sipwisemobile.data.model.LoginResponse
import bo.cotel.sipwisemobile.data.repository.LoginRepository
import bo.cotel.sipwisemobile.linphone.LinphoneManager
import bo.cotel.sipwisemobile.storage.AppPreferences
import bo.cotel.sipwisemobile.storage.ConfigStorage
import bo.cotel.sipwisemobile.sync.ConfigSyncManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LoginViewModel : ViewModel() {

    private val repository = LoginRepository()

    /**
     * Free text for the UI, but startPolling also branches on its value ("Sin conexión", "Error
     * servidor", "rechazado"), so changing these strings changes how polling ends.
     */
    var estado by mutableStateOf("No registrado")
        private set

    var requestState by mutableStateOf(LoginRequestState.INITIAL)
        private set

    var traficoVial by mutableStateOf(false)
        private set

    var sincronizando by mutableStateOf(false)
        private set

    /**
     * Every path that ends a poll sets this back to null.
     */
    private var pollingJob: Job? = null

    private suspend fun guardarConfiguracionServidor(
        context: Context,
        body: LoginResponse
    ) {
        AppPreferences.setTraficoVial(
            context,
            body.features?.trafico_vial ?: false
        )

        AppPreferences.setOtt(
            context,
            body.features?.ott ?: false
        )

        // Missing device info counts as active, while missing feature flags count as off.
        AppPreferences.setDeviceActivo(
            context,
            body.device?.activo ?: true
        )

        // Content is saved only when the server sends it, and null fields are stored as empty
        // strings.
        body.content?.let { content ->
            AppPreferences.setContenido(
                context,
                content.host.orEmpty(),
                content.username.orEmpty(),
                content.password.orEmpty()
            )
        }

        AppPreferences.setUltimaSincronizacion(
            context,
            System.currentTimeMillis()
        )
    }

    /**
     * Returns false on a failed sync or an exception. The finally block resets sincronizando on
     * every path, including the early return.
     */
    suspend fun sincronizarConfiguracion(
        context: Context,
        telefono: String
    ): Boolean {

        sincronizando = true

        return try {

            val ok = ConfigSyncManager.sincronizar(
                context,
                telefono
            )

            if (!ok) {
                estado = "Error sincronización"
                return false
            }

            // The flag is read back from preferences, so it reflects what the sync stored.
            traficoVial =
                AppPreferences.isTraficoVialHabilitado(context)

            estado = "Sincronizado"

            true

        } catch (e: Exception) {

            estado = "Sin conexión"
            false

        } finally {

            sincronizando = false
        }
    }

    suspend fun login(context: Context, telefono: String): Boolean {

        try {

            val response = repository.login(context, telefono)

            if (!response.isSuccessful) {
                estado = "Error servidor"
                return false
            }

            val body = response.body()

            // The server's estado is copied verbatim. A value of "rechazado" here is what makes
            // startPolling end as REJECTED.
            estado = body?.estado ?: "Error"

            traficoVial = body?.features?.trafico_vial ?: false

            if (body == null || body.estado != "aprobado") {
                return false
            }

            // An approval without full SIP data still returns true, so polling counts it as
            // approved even though nothing is stored or registered.
            if (
                body.usuario_sip == null ||
                body.password_sip == null ||
                body.servidor == null
            ) {
                return true
            }

            guardarConfiguracionServidor(
                context,
                body
            )

            // The display name falls back to the SIP user. Transport is fixed to UDP with the UDP
            // port.
            ConfigStorage(context).guardar(
                body.usuario_sip,
                body.password_sip,
                body.display_name ?: body.usuario_sip,
                body.servidor.dominio,
                body.servidor.proxy,
                body.servidor.puerto_udp,
                "UDP"
            )

            LinphoneManager.register(
                body.usuario_sip,
                body.password_sip,
                body.servidor.dominio,
                body.servidor.proxy,
                body.servidor.puerto_udp,
                "UDP"
            )

        } catch (e: CancellationException) {

            // A cancelled poll is no connection failure; the caller's state stays as it set it.
            throw e

        } catch (e: Exception) {

            estado = "Sin conexión"
            return false
        }

        return true
    }

    fun startPolling(
        context: Context,
        telefono: String,
        onApproved: () -> Unit
    ) {

        pollingJob?.cancel()

        requestState = LoginRequestState.PENDING
        estado = "Pendiente"

        pollingJob = viewModelScope.launch {

            AppPreferences.setPendingTelefono(
                context,
                telefono
            )

            // Poll the server every 5 seconds, up to 60 attempts
            repeat(60) {

                // The delay comes before each attempt, so the first check happens 5 s after start,
                // and 60 attempts span about 5 minutes.
                delay(5000)

                val approved = login(context, telefono)

                // This check runs before the approved check because login sets these states and
                // returns false. A single such failure ends polling as TIMEOUT rather than
                // retrying.
                if (estado.equals("Sin conexión", true) ||
                    estado.equals("Error servidor", true)
                ) {
                    requestState = LoginRequestState.TIMEOUT
                    pollingJob = null
                    return@launch
                }

                if (approved) {

                    requestState = LoginRequestState.APPROVED

                    AppPreferences.clearPendingTelefono(context)

                    pollingJob = null

                    onApproved()

                    return@launch
                }

                if (estado.equals("rechazado", true)) {

                    requestState = LoginRequestState.REJECTED

                    AppPreferences.clearPendingTelefono(context)

                    pollingJob = null

                    return@launch
                }
            }

            // Reached only after all 60 attempts pass without approval, rejection or error.
            requestState = LoginRequestState.TIMEOUT

            estado = "Sin respuesta"

            pollingJob = null
        }
    }

    fun cancelPolling(context: Context) {

        pollingJob?.cancel()

        pollingJob = null

        // The stored number is cleared in a separate coroutine, and the state reset below does not
        // wait for it.
        viewModelScope.launch {

            AppPreferences.clearPendingTelefono(context)
        }

        requestState = LoginRequestState.INITIAL

        estado = "No registrado"
    }

    fun retryPolling(
        context: Context,
        telefono: String,
        onApproved: () -> Unit
    ) {

        startPolling(
            context,
            telefono,
            onApproved
        )
    }

    /**
     * Marks a leftover pending request as TIMEOUT with its own message and stops any poll. Polling
     * resumes only through startPolling or retryPolling.
     */
    fun restorePending() {

        pollingJob?.cancel()

        pollingJob = null

        requestState = LoginRequestState.TIMEOUT

        estado = "Solicitud pendiente"
    }

    /**
     * A non-success status, an HTTP error or an exception returns false and leaves local
     * registration and storage untouched.
     */
    suspend fun logout(
        context: Context,
        telefono: String
    ): Boolean {

        return try {

            val response =
                repository.logout(context, telefono)

            if (!response.isSuccessful) return false

            val body = response.body()

            if (body?.status == "success") {

                LinphoneManager.logout()

                ConfigStorage(context).borrar()

                AppPreferences.clearTelefono(context)

                AppPreferences.clearPendingTelefono(context)

                // Also resets requestState to INITIAL and estado to "No registrado".
                cancelPolling(context)

                true

            } else {
                false
            }

        } catch (e: Exception) {
            false
        }
    }
}
