/*
 * Jumps to the first item without animation and skips the call when already there.
 */
package bo.cotel.sipwisemobile.ui.phonebook

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToTop(listState: LazyListState) {
    if (listState.firstVisibleItemIndex != 0) {
        listState.scrollToItem(0)
    }
}
