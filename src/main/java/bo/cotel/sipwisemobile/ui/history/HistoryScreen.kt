/*
 * Shows the call history as cards, or a placeholder line when the list is empty. history and
 * contactsByNumber are collected from HistoryViewModel as lifecycle-aware state, so the list
 * recomposes when either changes. Each card gets an icon, colour and label from tipo, the contact
 * found by findContact and a formatted date. Tapping a card passes the number to onDial. Its
 * delete button calls delete on the view model, and onSaveContact is passed on to the card
 * content.
 */
package bo.cotel.sipwisemobile.ui.history

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.automirrored.filled.CallMissed
import androidx.compose.material.icons.automirrored.filled.CallReceived
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import bo.cotel.sipwisemobile.viewmodel.HistoryViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun HistoryScreen(
    onDial: (String) -> Unit,
    onSaveContact: (String) -> Unit,
    historyViewModel: HistoryViewModel = viewModel()
) {
    // collectAsStateWithLifecycle only collects while the screen's lifecycle is at least started.
    val history by historyViewModel.history.collectAsStateWithLifecycle()
    val contactsByNumber by historyViewModel.contactsByNumber.collectAsStateWithLifecycle()
    // fecha is read as epoch milliseconds through Date(Long) and shown as day/month/year with
    // 24-hour time in the device's default time zone.
    val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F5F5))
    ) {
        Text(
            text = "Historial",
            modifier = Modifier.padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 14.dp),
            color = Color(0xFFF58220),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.headlineSmall
        )

        // When the list is empty, only the placeholder is composed and the LazyColumn is left out.
        if (history.isEmpty()) {
            Text(
                text = "No hay llamadas registradas",
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 50.dp),
                color = Color(0xFF757575),
                style = MaterialTheme.typography.bodyLarge
            )
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp),
                contentPadding = PaddingValues(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Keying items by id keeps each row's composition with its call when rows are
                // added or deleted; the ids have to be unique in the list.
                items(history, key = { it.id }) { call ->
                    // tipo as LinphoneManager stores it: 0 entrante, 1 saliente, 2 perdida,
                    // 3 rechazada.
                    val (icon, iconColor, tipo) = when (call.tipo) {
                        // Any tipo other than 0, 1 or 2 reaches else, so an unknown value is shown
                        // as Rechazada in grey.
                        0 -> Triple(Icons.AutoMirrored.Filled.CallReceived, Color(0xFF2E7D32), "Entrante")
                        1 -> Triple(Icons.AutoMirrored.Filled.CallMade, Color(0xFFF58220), "Saliente")
                        2 -> Triple(Icons.AutoMirrored.Filled.CallMissed, Color(0xFFC62828), "Perdida")
                        else -> Triple(Icons.Filled.CallEnd, Color(0xFF757575), "Rechazada")
                    }
                    // Tapping the card dials the number as stored.
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onDial(call.numero) },
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                // contactsByNumber is passed in on each recomposition, so the
                                // lookup reruns with the newest map when contacts change.
                                CallHistoryCardContent(
                                    icon = icon,
                                    iconColor = iconColor,
                                    contact = historyViewModel.findContact(call.numero, contactsByNumber),
                                    call = call,
                                    onSaveContact = onSaveContact,
                                    tipo = tipo,
                                    fecha = dateFormat.format(Date(call.fecha))
                                )
                            }
                            // The button handles its own click, so tapping delete does not also
                            // fire the card's onDial.
                            IconButton(onClick = { historyViewModel.delete(call) }) {
                                Icon(Icons.Filled.Delete, contentDescription = "Eliminar", tint = Color(0xFFC62828))
                            }
                        }
                    }
                }
            }
        }
    }
}
