/*
 * Watches the index of the last visible list item and passes each change to a LoadMoreCollector,
 * which pages in more contacts. The call suspends for as long as collection runs.
 */
package bo.cotel.sipwisemobile.ui.phonebook

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

import bo.cotel.sipwisemobile.data.phonebook.Contact

internal suspend fun loadMoreOnScroll(
    listState: LazyListState,
    viewModel: PhoneBookViewModel,
    contactsState: MutableState<List<Contact>>,
    hasMoreState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    currentPageState: MutableIntState,
    searchingState: MutableState<Boolean>,
    currentQueryState: MutableState<String>,
) {
    // snapshotFlow re-reads the layout info on snapshot changes and emits only when the index
    // differs.
    val flow = snapshotFlow {
        listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
    }
    flow.collect(
        LoadMoreCollector(
            viewModel, contactsState, hasMoreState, loadingState,
            currentPageState, searchingState, currentQueryState
        )
    )
}
