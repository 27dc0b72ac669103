package bo.cotel.sipwisemobile.data.api

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /**
     * Retrofit rejects a base URL that does not end in a slash. The system property
     * cotel.base_url, when set, takes its place (the backend stand-in in stubs/backend).
     */
    private const val BASE_URL = "https://api.example/"

    private val client: OkHttpClient = OkHttpClient.Builder()
        .build()

    /**
     * Built on first access, once, under lazy's default synchronized mode.
     */
    val api: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("cotel.base_url") ?: BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
