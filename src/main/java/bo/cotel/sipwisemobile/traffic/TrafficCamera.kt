/*
 * Holds one live stream's numeric id, name and optional icon.
 */
package bo.cotel.sipwisemobile.traffic

data class TrafficCamera(
    val streamId: Int,
    val name: String,
    val icon: String?
)
