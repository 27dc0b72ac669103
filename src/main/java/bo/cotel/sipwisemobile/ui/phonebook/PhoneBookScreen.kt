/*
 * Shows a paged, searchable phone book list, with a menu to start a guide update and dialogs for
 * guide details and update results. The list lives in remembered composition state (contacts,
 * currentPage, hasMore and the search flags), filled synchronously from the view model's loadPage
 * and searchPage. Typing resets to page 0 and replaces the list, reaching the last item appends
 * the next page, and a non-null update message reloads page 0 under the current search. Version
 * and last-update values come from PhoneBookPreferences. The result dialog clears the view model's
 * message, so a later update can open it again.
 */
package bo.cotel.sipwisemobile.ui.phonebook

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import bo.cotel.sipwisemobile.data.phonebook.Contact
import bo.cotel.sipwisemobile.storage.PhoneBookPreferences

/**
 * The opt-in is needed because CenterAlignedTopAppBar and TopAppBarDefaults are experimental
 * Material 3 APIs. The two callbacks take no arguments, so the screen only signals back navigation
 * or a request to open the dialer.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhoneBookScreen(
    onBackClick: () -> Unit,
    onOpenDialer: () -> Unit
) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so the update
    // state below survives recomposition. The plain remember values do not survive a configuration
    // change, so after one the list restarts from page 0.
    val viewModel: PhoneBookViewModel = viewModel()

    // remember runs loadPage(0) only on the first composition, synchronously. Later pages and
    // searches replace or extend this value through the callbacks and effects below.
    var contacts by remember { mutableStateOf(viewModel.loadPage(0).contacts) }
    var currentPage by remember { mutableIntStateOf(0) }
    var isSearching by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    // This starts true and does not take the first page's hasMore. It is cleared when a search or
    // reload response says so, or when a later page comes back empty.
    var hasMore by remember { mutableStateOf(true) }
    var isLoadingMore by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    var query by remember { mutableStateOf("") }
    var showMenu by remember { mutableStateOf(false) }
    var showDialog by remember { mutableStateOf(false) }
    var showResultDialog by remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Built once per composition, from the Application object the view model holds rather than
    // from an Activity.
    val prefs = remember { PhoneBookPreferences(viewModel.getApplication()) }
    // Re-read each time the info dialog is opened or closed
    var version by remember(showDialog) { mutableIntStateOf(prefs.getVersion()) }
    var lastUpdate by remember(showDialog) { mutableStateOf(prefs.getLastUpdate()) }
    // Recomputed on each recomposition from the values re-read above. For example, version 0 gives
    // "Sin guía instalada" whatever lastUpdate holds. Version 3 with any lastUpdate other than
    // "Nunca" gives "✔ Actualizada".
    val status = when {
        version != 0 && lastUpdate != "Nunca" -> "✔ Actualizada"
        else -> "Sin guía instalada"
    }

    Scaffold(
        topBar = {
            Column {
                CenterAlignedTopAppBar(
                    title = {
                        Text("Guía telefónica")
                    },
                    navigationIcon = {
                        IconButton(onClick = onBackClick) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
                        }
                    },
                    actions = {
                        Box(
                            contentAlignment = Alignment.TopStart
                        ) {
                            // The Box gives the DropdownMenu an anchor, so the menu opens at the
                            // overflow button.
                            IconButton(onClick = { showMenu = true }) {
                                Icon(Icons.Default.MoreVert, contentDescription = "Más opciones")
                            }

                            DropdownMenu(
                                expanded = showMenu,
                                onDismissRequest = { showMenu = false }
                            ) {
                                DropdownMenuItem(
                                    text = {
                                        Row(
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            // While viewModel.updating is true, the label becomes
                                            // a small spinner with a progress text, the leading
                                            // icon is dropped and the item is disabled. That
                                            // prevents a second updatePhoneBook call while one is
                                            // running.
                                            if (viewModel.updating) {
                                                CircularProgressIndicator(
                                                    modifier = Modifier.size(18.dp),
                                                    strokeWidth = 2.dp
                                                )
                                                Spacer(modifier = Modifier.width(12.dp))
                                                Text(
                                                    text = "Actualizando...",
                                                    color = Color(0xFF757575)
                                                )
                                            } else {
                                                Text(
                                                    text = "Actualizar guía",
                                                    color = Color(0xFF424242)
                                                )
                                            }
                                        }
                                    },
                                    onClick = {
                                        showMenu = false
                                        viewModel.updatePhoneBook()
                                    },
                                    leadingIcon = {
                                        if (!viewModel.updating) {
                                            Icon(
                                                Icons.Default.Refresh,
                                                contentDescription = null,
                                                tint = Color(0xFFF58220)
                                            )
                                        }
                                    },
                                    enabled = !viewModel.updating
                                )
                                // Setting showDialog to true also changes the key of the remember
                                // calls for version and lastUpdate, so the dialog shows values
                                // just read from the preferences.
                                DropdownMenuItem(
                                    text = { Text("Más información", color = Color(0xFF2193C2)) },
                                    onClick = {
                                        showMenu = false
                                        showDialog = true
                                    },
                                    leadingIcon = {
                                        Icon(
                                            Icons.Filled.Info,
                                            contentDescription = null,
                                            tint = Color(0xFF82D2FA)
                                        )
                                    }
                                )
                            }
                        }
                    },
                    colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                        containerColor = Color(0xFFF5F5F5),
                        scrolledContainerColor = Color(0xFFF5F5F5)
                    )
                )
                HorizontalDivider(color = Color(0xFFE0E0E0))
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFF5F5F5))
                .padding(innerPadding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Each edit makes an immediate page-0 request on the main thread and replaces the
            // list, instead of appending to it. isNotBlank means input made only of spaces counts
            // as no search. For example, "  " sets isSearching to false and calls loadPage(0),
            // while "an" calls searchPage("an", 0).
            OutlinedTextField(
                value = query,
                onValueChange = { newValue ->
                    query = newValue
                    currentPage = 0
                    searchQuery = newValue
                    isSearching = newValue.isNotBlank()
                    val response = if (isSearching) {
                        viewModel.searchPage(newValue, currentPage)
                    } else {
                        viewModel.loadPage(currentPage)
                    }
                    contacts = response.contacts
                    hasMore = response.hasMore
                },
                label = {
                    Text(
                        text = "Buscar contacto",
                        style = MaterialTheme.typography.labelLarge
                    )
                },
                placeholder = {
                    Text(
                        "Buscar por nombre o número",
                        color = Color(0xFF6A829A)
                    )
                },
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Default.Search,
                        contentDescription = "Buscar"
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = Color(0xFFF58220),
                    focusedLabelColor = Color(0xFFF58220),
                    unfocusedBorderColor = Color(0xFFBDBDBD),
                    cursorColor = Color(0xFFF58220),
                    focusedLeadingIconColor = Color(0xFFF58220),
                    unfocusedLeadingIconColor = Color(0xFF757575)
                )
            )

            // Restarts on every query change, and also runs on first composition, so new results
            // start at the top instead of keeping the previous scroll offset.
            LaunchedEffect(query) {
                listState.scrollToItem(0)
            }

            HorizontalDivider()

            // When the list is empty, the LazyColumn and the paging effect leave composition. Once
            // contacts become non-empty again, the effect starts fresh.
            if (contacts.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("No hay contactos disponibles")
                }
            } else {
                // Loads the next page when the last item becomes visible
                LaunchedEffect(listState) {
                    // listState never changes, so the collector runs as long as the else branch
                    // stays composed. It reads the delegated state variables at each emission, so
                    // it sees the current contacts, currentPage and flags. snapshotFlow emits only
                    // when the index of the last visible item changes, and null when nothing is
                    // visible.
                    snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
                        .collect { lastVisibleIndex ->
                            if (
                                !isLoadingMore &&
                                hasMore &&
                                lastVisibleIndex == contacts.size - 1
                            ) {
                                // The flag is set before the page call and cleared after it. The
                                // call and both writes happen within the same collect block.
                                isLoadingMore = true
                                val nextPage = currentPage + 1
                                val response = if (isSearching) {
                                    viewModel.searchPage(searchQuery, nextPage)
                                } else {
                                    viewModel.loadPage(nextPage)
                                }
                                // For example, with 20 contacts on page 0, reaching index 19
                                // requests page 1. If 20 more contacts arrive, the list grows to
                                // 40 and currentPage becomes 1. If page 1 is empty, hasMore
                                // becomes false and paging stops until a search edit or an update
                                // reload resets hasMore.
                                if (response.contacts.isNotEmpty()) {
                                    contacts = contacts + response.contacts
                                    currentPage = nextPage
                                } else {
                                    hasMore = false
                                }
                                isLoadingMore = false
                            }
                        }
                }
                // The 100 dp bottom padding lets the last contact scroll above the bottom edge.
                // Reaching that last item is what triggers the effect above.
                LazyColumn (
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    contentPadding = PaddingValues(bottom = 100.dp)
                ) {
                    // onOpenDialer is passed on unchanged and takes no arguments, so the tapped
                    // contact is not handed to the dialer by this screen.
                    items(contacts) { contact: Contact ->
                        ContactItem(contact = contact, onCallClick = onOpenDialer)
                    }
                }
            }
        }
    }

    // The effect restarts whenever updateMessage changes. A non-null message opens the result
    // dialog and reloads the first page, as the update may have replaced the guide; null does
    // nothing.
    LaunchedEffect(viewModel.updateMessage) {
        if (viewModel.updateMessage != null) {
            showResultDialog = true
            currentPage = 0
            // The reload keeps any active search, resets to page 0, and takes hasMore from the
            // response. An update that finishes while the user is on page 3 of a search therefore
            // shows only the first page of that search again.
            val response = if (isSearching) viewModel.searchPage(searchQuery, 0) else viewModel.loadPage(0)
            contacts = response.contacts
            hasMore = response.hasMore
        }
    }

    // version and lastUpdate were re-read when showDialog became true. They are not refreshed
    // while the dialog stays open.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(onClick = { showDialog = false }) {
                    Text("Cerrar", color = Color(0xFF82D2FA))
                }
            },
            title = { Text("Información de la guía", color = Color(0xFF3E3E3E)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        "Versión",
                        color = Color(0xFF757575),
                        style = MaterialTheme.typography.labelLarge
                    )
                    Text("$version", color = Color(0xFF424242), style = MaterialTheme.typography.titleMedium)

                    HorizontalDivider(color = Color(0xFFE0E0E0))

                    Text(
                        "Última actualización",
                        color = Color(0xFF757575),
                        style = MaterialTheme.typography.labelLarge
                    )
                    Text(lastUpdate, color = Color(0xFF424242), style = MaterialTheme.typography.titleMedium)

                    HorizontalDivider(color = Color(0xFFE0E0E0))

                    Text(
                        "Estado",
                        color = Color(0xFF757575),
                        style = MaterialTheme.typography.labelLarge
                    )
                    Text(
                        status,
                        color = when {
                            // This compares status against the same literal as the status
                            // calculation above, so the two strings must be changed together or
                            // the text will always use the second color.
                            status == "✔ Actualizada" -> Color(0xFF2E7D32) // Verde
                            else -> Color(0xFFC62828) // Rojo
                        },
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            }
        )
    }

    // Both the dismiss action and the button call clearUpdateMessage. Setting the message back to
    // null is what lets the next non-null message change the effect's key and open this dialog
    // again, even if the text is the same.
    if (showResultDialog) {
        AlertDialog(
            onDismissRequest = {
                showResultDialog = false
                viewModel.clearUpdateMessage()
            },
            confirmButton = {
                TextButton(onClick = {
                    showResultDialog = false
                    viewModel.clearUpdateMessage()
                }) {
                    Text("Aceptar", color = Color(0xFF82D2FA))
                }
            },
            title = { Text("Resultado de actualización", color = Color(0xFF3E3E3E)) },
            text = {
                Text(
                    viewModel.updateMessage ?: "",
                    color = Color(0xFF424242),
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        )
    }
}
