/*
 * Lists the outputs that a call's audio can be routed to.
 */
package bo.cotel.sipwisemobile.model

enum class AudioDevice {
    EARPIECE,
    SPEAKER,
    WIRED_HEADSET,
    BLUETOOTH
}
