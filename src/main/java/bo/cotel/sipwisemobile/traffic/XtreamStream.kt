/*
 * Gson maps each JSON stream entry's stream_id, name and optional stream_icon keys onto these
 * fields.
 */
package bo.cotel.sipwisemobile.traffic

import com.google.gson.annotations.SerializedName

data class XtreamStream(
    @SerializedName("stream_id") val streamId: Int,
    @SerializedName("name") val name: String,
    @SerializedName("stream_icon") val streamIcon: String? = null
)
