/*
 * Groups a stream server host with the username and password for it.
 */
package bo.cotel.sipwisemobile.traffic

data class TrafficConfig(
    val host: String,
    val username: String,
    val password: String
)
