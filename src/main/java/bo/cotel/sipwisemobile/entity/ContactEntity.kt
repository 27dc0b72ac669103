/*
 * Holds one contact row, where id defaults to 0 and origen defaults to "MANUAL".
 */
package bo.cotel.sipwisemobile.entity

data class ContactEntity(
    val id: Long = 0,
    val nombre: String,
    val numero: String,
    val numeroNormalizado: String,
    val origen: String = "MANUAL"
)
