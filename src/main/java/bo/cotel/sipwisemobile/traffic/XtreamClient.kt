/*
 * Builds a Retrofit implementation of the stream API for one host, decoding JSON responses with
 * Gson.
 */
package bo.cotel.sipwisemobile.traffic

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object XtreamClient {
    fun createApi(host: String): XtreamApi {
        val base = host.trimEnd('/') + "/"
        val retrofit = Retrofit.Builder()
            .baseUrl(base)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        return retrofit.create(XtreamApi::class.java)
    }
}
