package bo.cotel.sipwisemobile.ott

import com.google.gson.annotations.SerializedName

/**
 * Fields map to the snake_case JSON keys; a missing stream_icon or container_extension leaves
 * null (OttServer then plays the stream as ts).
 */
data class OttLiveStream(
    @SerializedName("stream_id") val streamId: Int,
    @SerializedName("name") val name: String,
    @SerializedName("stream_icon") val streamIcon: String? = null,
    @SerializedName("container_extension") val containerExtension: String? = null
)
