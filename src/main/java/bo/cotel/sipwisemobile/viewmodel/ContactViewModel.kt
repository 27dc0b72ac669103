/*
 * Backs a contacts screen with a searchable list of stored contacts, create, update, delete and
 * lookup calls that pass straight to ContactRepository, and a bulk import from the device address
 * book. The list follows a search-text flow and switches between the full list and a filtered
 * query whenever the text changes. Writes run in viewModelScope and report success through a
 * callback. Import reads the phone provider on the IO dispatcher and returns its counts on the
 * main thread.
 */
package bo.cotel.sipwisemobile.viewmodel

import android.app.Application
import android.content.Context
import android.database.Cursor
import android.provider.ContactsContract
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import bo.cotel.sipwisemobile.database.DatabaseProvider
import bo.cotel.sipwisemobile.entity.ContactEntity
import bo.cotel.sipwisemobile.repository.ContactRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ContactViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = ContactRepository(
        DatabaseProvider.getDatabase(application).contactDao()
    )

    private val searchQuery = MutableStateFlow("")

    /**
     * flatMapLatest cancels the previous query's flow when the text changes, so only the newest
     * query's rows reach the list. WhileSubscribed(5000) keeps the upstream alive five seconds
     * after the last collector leaves, which covers a brief gap such as a rotation. emptyList() is
     * shown until the first emission. Whitespace-only text such as "  " counts as no filter.
     */
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    val contacts: StateFlow<List<ContactEntity>> = searchQuery
        .flatMapLatest { query ->
            if (query.isBlank()) repository.getAllContacts()
            else repository.searchContacts(query)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * MutableStateFlow skips a value equal to the current one, so repeating the same text starts
     * no new query.
     */
    fun search(query: String) {
        searchQuery.value = query
    }

    fun createContact(nombre: String, numero: String, onResult: (Boolean) -> Unit) {
        // If the ViewModel is cleared before the repository call finishes, the job is cancelled
        // and onResult is never called.
        viewModelScope.launch {
            val result = repository.createContact(nombre, numero)
            onResult(result)
        }
    }

    fun updateContact(contact: ContactEntity, nombre: String, numero: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            val result = repository.updateContact(contact, nombre, numero)
            onResult(result)
        }
    }

    fun deleteContact(contact: ContactEntity, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            val result = repository.deleteContact(contact)
            onResult(result)
        }
    }

    /**
     * Suspends, so the caller must provide the coroutine.
     */
    suspend fun findByNumber(numero: String): ContactEntity? {
        return repository.findByNumber(numero)
    }

    // ========== IMPORTAR DESDE TELÉFONO ==========

    data class ImportResult(
        val imported: Int,
        val duplicates: Int,
        val omitted: Int
    )

    fun importPhoneContacts(context: Context, onResult: (ImportResult) -> Unit) {
        // The provider is read off the main thread; the result is handed back on it.
        viewModelScope.launch(Dispatchers.IO) {
            var imported = 0
            var duplicates = 0
            var omitted = 0

            val resolver = context.contentResolver
            val cursor: Cursor? = resolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
                ),
                null,
                null,
                "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} ASC"
            )

            // A null cursor skips the loop, and zeros are still reported. use closes the cursor
            // even if a row throws.
            cursor?.use {
                val nameIdx = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                val phoneIdx = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)

                while (it.moveToNext()) {
                    // A missing column yields an empty value
                    val nombre = if (nameIdx >= 0) it.getString(nameIdx)?.trim() ?: "" else ""
                    val numero = if (phoneIdx >= 0) it.getString(phoneIdx)?.trim() ?: "" else ""

                    // Each Phone row is one number, so a contact with two numbers is processed
                    // twice.
                    if (nombre.isBlank() || numero.isBlank()) {
                        omitted++
                        continue
                    }

                    // A false result is counted as a duplicate. For example, five rows with one
                    // blank number and one number already stored give imported 3, duplicates 1,
                    // omitted 1.
                    val saved = repository.importContact(nombre, numero)
                    if (saved) {
                        imported++
                    } else {
                        duplicates++
                    }
                }
            }

            // Switching to Main lets the callback update the UI directly.
            withContext(Dispatchers.Main) { onResult(ImportResult(imported, duplicates, omitted)) }
        }
    }
}
