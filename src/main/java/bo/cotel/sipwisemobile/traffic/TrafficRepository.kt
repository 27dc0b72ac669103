/*
 * Reads the content username, password and host from preferences and asks the stream API on that
 * host for its live-stream list. Each returned entry becomes a camera, in the same order.
 */
package bo.cotel.sipwisemobile.traffic

import android.content.Context
import bo.cotel.sipwisemobile.storage.AppPreferences

class TrafficRepository(private val context: Context) {
    suspend fun getCameras(): List<TrafficCamera> {
        val username = AppPreferences.getContenidoUsuario(context)
        val password = AppPreferences.getContenidoPassword(context)
        // Credentials are checked before the host is read, so missing credentials give this
        // message even if the host is also blank.
        if (username.isBlank() || password.isBlank()) {
            throw IllegalStateException("Credenciales de contenido no configuradas")
        }
        val host = AppPreferences.getContenidoHost(context)
        if (host.isBlank() || username.isBlank() || password.isBlank()) {
            throw IllegalStateException("Configuración de contenido incompleta")
        }
        val api = XtreamClient.createApi(host)
        // Network and parsing errors from this call are not caught here and reach the caller.
        val list = api.getLiveStreams(username = username, password = password)
        return list.map { TrafficCamera(it.streamId, it.name, it.streamIcon) }
    }
}
