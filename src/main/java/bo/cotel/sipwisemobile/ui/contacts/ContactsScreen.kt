/*
 * Builds the contact book screen in Compose. The screen has a search field, buttons to add or
 * import contacts, an empty-state message or a lazy list of contact cards, and four modal dialogs.
 * The contact list is collected from ContactViewModel, and every keystroke in the search field is
 * also passed to the view model's search, so the rendered list is whatever the view model emits
 * for that text. Create, update, delete and import go through view model methods that report back
 * through callbacks; those callbacks close dialogs, show toasts or fill the import summary. Each
 * dialog is driven by its own remembered state: a true flag or a non-null value shows it, and
 * resetting that value closes it.
 */
package bo.cotel.sipwisemobile.ui.contacts

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import bo.cotel.sipwisemobile.entity.ContactEntity
import bo.cotel.sipwisemobile.viewmodel.ContactViewModel

/**
 * Brand accent used for the title, buttons, focused field borders, avatar initials and icons.
 */
private val CotelOrange = Color(0xFFF58220)
private val ScreenBackground = Color(0xFFF5F5F5)
/**
 * MainText and SecondaryText are internal rather than private, so other files in the same module
 * can use them.
 */
internal val MainText = Color(0xFF424242)
internal val SecondaryText = Color(0xFF757575)
private val DeleteRed = Color(0xFFC62828)

@Composable
fun ContactsScreen(
    onNumberClick: (String) -> Unit,
    initialNumber: String? = null,
    onInitialNumberConsumed: () -> Unit = {},
    contactViewModel: ContactViewModel = viewModel()
) {
    // Captured once per composition and used for toasts, the permission check and both
    // importPhoneContacts calls.
    val context = LocalContext.current
    // Null means no import summary is pending; a non-null string opens the summary dialog at the
    // bottom of the screen and becomes its body text.
    var importResultText by remember { mutableStateOf<String?>(null) }

    // The launcher is registered during composition because rememberLauncherForActivityResult
    // cannot be called from a click handler. The import button below only launches it, and this
    // callback runs with the user's grant decision.
    val contactsPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // Uses the same summary format as the already-granted path in the import button. For
            // example, a result of 5 imported, 2 duplicates and 1 omitted gives three lines:
            // "Importados: 5", "Duplicados: 2" and "Omitidos: 1".
            contactViewModel.importPhoneContacts(context) { result ->
                importResultText = "Importados: ${result.imported}\nDuplicados: ${result.duplicates}\nOmitidos: ${result.omitted}"
            }
        } else {
            // When permission is denied, nothing is imported and no summary dialog appears; only
            // this long toast explains why.
            Toast.makeText(
                context,
                "Se necesita permiso para importar contactos",
                Toast.LENGTH_LONG
            ).show()
        }
    }
    // Collection runs only while the lifecycle is at least STARTED. Each new list emitted by the
    // view model recomposes the screen, including after create, update, delete or import.
    val contacts by contactViewModel.contacts.collectAsStateWithLifecycle()

    // A local copy of the query is kept so the text field shows what was typed and the empty state
    // can pick its message. The view model receives the same text separately in onValueChange.
    var search by remember { mutableStateOf("") }
    // The add-contact dialog is shown while this flag is true. Its two fields are held below so
    // they survive recomposition while the dialog is open.
    var showNewContactDialog by remember { mutableStateOf(false) }
    var newContactName by remember { mutableStateOf("") }
    var newContactNumber by remember { mutableStateOf("") }

    // Keyed on initialNumber, so this runs on first composition and again whenever the value
    // changes. A null or blank value does nothing. A real number opens the add dialog with the
    // number prefilled and an empty name. The consumed callback lets the caller clear the value.
    // Passing the same number again without it changing first does not rerun the effect.
    LaunchedEffect(initialNumber) {
        if (!initialNumber.isNullOrBlank()) {
            newContactName = ""
            newContactNumber = initialNumber
            showNewContactDialog = true
            onInitialNumberConsumed()
        }
    }

    // The edit fields are separate copies, so typing never touches the entity itself. The entity
    // is handed unchanged to updateContact together with the new values.
    var contactToEdit by remember { mutableStateOf<ContactEntity?>(null) }
    var editContactName by remember { mutableStateOf("") }
    var editContactNumber by remember { mutableStateOf("") }

    // Non-null only between tapping a row's delete icon and confirming or cancelling the dialog;
    // deletion itself happens only on confirm.
    var contactToDelete by remember { mutableStateOf<ContactEntity?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ScreenBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Agenda",
            modifier = Modifier.padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 14.dp),
            color = CotelOrange,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.headlineSmall
        )

        // Both the local state and the view model are updated on every change. If only the view
        // model were updated, the field would not show the typed text; if only the local state
        // were updated, the list would not filter.
        OutlinedTextField(
            value = search,
            onValueChange = {
                search = it
                contactViewModel.search(it)
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            placeholder = { Text("Buscar contacto") },
            leadingIcon = {
                Icon(
                    imageVector = Icons.Default.Search,
                    contentDescription = null
                )
            },
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
                cursorColor = CotelOrange,
                focusedBorderColor = CotelOrange,
                focusedLabelColor = CotelOrange
            )
        )

        Spacer(modifier = Modifier.height(12.dp))

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The fields are cleared first, so text left from a cancelled dialog or from a
            // consumed initialNumber does not prefill a fresh contact.
            Button(
                onClick = {
                    newContactName = ""
                    newContactNumber = ""
                    showNewContactDialog = true
                },
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = CotelOrange,
                    contentColor = Color.White
                )
            ) {
                Text("Agregar contacto")
            }

            // Checks READ_CONTACTS at tap time. If it is already granted, the import runs
            // immediately. Otherwise the launcher asks for it, and the import runs later in the
            // launcher callback, only if the user grants it.
            OutlinedButton(
                onClick = {
                    val permissionGranted = ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.READ_CONTACTS
                    ) == PackageManager.PERMISSION_GRANTED

                    if (permissionGranted) {
                        contactViewModel.importPhoneContacts(context) { result ->
                            importResultText = "Importados: ${result.imported}\nDuplicados: ${result.duplicates}\nOmitidos: ${result.omitted}"
                        }
                    } else {
                        contactsPermissionLauncher.launch(Manifest.permission.READ_CONTACTS)
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = CotelOrange
                )
            ) {
                Text("Importar agenda")
            }
        }

        Spacer(modifier = Modifier.height(14.dp))

        // An empty list can mean either no contacts at all or a search that matched nothing. The
        // branch cannot tell these apart, so the message below decides using the local search
        // text.
        if (contacts.isEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 50.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Surface(
                    modifier = Modifier.size(72.dp),
                    shape = CircleShape,
                    color = Color.White
                ) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.Person,
                            contentDescription = null,
                            tint = CotelOrange
                        )
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                // A blank query, including whitespace only, counts as "no contacts". Any other
                // text with an empty list counts as "no matches".
                Text(
                    text = if (search.isBlank()) {
                        "No tienes contactos en la agenda"
                    } else {
                        "No se encontraron contactos"
                    },
                    color = SecondaryText,
                    style = MaterialTheme.typography.bodyLarge
                )

                // The create-or-import hint is shown only when the agenda itself is empty, not
                // when a search found nothing.
                if (search.isBlank()) {
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = "Crea un contacto o importa los contactos de tu teléfono.",
                        color = Color(0xFF9E9E9E),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        } else {
            // fillMaxSize lets the list take the rest of the column's height below the buttons.
            // The bottom content padding keeps the last card clear of the screen edge when
            // scrolled to the end.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp),
                contentPadding = PaddingValues(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Keying by id keeps each row's identity stable when the list is filtered or
                // reordered. Ids must be unique within the list, because LazyColumn rejects
                // duplicate keys.
                items(contacts, key = { it.id }) { contact ->
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(18.dp),
                        color = Color.White,
                        tonalElevation = 0.dp,
                        shadowElevation = 1.dp
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 14.dp, top = 6.dp, bottom = 6.dp, end = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(56.dp)
                                    .clip(CircleShape)
                                    .background(Color(0xFFFFD7C0)),
                                contentAlignment = Alignment.Center
                            ) {
                                // The avatar letter is the first character after trimming,
                                // uppercased. For example, "  maría" becomes "M". An empty or
                                // all-space name gives an empty string, which leaves a blank
                                // circle.
                                Text(
                                    text = contact.nombre.trim().take(1).uppercase(),
                                    color = CotelOrange,
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.titleSmall
                                )
                            }

                            // weight(1f) makes the text column fill the space between the avatar
                            // and the action icons. Long names then wrap to two lines and
                            // ellipsize instead of pushing the icons off the card.
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(top = 5.dp, bottom = 4.dp)
                            ) {
                                Text(
                                    text = contact.nombre,
                                    color = MainText,
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.titleSmall,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis
                                )

                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // An empty grey rounded rectangle, 24 by 18 dp, drawn to the
                                    // left of the number. It has no content.
                                    Surface(
                                        modifier = Modifier
                                            .size(width = 24.dp, height = 18.dp)
                                            .width(24.dp),
                                        color = Color(0xFFBDBDBD),
                                        shape = RoundedCornerShape(2.dp)
                                    ) {}

                                    Text(
                                        text = contact.numero,
                                        color = SecondaryText,
                                        style = MaterialTheme.typography.bodyMedium,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                            }

                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(0.dp)
                            ) {
                                // The row's current name and number are copied into the edit
                                // fields before the dialog opens, so the dialog starts with the
                                // stored values.
                                IconButton(
                                    onClick = {
                                        contactToEdit = contact
                                        editContactName = contact.nombre
                                        editContactNumber = contact.numero
                                    }
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.Edit,
                                        contentDescription = "Editar contacto",
                                        tint = CotelOrange
                                    )
                                }

                                // Only records which contact to delete; this opens the
                                // confirmation dialog further down.
                                IconButton(
                                    onClick = { contactToDelete = contact }
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.Delete,
                                        contentDescription = "Eliminar contacto",
                                        tint = DeleteRed
                                    )
                                }

                                // The stored number is passed to the caller exactly as saved, with
                                // no trimming or formatting.
                                IconButton(
                                    onClick = { onNumberClick(contact.numero) }
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.Call,
                                        contentDescription = "Llamar",
                                        tint = CotelOrange
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    if (showNewContactDialog) {
        // Tapping outside the dialog and pressing Cancelar both just hide it. The typed text stays
        // in state until the add button or a new initialNumber clears or replaces it.
        AlertDialog(
            onDismissRequest = { showNewContactDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        contactViewModel.createContact(
                            newContactName,
                            newContactNumber
                        ) { success ->
                            if (success) {
                                // The dialog closes only after the view model reports success. On
                                // a false result it stays open with the entered values, so the
                                // user can change the number and retry.
                                showNewContactDialog = false
                                Toast.makeText(
                                    context,
                                    "Contacto guardado",
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                // Every false result from createContact shows this
                                // duplicate-number message. The callback receives no other reason.
                                Toast.makeText(
                                    context,
                                    "El número ya existe en la agenda",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    },
                    enabled = newContactName.isNotBlank() && newContactNumber.isNotBlank()
                ) {
                    // The button is enabled only when both fields contain a non-whitespace
                    // character. For example, a name of "   " keeps Guardar disabled.
                    Text("Guardar")
                }
            },
            dismissButton = {
                TextButton(onClick = { showNewContactDialog = false }) {
                    Text("Cancelar")
                }
            },
            title = {
                Text("Nuevo contacto")
            },
            text = {
                Column {
                    OutlinedTextField(
                        value = newContactName,
                        onValueChange = { newContactName = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Nombre") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp)
                    )

                    Spacer(modifier = Modifier.height(12.dp))

                    OutlinedTextField(
                        value = newContactNumber,
                        onValueChange = { newContactNumber = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Número SIP") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp)
                    )
                }
            }
        )
    }

    // The dialog exists only while contactToEdit is non-null. selectedContact is the entity
    // captured when the edit icon was tapped, even if the list has refreshed since.
    contactToEdit?.let { selectedContact ->
        AlertDialog(
            onDismissRequest = { contactToEdit = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        contactViewModel.updateContact(
                            selectedContact,
                            editContactName,
                            editContactNumber
                        ) { success ->
                            if (success) {
                                // Clearing contactToEdit closes the dialog. The edit field values
                                // stay behind, but the edit icon overwrites them the next time it
                                // is tapped.
                                contactToEdit = null
                                Toast.makeText(context, "Contacto actualizado", Toast.LENGTH_SHORT).show()
                            } else {
                                // As with creation, any false result from updateContact is
                                // reported as a duplicate number, and the dialog stays open for
                                // correction.
                                Toast.makeText(
                                    context,
                                    "El número ya existe en la agenda",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    },
                    enabled = editContactName.isNotBlank() && editContactNumber.isNotBlank()
                ) {
                    // Uses the same non-blank rule as the add dialog, applied to the edited
                    // values.
                    Text("Guardar")
                }
            },
            dismissButton = {
                TextButton(onClick = { contactToEdit = null }) {
                    Text("Cancelar")
                }
            },
            title = { Text("Editar contacto") },
            text = {
                Column {
                    OutlinedTextField(
                        value = editContactName,
                        onValueChange = { editContactName = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Nombre") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp)
                    )

                    Spacer(modifier = Modifier.height(12.dp))

                    OutlinedTextField(
                        value = editContactNumber,
                        onValueChange = { editContactNumber = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Número SIP") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp)
                    )
                }
            }
        )
    }

    // The confirmation names the contact held in contactToDelete. Cancelling or dismissing only
    // clears that state and leaves the contact untouched.
    contactToDelete?.let { selectedContact ->
        AlertDialog(
            onDismissRequest = { contactToDelete = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        contactViewModel.deleteContact(selectedContact) { success ->
                            if (success) {
                                // On success, clearing the state closes the dialog. On failure the
                                // dialog stays open, so the user can retry or cancel.
                                contactToDelete = null
                                Toast.makeText(context, "Contacto eliminado", Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(context, "No se pudo eliminar el contacto", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                ) {
                    Text("Eliminar")
                }
            },
            dismissButton = {
                TextButton(onClick = { contactToDelete = null }) {
                    Text("Cancelar")
                }
            },
            title = { Text("Eliminar contacto") },
            text = {
                Text(
                    text = "¿Deseas eliminar a ${selectedContact.nombre} de la agenda?"
                )
            }
        )
    }

    // Both dismissing and pressing Aceptar set the text back to null, which removes the dialog. A
    // later import sets new text and shows it again.
    importResultText?.let { result ->
        AlertDialog(
            onDismissRequest = { importResultText = null },
            confirmButton = {
                TextButton(onClick = { importResultText = null }) {
                    Text("Aceptar")
                }
            },
            title = { Text("Agenda importada") },
            text = { Text(result) }
        )
    }
}
