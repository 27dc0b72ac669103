/*
 * Draws one contact row: a round avatar, the contact's nombre and numero stacked beside it, and
 * edit and delete buttons at the right end. The card keeps no state of its own. It only writes
 * into the four MutableState holders passed in, so whatever reads them sees the chosen contact.
 * Because invoke is an operator extension declared inside the class, it can only be called where
 * the card and a ColumnScope are both receivers, for example with(card) { invoke() } inside a
 * Column.
 */
package bo.cotel.sipwisemobile.ui.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import bo.cotel.sipwisemobile.entity.ContactEntity

/**
 * The four MutableState fields are only assigned here, never read or reset. Clearing them after an
 * edit or delete is left to the other holders of the same state.
 */
internal class ContactCardContent(
    private val contact: ContactEntity,
    private val contactToEdit: MutableState<ContactEntity?>,
    private val editContactName: MutableState<String>,
    private val editContactNumber: MutableState<String>,
    private val contactToDelete: MutableState<ContactEntity?>
) {
    @Composable
    operator fun ColumnScope.invoke() {
                            // The Row fills the width and lays its children out left to right.
                            // Vertical centring lines up the avatar and the buttons with the
                            // middle of the two text lines.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(start = 14.dp, top = 10.dp, end = 6.dp, bottom = 10.dp),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The avatar is a 44dp circle with a fixed light fill, and the Box
                                // centres the person icon inside it.
                                Surface(
                                    modifier = Modifier.size(44.dp),
                                    shape = CircleShape,
                                    color = Color(0xFFFFE8D6)
                                ) {
                                    Box(contentAlignment = Alignment.Center) {
                                        // A null contentDescription marks the icon as decorative,
                                        // so accessibility services skip it and read the name text
                                        // instead.
                                        Icon(
                                            imageVector = Icons.Filled.Person,
                                            contentDescription = null,
                                            tint = MainText
                                        )
                                    }
                                }
                                Spacer(modifier = Modifier.width(12.dp))
                                // weight(1f) gives the text column all the width left after the
                                // avatar, spacer and buttons. This keeps both buttons pinned to
                                // the right edge however long the name is.
                                Column(
                                    modifier = Modifier.weight(1f),
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start
                                ) {
                                    Text(
                                        text = contact.nombre,
                                        color = MainText,
                                        fontWeight = FontWeight.SemiBold,
                                        style = MaterialTheme.typography.titleMedium
                                    )
                                    Spacer(modifier = Modifier.height(2.dp))
                                    Text(
                                        text = contact.numero,
                                        color = SecondaryText,
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                }
                                // remember(contact) keeps one click lambda for each contact across
                                // recompositions and builds a new one when the row gets a
                                // different contact. The click marks the contact for editing and
                                // pre-fills the name and number fields with its current values in
                                // a single handler.
                                IconButton(onClick = remember(contact) { { contactToEdit.value = contact; editContactName.value = contact.nombre; editContactNumber.value = contact.numero } }) {
                                    Icon(Icons.Filled.Edit, contentDescription = "Editar", tint = Color.Gray)
                                }
                                // This only records the contact as pending deletion; nothing is
                                // removed here.
                                IconButton(onClick = remember(contact) { { contactToDelete.value = contact } }) {
                                    Icon(Icons.Filled.Delete, contentDescription = "Eliminar", tint = Color.Red)
                                }
                            }
    }
}
