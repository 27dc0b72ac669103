/*
 * Pairs an AudioDevice with a display title and a flag saying whether it is available.
 */
package bo.cotel.sipwisemobile.model

data class AudioRoute(
    val device: AudioDevice,
    val title: String,
    val available: Boolean
)
