/*
 * Declares the Retrofit calls to player_api.php that load live, VOD and series categories and the
 * live stream list. Each call sends username, password and action as query parameters, and the
 * default action names the operation. Retrofit suspends until the JSON array is parsed into the
 * return type.
 */
package bo.cotel.sipwisemobile.ott

import retrofit2.http.GET
import retrofit2.http.Query

interface OttApi {
    /**
     * The path is relative, so it resolves against the base URL that OttClient builds.
     */
    @GET("player_api.php")
    suspend fun getLiveCategories(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_live_categories"
    ): List<OttCategory>

    @GET("player_api.php")
    suspend fun getVodCategories(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_vod_categories"
    ): List<OttCategory>

    @GET("player_api.php")
    suspend fun getSeriesCategories(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_series_categories"
    ): List<OttCategory>

    /** A null categoryId leaves category_id out of the request, so every live stream comes back. */
    @GET("player_api.php")
    suspend fun getLiveStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_live_streams",
        @Query("category_id") categoryId: String? = null
    ): List<OttLiveStream>
}
