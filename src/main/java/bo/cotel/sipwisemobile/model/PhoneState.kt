/*
 * Names the states a phone call can be in, from idle to error.
 */
package bo.cotel.sipwisemobile.model

enum class PhoneState {
    IDLE,
    RINGING,
    OUTGOING,
    CONNECTED,
    HOLD,
    ENDED,
    ERROR
}
