/*
 * Appends the next page of contacts once the reported last visible index nears the list end. It
 * fetches a search page while searchingState is set and a plain page otherwise. The loading flag
 * stops requests from overlapping, and the page counter advances only after a page arrives.
 */
package bo.cotel.sipwisemobile.ui.phonebook

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import bo.cotel.sipwisemobile.data.phonebook.Contact

import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreCollector(
    private val viewModel: PhoneBookViewModel,
    private val contactsState: MutableState<List<Contact>>,
    private val hasMoreState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val currentPageState: MutableIntState,
    private val searchingState: MutableState<Boolean>,
    private val currentQueryState: MutableState<String>,
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // A null index, when nothing is visible, becomes -1; this still triggers a load when the
        // list holds ten or fewer contacts.
        val lastVisible = value ?: -1
        // Load the next page once the last visible item is within 10 of the end of the list
        if (lastVisible >= contactsState.value.lastIndex - 10 && hasMoreState.value && !loadingState.value) {
            // Set before suspending so that emissions arriving during the fetch skip loading.
            loadingState.value = true
            val nextPage = currentPageState.intValue + 1
            val result = if (searchingState.value) {
                viewModel.searchPage(currentQueryState.value, nextPage)
            } else {
                viewModel.loadPage(nextPage)
            }
            contactsState.value = contactsState.value + result.contacts
            currentPageState.intValue = nextPage
            hasMoreState.value = result.hasMore
            loadingState.value = false
        }
    }
}
