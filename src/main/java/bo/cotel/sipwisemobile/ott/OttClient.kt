/*
 * Builds an OttApi for a host, parsing responses with Gson.
 */
package bo.cotel.sipwisemobile.ott

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object OttClient {
    fun createApi(host: String): OttApi {
        // Trailing slashes are stripped and one is added, so "tv//" and "tv" both become "tv/";
        // Retrofit requires the base URL to end in a slash.
        val base = host.trimEnd('/') + "/"
        val retrofit = Retrofit.Builder()
            .baseUrl(base)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        return retrofit.create(OttApi::class.java)
    }
}
