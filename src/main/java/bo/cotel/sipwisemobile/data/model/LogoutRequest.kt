package bo.cotel.sipwisemobile.data.model

/**
 * LogoutRequest.kt
 *
 * Data Transfer Object (DTO) para enviar datos al API de cierre de sesión.
 *
 * - Contiene el número telefónico (`telefono`) y el identificador del dispositivo (`device_id`).
 */
data class LogoutRequest(
    val telefono: String,
    val device_id: String
)
