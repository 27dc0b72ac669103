/*
 * Reply from the app version check; every field except available may be absent.
 */
package bo.cotel.sipwisemobile.data.model

data class AppVersionResponse(
    val available: Boolean,
    val version_name: String? = null,
    val version_code: Int? = null,
    val notes: String? = null,
    val download_url: String? = null
)
