/*
 * Holds a host, username and password, each of which may be null.
 */
package bo.cotel.sipwisemobile.data.model

data class ContentResponse(
    val host: String? = null,
    val username: String? = null,
    val password: String? = null
)
