/*
 * Renders one call-history card row: a light-grey circle holding the tinted icon, then a column of
 * text lines. Whether a contact matched the call decides the top lines. With a contact, its name
 * is the bold title and the number sits below. Without one, the number becomes the title, and a
 * text button passes that number to onSaveContact. As a ColumnScope extension, it can only be
 * called inside a Column.
 */
package bo.cotel.sipwisemobile.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import bo.cotel.sipwisemobile.entity.CallHistoryEntity
import bo.cotel.sipwisemobile.entity.ContactEntity

/**
 * tipo and fecha are shown exactly as passed, with no formatting done here.
 */
@Composable
fun ColumnScope.CallHistoryCardContent(
    icon: ImageVector,
    iconColor: Color,
    contact: ContactEntity?,
    call: CallHistoryEntity,
    onSaveContact: (String) -> Unit,
    tipo: String,
    fecha: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed 44 dp circle; the inner Box fills it so the icon sits centred regardless of icon
        // size.
        Surface(
            modifier = Modifier.size(44.dp),
            shape = CircleShape,
            color = Color(0xFFF5F5F5),
        ) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // A null contentDescription leaves the icon unlabelled for screen readers, so the
                // text lines must carry the meaning.
                Icon(imageVector = icon, contentDescription = null, tint = iconColor)
            }
        }
        Spacer(modifier = Modifier.width(14.dp))
        Column {
            // Only the unmatched branch offers the save button.
            if (contact != null) {
                Text(
                    text = contact.nombre,
                    color = Color(0xFF424242),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = call.numero,
                    color = Color(0xFF757575),
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                Text(
                    text = call.numero,
                    color = Color(0xFF424242),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Unknown number: offer to save it as a contact
                val onClick = remember(onSaveContact, call) { { onSaveContact(call.numero) } }
                // remember keyed on onSaveContact and call keeps the same lambda across
                // recompositions until either input changes.
                TextButton(
                    onClick = onClick,
                    contentPadding = PaddingValues(0.dp),
                ) {
                    Text(text = "Guardar contacto")
                }
            }
            // Coloured with iconColor so this label matches the icon tint.
            Text(
                text = tipo,
                color = iconColor,
                style = MaterialTheme.typography.bodyMedium,
            )
            // duracion is shown as a raw count with an "s" suffix: a duracion of 125 shows as
            // fecha followed by " · 125 s", with no conversion to minutes.
            Text(
                text = fecha + " · " + call.duracion + " s",
                color = Color(0xFF757575),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
