package bo.cotel.sipwisemobile.data.api

import bo.cotel.sipwisemobile.data.model.AppVersionResponse
import bo.cotel.sipwisemobile.data.model.LoginRequest
import bo.cotel.sipwisemobile.data.model.LoginResponse
import bo.cotel.sipwisemobile.data.model.LogoutRequest
import bo.cotel.sipwisemobile.data.model.LogoutResponse
import bo.cotel.sipwisemobile.data.model.PhoneBookMetadata
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Relative paths are resolved against the base URL. A non-2xx reply does not throw, so callers
 * check isSuccessful.
 */
interface ApiService {
    @POST("login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    /**
     * Sincronización con el servidor: envía los mismos datos que el login y
     * devuelve el mismo LoginResponse.
     */
    @POST("api/sync")
    suspend fun sync(@Body request: LoginRequest): Response<LoginResponse>
    
    @GET("phonebook/metadata")
    suspend fun getPhoneBookMetadata(): Response<PhoneBookMetadata>
    
    @Streaming
    @GET("phonebook/download")
    suspend fun downloadPhoneBook(): Response<ResponseBody>
    
    @GET("api/app-version")
    suspend fun getAppVersion(): Response<AppVersionResponse>

    // URL absoluta: con @Url se pide exactamente la dirección indicada, sin
    // resolverla contra baseUrl.
    @Streaming
    @GET
    suspend fun downloadAppUpdate(@Url url: String): Response<ResponseBody>

    @POST("api/logout")
    suspend fun logout(@Body request: LogoutRequest): Response<LogoutResponse>
}
