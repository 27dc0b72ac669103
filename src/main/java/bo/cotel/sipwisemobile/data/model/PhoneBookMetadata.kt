package bo.cotel.sipwisemobile.data.model

/**
 * PhoneBookMetadata.kt
 *
 * Data Transfer Object (DTO) con información sobre la versión del directorio telefónico.
 *
 * - Incluye la versión del directorio (`version`), la cantidad de registros (`records`),
 *   y la fecha de generación (`generated_at`).
 */
data class PhoneBookMetadata(
    val version: Int,
    val records: Int,
    val generated_at: String
)
