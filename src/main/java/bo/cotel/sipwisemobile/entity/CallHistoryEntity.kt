/*
 * Holds one call history row, where id defaults to 0 and nombre is optional.
 */
package bo.cotel.sipwisemobile.entity

data class CallHistoryEntity(
    val id: Long = 0,
    val numero: String,
    val nombre: String? = null,
    val tipo: Int,
    val fecha: Long,
    val duracion: Int,
    val contestada: Boolean
)
