/*
 * Declares the one GET request that lists live streams, with the credentials passed as query
 * parameters.
 */
package bo.cotel.sipwisemobile.traffic

import retrofit2.http.GET
import retrofit2.http.Query

interface XtreamApi {
    /**
     * Unless callers override them, the request sends action get_live_streams and category_id 2.
     */
    @GET("player_api.php")
    suspend fun getLiveStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_live_streams",
        @Query("category_id") categoryId: Int = 2
    ): List<XtreamStream>
}
