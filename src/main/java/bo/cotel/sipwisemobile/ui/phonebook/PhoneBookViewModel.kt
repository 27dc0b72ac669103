/*
 * Holds the phone book's data access and the state of a manual guide update. Page loads and
 * searches go straight to PhoneBookRepository and return on the caller's thread. updatePhoneBook
 * runs PhoneBookSyncManager.sync in viewModelScope and reports through updating and updateMessage,
 * which are Compose state with private setters. The bundled installer runs in init, before any
 * page is read.
 */
package bo.cotel.sipwisemobile.ui.phonebook

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import bo.cotel.sipwisemobile.data.phonebook.PhoneBookRepository
import bo.cotel.sipwisemobile.data.phonebook.PhoneBookResult
import bo.cotel.sipwisemobile.database.PhoneBookInstaller
import bo.cotel.sipwisemobile.service.PhoneBookSyncManager
import bo.cotel.sipwisemobile.service.PhoneBookSyncResult
import kotlinx.coroutines.launch

class PhoneBookViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = PhoneBookRepository(application)

    /**
     * True while a sync coroutine is running; the screen reads it to show progress.
     */
    var updating by mutableStateOf(false)
        private set

    /**
     * null means no message. A result text stays until clearUpdateMessage is called.
     */
    var updateMessage by mutableStateOf<String?>(null)
        private set

    init {
        // The bundled guia.db is copied into filesDir before the screen reads the first page.
        PhoneBookInstaller(application).installIfNeeded()
    }

    fun loadPage(page: Int): PhoneBookResult = repository.getContactsPage(page)

    fun searchPage(query: String, page: Int): PhoneBookResult = repository.searchContactsPage(query, page)

    fun updatePhoneBook() {
        // viewModelScope cancels the sync when the ViewModel is cleared.
        viewModelScope.launch {
            updating = true
            // The when is an expression over the enum, so it must cover every PhoneBookSyncResult
            // value, and each one maps to a user message.
            updateMessage = when (PhoneBookSyncManager(getApplication()).sync()) {
                PhoneBookSyncResult.UPDATED -> "Guía actualizada"
                PhoneBookSyncResult.ALREADY_UP_TO_DATE -> "La guía ya está actualizada"
                PhoneBookSyncResult.SERVER_UNAVAILABLE -> "Servidor no disponible"
                PhoneBookSyncResult.DOWNLOAD_ERROR -> "Error al descargar la guía"
            }
            updating = false
        }
    }

    /**
     * Resets to null so the next sync result appears as a new value.
     */
    fun clearUpdateMessage() {
        updateMessage = null
    }
}
