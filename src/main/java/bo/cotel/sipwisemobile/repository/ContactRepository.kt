/*
 * Wraps ContactDao with validation: names are trimmed and numbers normalized before lookups and
 * writes, and blank results are refused. Create and update both keep normalized numbers unique by
 * checking the DAO first. They report success as a Boolean based on the insert row id or the
 * update and delete counts, and importContact reuses createContact with a different origen tag.
 */
package bo.cotel.sipwisemobile.repository

import bo.cotel.sipwisemobile.dao.ContactDao
import bo.cotel.sipwisemobile.entity.ContactEntity
import bo.cotel.sipwisemobile.util.ContactNumberNormalizer
import kotlinx.coroutines.flow.Flow

class ContactRepository(
    private val contactDao: ContactDao
) {

    fun getAllContacts(): Flow<List<ContactEntity>> {
        return contactDao.getAllContacts()
    }

    fun searchContacts(query: String): Flow<List<ContactEntity>> {
        // Wraps the trimmed query in % wildcards, so " ana " becomes %ana% for a contains-style
        // LIKE match.
        return contactDao.searchContacts("%${query.trim()}%")
    }

    suspend fun findByNumber(numero: String): ContactEntity? {
        val numeroNormalizado = ContactNumberNormalizer.normalize(numero)

        if (numeroNormalizado.isBlank()) {
            return null
        }

        return contactDao.findByNormalizedNumber(
            numeroNormalizado = numeroNormalizado
        )
    }

    suspend fun createContact(
        nombre: String,
        numero: String,
        origen: String = "MANUAL"
    ): Boolean {
        val nombreLimpio = nombre.trim()
        val numeroNormalizado = ContactNumberNormalizer.normalize(numero)

        if (nombreLimpio.isBlank() || numeroNormalizado.isBlank()) {
            return false
        }

        val existe = contactDao.existsByNormalizedNumber(
            numeroNormalizado = numeroNormalizado
        )

        // A number already stored in normalized form is rejected rather than inserted twice.
        if (existe) {
            return false
        }

        // Both numero and numeroNormalizado hold the normalized form, so the raw input text is not
        // kept.
        val contacto = ContactEntity(
            nombre = nombreLimpio,
            numero = numeroNormalizado,
            numeroNormalizado = numeroNormalizado,
            origen = origen
        )

        // An insert row id of -1 is treated as failure.
        return contactDao.insert(contacto) != -1L
    }

    suspend fun updateContact(
        contact: ContactEntity,
        nombre: String,
        numero: String
    ): Boolean {
        val nombreLimpio = nombre.trim()
        val numeroNormalizado = ContactNumberNormalizer.normalize(numero)

        if (nombreLimpio.isBlank() || numeroNormalizado.isBlank()) {
            return false
        }

        val existente = contactDao.findByNormalizedNumber(
            numeroNormalizado = numeroNormalizado
        )

        // A match on the same id is allowed, so saving a contact with its own unchanged number
        // still succeeds.
        if (existente != null && existente.id != contact.id) {
            return false
        }

        val contactoActualizado = contact.copy(
            nombre = nombreLimpio,
            numero = numeroNormalizado,
            numeroNormalizado = numeroNormalizado
        )

        return contactDao.update(contactoActualizado) > 0
    }

    suspend fun deleteContact(contact: ContactEntity): Boolean {
        return contactDao.delete(contact) > 0
    }

    suspend fun importContact(nombre: String, numero: String): Boolean {
        return createContact(
            nombre = nombre,
            numero = numero,
            origen = "TELEFONO"
        )
    }
}
