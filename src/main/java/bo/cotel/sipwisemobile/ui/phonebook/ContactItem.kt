/*
 * Renders one phone-book entry as a white card, with the name, address and phone number stacked on
 * the left and a call button on the right. The button's click handler is a DialContactAction built
 * from the contact and onCallClick. It is remembered, so the same handler object is reused across
 * recompositions until the contact or the callback changes.
 */
package bo.cotel.sipwisemobile.ui.phonebook

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import bo.cotel.sipwisemobile.data.phonebook.Contact

@Composable
fun ContactItem(
    contact: Contact,
    onCallClick: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        // The end padding is smaller than the start because the IconButton brings its own space
        // around the icon.
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 14.dp, top = 10.dp, end = 6.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column the width left after the button, so long names or
            // addresses wrap instead of pushing the button off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = contact.nombre,
                    color = Color(0xFF424242),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )
                // The address and phone lines share the secondary grey. Only the phone uses the
                // larger bodyMedium style.
                Text(contact.direccion, color = Color(0xFF757575), style = MaterialTheme.typography.bodySmall)
                Text(contact.telefono, color = Color(0xFF757575), style = MaterialTheme.typography.bodyMedium)
            }
            // Both contact and onCallClick are remember keys, so a changed contact or callback
            // builds a new action. A stale action would otherwise dial the old entry. The value is
            // passed as onClick, so it must be callable as () -> Unit.
            IconButton(onClick = remember(contact, onCallClick) { DialContactAction(contact, onCallClick) }) {
                // contentDescription gives screen readers a label for the icon-only button.
                Icon(Icons.Filled.Call, contentDescription = "Llamar", tint = Color(0xFFF58220))
            }
        }
    }
}
