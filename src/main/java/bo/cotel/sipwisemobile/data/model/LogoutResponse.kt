package bo.cotel.sipwisemobile.data.model

/**
 * LogoutResponse.kt
 *
 * Data Transfer Object (DTO) para recibir la respuesta del API al hacer logout.
 *
 * - Contiene un estado (`status`) y un mensaje (`message`).
 */
data class LogoutResponse(
    val status: String,
    val message: String
)
