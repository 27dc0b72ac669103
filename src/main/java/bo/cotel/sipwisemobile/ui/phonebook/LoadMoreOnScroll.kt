package bo.cotel.sipwisemobile.ui.phonebook

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

import bo.cotel.sipwisemobile.data.phonebook.Contact

internal suspend fun loadMoreOnScroll(
    listState: LazyListState,
    viewModel: PhoneBookViewModel,
    contactsDelegate: MutableState<List<Contact>>,
    hasMoreDelegate: MutableState<Boolean>,
    loadingDelegate: MutableState<Boolean>,
    currentPageDelegate: MutableIntState,
    searchingDelegate: MutableState<Boolean>,
    currentQueryDelegate: MutableState<String>,
) {
    // snapshotFlow emits only when the last visible index changes, not on every layout pass.
    val flow = snapshotFlow {
        listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
    }
    // snapshotFlow never completes, so this suspends until the calling coroutine is cancelled.
    flow.collect(
        LoadMoreCollector(
            viewModel, contactsDelegate, hasMoreDelegate, loadingDelegate,
            currentPageDelegate, searchingDelegate, currentQueryDelegate
        )
    )
}
