/*
 * Holds one app-wide dialer number as Compose state, so readers recompose after setNumber or
 * clear.
 */
package bo.cotel.sipwisemobile.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object DialerState {
    var selectedNumber by mutableStateOf("")
        /**
         * Only setNumber and clear can write it.
         */
        private set

    fun setNumber(number: String) {
        selectedNumber = number
    }

    fun clear() {
        selectedNumber = ""
    }
}
