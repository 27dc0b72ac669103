/*
 * Exposes call history and a contact map keyed by normalized number to the UI as StateFlows shared
 * in viewModelScope, and sends inserts and deletes to the repository in coroutines. Both flows
 * keep their upstream alive for five seconds after the last collector stops. To resolve a caller,
 * pass a raw number and the current contactsByNumber value to findContact.
 */
package bo.cotel.sipwisemobile.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import bo.cotel.sipwisemobile.dao.ContactDao
import bo.cotel.sipwisemobile.database.DatabaseProvider
import bo.cotel.sipwisemobile.entity.CallHistoryEntity
import bo.cotel.sipwisemobile.entity.ContactEntity
import bo.cotel.sipwisemobile.repository.CallHistoryRepository
import bo.cotel.sipwisemobile.util.ContactNumberNormalizer
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class HistoryViewModel(application: Application) : AndroidViewModel(application) {

    private val contactDao: ContactDao =
        DatabaseProvider.getDatabase(application).contactDao()
    /**
     * If two contacts share a normalized number, associateBy keeps the later one in the list.
     */
    val contactsByNumber: StateFlow<Map<String, ContactEntity>> =
        contactDao.getAllContacts()
            .map { list ->
                list.associateBy {it.numeroNormalizado }
            }
            .stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(5000),
                emptyMap()
            )

    private val repository =
        CallHistoryRepository(
            DatabaseProvider
                .getDatabase(application)
                .callHistoryDao()
        )

    // Flow único (caliente) del historial, creado al primer acceso
    val history: StateFlow<List<CallHistoryEntity>> by lazy {
        repository.history
            .stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(5000),
                emptyList()
            )
    }


    /**
     * The caller supplies the map snapshot; the number is normalized so the lookup matches the map
     * keys, and the method returns null when nothing matches.
     */
    fun findContact(numero: String, contacts: Map<String, ContactEntity>): ContactEntity? {
        val normalizado = ContactNumberNormalizer.normalize(numero)
        return contacts[normalizado]
    }

    // Insertar llamada
    fun addCall(call: CallHistoryEntity) {
        // Fire-and-forget: the job is cancelled if the ViewModel is cleared first.
        viewModelScope.launch {
            repository.insert(call)
        }
    }

    // Borrar llamada
    fun delete(call: CallHistoryEntity) {
        viewModelScope.launch {
            repository.delete(call)
        }
    }

    // Borrar todo el historial
    fun deleteAll() {
        viewModelScope.launch {
            repository.deleteAll()
        }
    }
}
