/*
 * Names the five states a login request can report.
 */
package bo.cotel.sipwisemobile.viewmodel

enum class LoginRequestState {
    INITIAL,
    PENDING,
    TIMEOUT,
    REJECTED,
    APPROVED
}
