/*
 * Builds a live-stream playback URL from the host, credentials and stream id.
 */
package bo.cotel.sipwisemobile.ott

object OttServer {
    fun getLiveStreamUrl(
        host: String,
        username: String,
        password: String,
        streamId: Int,
        containerExtension: String? = null
    ): String {
        val cleanHost = host.trimEnd('/')
        // An extension of " .m3u8" becomes "m3u8"; null, blank or a lone "." falls back to "ts".
        val extension = containerExtension
            ?.trim()
            ?.removePrefix(".")
            ?.takeIf { it.isNotBlank() }
            ?: "ts"

        return "$cleanHost/live/$username/$password/$streamId.$extension"
    }
}
