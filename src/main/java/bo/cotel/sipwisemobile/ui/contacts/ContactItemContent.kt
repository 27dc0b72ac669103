/*
 * Renders one row of a lazy contacts list as a white rounded card. invoke looks up the contact by
 * index, makes the whole card clickable so that it passes that contact to onNumberClick, and hands
 * the card's inner content to ContactCardContent. The four MutableState holders are passed through
 * unchanged, so the inner content writes edit and delete selections into state that the caller
 * owns and observes.
 */
package bo.cotel.sipwisemobile.ui.contacts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import bo.cotel.sipwisemobile.entity.ContactEntity

/** Card for a single contact in the contacts list; clicking it reports the contact's number. */
@Suppress("LongParameterList")
class ContactItemContent(
    private val items: List<ContactEntity>,
    private val onNumberClick: (ContactEntity) -> Unit,
    private val contactToEdit: MutableState<ContactEntity?>,
    private val editContactName: MutableState<String>,
    private val editContactNumber: MutableState<String>,
    private val contactToDelete: MutableState<ContactEntity?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within the bounds of items, or List.get throws IndexOutOfBoundsException;
        // the scope parameter is not used.
        val contact = items[index]
        // Keyed on both the callback and the contact, so the same click lambda is reused across
        // recompositions until one of them changes.
        val onClick = remember(onNumberClick, contact) { { onNumberClick(contact) } }

        Card(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        ) {
            ContactCardContent(
                contact = contact,
                contactToEdit = contactToEdit,
                editContactName = editContactName,
                editContactNumber = editContactNumber,
                contactToDelete = contactToDelete,
            ).run { invoke() }
        }
    }
}
