package bo.cotel.sipwisemobile.ui.phonebook

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import bo.cotel.sipwisemobile.data.phonebook.Contact

import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreCollector(
    private val viewModel: PhoneBookViewModel,
    private val contactsDelegate: MutableState<List<Contact>>,
    private val hasMoreDelegate: MutableState<Boolean>,
    private val loadingDelegate: MutableState<Boolean>,
    private val currentPageDelegate: MutableIntState,
    private val searchingDelegate: MutableState<Boolean>,
    private val currentQueryDelegate: MutableState<String>,
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // A null index (nothing laid out) becomes -1, which still passes the threshold while the
        // list holds ten or fewer items.
        val lastVisible = value ?: -1
        // Load the next page once the last visible item is within 10 of the end of the list
        if (lastVisible >= contactsDelegate.value.lastIndex - 10 && hasMoreDelegate.value && !loadingDelegate.value) {
            // Set before the suspending request, so the check above skips further loads until this
            // page arrives.
            loadingDelegate.value = true
            val nextPage = currentPageDelegate.intValue + 1
            // Search and plain paging share one page counter.
            val result = if (searchingDelegate.value) {
                viewModel.searchPage(currentQueryDelegate.value, nextPage)
            } else {
                viewModel.loadPage(nextPage)
            }
            contactsDelegate.value = contactsDelegate.value + result.contacts
            // The page advances only after its contacts are appended.
            currentPageDelegate.intValue = nextPage
            hasMoreDelegate.value = result.hasMore
            loadingDelegate.value = false
        }
    }
}
