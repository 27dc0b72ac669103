/*
 * Immutable phone book entry; id defaults to 0 when not given.
 */
package bo.cotel.sipwisemobile.data.phonebook

data class Contact(
    val id: Long = 0,
    val nombre: String,
    val direccion: String,
    val telefono: String
)
