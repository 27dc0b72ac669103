/*
 * Body sent to login and sync; only telefono and device_id lack defaults.
 */
package bo.cotel.sipwisemobile.data.model

data class LoginRequest(
    val telefono: String,
    val device_id: String,
    val fabricante: String = "",
    val modelo: String = "",
    val android_version: String = "",
    val app_version: String = ""
)
