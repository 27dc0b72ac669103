/*
 * Fetches live, VOD and series category lists and live streams from a content API, reading the
 * host and credentials from stored preferences on every call. Each public method first calls
 * getConnection, which builds an API client for the stored host and returns it with the username
 * and password to send along.
 */
package bo.cotel.sipwisemobile.ott

import android.content.Context
import bo.cotel.sipwisemobile.storage.AppPreferences

class OttRepository(private val context: Context) {
    
    /**
     * Throws IllegalStateException if the host, username or password is blank, before any client
     * is created, so no request goes out with incomplete settings.
     */
    private suspend fun getConnection(): Triple<OttApi, String, String> {
        val host = AppPreferences.getContenidoHost(context)
        val username = AppPreferences.getContenidoUsuario(context)
        val password = AppPreferences.getContenidoPassword(context)
        
        if (host.isBlank() || username.isBlank() || password.isBlank()) {
            throw IllegalStateException("Configuración de contenido incompleta")
        }
        
        val api = OttClient.createApi(host)
        return Triple(api, username, password)
    }

    suspend fun getLiveCategories(): List<OttCategory> {
        val (api, username, password) = getConnection()
        // Drops live categories named CAMARAS or CÁMARAS, ignoring case and surrounding spaces;
        // the other category lists are returned unfiltered.
        return api.getLiveCategories(username, password)
            .filterNot { it.categoryName.trim().equals("CAMARAS", ignoreCase = true) ||
                    it.categoryName.trim().equals("CÁMARAS", ignoreCase = true) }
    }

    suspend fun getVodCategories(): List<OttCategory> {
        val (api, username, password) = getConnection()
        return api.getVodCategories(username, password)
    }

    suspend fun getSeriesCategories(): List<OttCategory> {
        val (api, username, password) = getConnection()
        return api.getSeriesCategories(username, password)
    }

    suspend fun getLiveStreams(categoryId: String?): List<OttLiveStream> {
        val (api, username, password) = getConnection()
        return api.getLiveStreams(username, password, categoryId = categoryId)
    }
}
