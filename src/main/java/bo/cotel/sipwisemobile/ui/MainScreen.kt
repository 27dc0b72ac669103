/*
 * Hosts the app's main screen: a scaffold whose bottom bar picks one of four tabs, and whose first
 * tab switches further between home and a chain of secondary screens. Two remembered values drive
 * everything: the tab index selected and the Screen value currentScreen, which only decides
 * content while selected is 0. Child screens do not navigate on their own; they get callbacks that
 * rewrite these values. A BackHandler unwinds the same state one level per press, and stored
 * preference flows enable or disable tabs and menu entries. The options menu and the confirmation
 * dialog both end in logoutDevice, which calls logoutLine and clears local contact data when it
 * succeeds.
 */
package bo.cotel.sipwisemobile.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContactPhone
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DividerDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import bo.cotel.sipwisemobile.R
import bo.cotel.sipwisemobile.state.DialerState
import bo.cotel.sipwisemobile.ui.call.CallOverlay
import bo.cotel.sipwisemobile.ui.contacts.ContactsScreen
import bo.cotel.sipwisemobile.ui.dialer.DialerScreen
import bo.cotel.sipwisemobile.ui.history.HistoryScreen
import bo.cotel.sipwisemobile.ui.home.HomeScreen
import bo.cotel.sipwisemobile.ui.ott.OttChannelsScreen
import bo.cotel.sipwisemobile.ui.ott.OttPlayerScreen
import bo.cotel.sipwisemobile.ui.ott.OttScreen
import bo.cotel.sipwisemobile.ui.payment.PaymentScreen
import bo.cotel.sipwisemobile.ui.phonebook.PhoneBookScreen
import bo.cotel.sipwisemobile.ui.traffic.TrafficPlayerScreen
import bo.cotel.sipwisemobile.ui.traffic.TrafficScreen
import kotlinx.coroutines.launch

/**
 * Pantalla principal con menú inferior.
 */
@Composable
fun MainScreen(onLogout: () -> Unit) {
    // Estado para diálogo de cierre de sesión

    var showLogoutDialog by remember { mutableStateOf(false) }

    // Tab index in the range 0 to 3, as listed; the content when and the four bar items rely on
    // this range. Tabs 1 to 3 show their screen directly, whatever currentScreen holds.
    var selected by remember { mutableIntStateOf(0) }  // 0=Home, 1=Teclado, 2=Contactos, 3=Historial
    var menuExpanded by remember { mutableStateOf(false) }
    var showAboutDialog by remember { mutableStateOf(false) }  // Diálogo "Acerca de"
    // Sub-screen shown only while selected is 0. Every tab click in the bar resets it to
    // Screen.Home, so coming back to tab 0 from another tab lands on home rather than on an old
    // sub-screen.
    var currentScreen by remember { mutableStateOf<Screen>(Screen.Home) }  // Pantalla actual
    // streamId of the camera picked in TrafficScreen. The player branch looks it up again in
    // trafficCameras to choose the start index, and goes back to the camera list while it is null.
    var selectedTrafficStreamId by remember { mutableStateOf<Int?>(null) }  // StreamId seleccionado de líneas
    var selectedTrafficCameraName by remember { mutableStateOf("") }  // Nombre de la cámara seleccionada
    // Full camera list handed over by TrafficScreen and kept so the player can move between
    // cameras; an empty list also sends the player branch back to the list.
    var trafficCameras by remember { mutableStateOf<List<bo.cotel.sipwisemobile.traffic.TrafficCamera>>(emptyList()) }  // Lista de todas las cámaras
    var selectedTrafficCameraIndex by remember { mutableIntStateOf(0) }  // Índice seleccionado
    // Set only by HistoryScreen's onDial, together with selected = 1. Both changes happen in one
    // callback, so the effect below sees selected equal to 1 and leaves the flag set. Switching to
    // any other tab clears it, so a later back press from the dialer goes home rather than to
    // history.
    var dialerOpenedFromHistory by remember { mutableStateOf(false) }  // Teclado abierto desde el Historial (para volver atrás)
    // Leaving the dialer by any other way than back ends the History return path.
    LaunchedEffect(selected) { if (selected != 1) dialerOpenedFromHistory = false }
    // One-shot hand-off from HistoryScreen to ContactsScreen. It is set together with selected =
    // 2, passed on as initialNumber, and reset to null through onInitialNumberConsumed, so the
    // same number is not offered again on a later composition.
    var contactNumberToSave by remember { mutableStateOf<String?>(null) }  // Número a guardar desde el Historial
    // Coroutines started from the menu and from the logout dialog run in this scope, which Compose
    // cancels when MainScreen leaves the composition.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val context = androidx.compose.ui.platform.LocalContext.current
    // Preference flows are collected as state, so a changed setting recomposes the screen. Traffic
    // and OTT start as false until the first value arrives. The active flag below starts as true,
    // so tabs begin enabled and the reset effect does not act before the stored value is known.
    val traficoVialHabilitado by bo.cotel.sipwisemobile.storage.AppPreferences
        .traficoVialFlow(context)
        .collectAsState(initial = false)
    val ottHabilitado by bo.cotel.sipwisemobile.storage.AppPreferences
        .ottFlow(context)
        .collectAsState(initial = false)
    // Dispositivo activo: si es false, se deshabilitan las pestañas del menú inferior
    // y las opciones Historial y Guía telefónica del menú de opciones.
    val dispositivoActivo by bo.cotel.sipwisemobile.storage.AppPreferences
        .deviceActivoFlow(context)
        .collectAsState(initial = true)
    // Estados para OTT (IPTV)
    var selectedOttCategory by remember { mutableStateOf<bo.cotel.sipwisemobile.ott.OttCategory?>(null) }
    // Channel list and start index from OttChannelsScreen, passed unchanged to the player; the
    // index is not checked against the list here.
    var ottChannels by remember { mutableStateOf<List<bo.cotel.sipwisemobile.ott.OttLiveStream>>(emptyList()) }
    var selectedOttChannelIndex by remember { mutableIntStateOf(0) }

    // Si el dispositivo se desactiva mientras el usuario navega dentro de la app,
    // se vuelve automáticamente a Home.
    LaunchedEffect(dispositivoActivo) {
        // The effect runs on first composition and again each time the flag changes; only a false
        // value acts. Example: a user on tab 3 when the flag turns false ends on selected 0 and
        // Screen.Home, with tabs 1 to 3 disabled.
        if (!dispositivoActivo) {
            selected = 0
            currentScreen = Screen.Home
        }
    }

    // ViewModel para logout desde el menú
    val loginViewModel: bo.cotel.sipwisemobile.viewmodel.LoginViewModel = androidx.lifecycle.viewmodel.compose.viewModel()

    // Manejar botón atrás del sistema cuando no estamos en Home o cuando estamos en sub-pantallas
    val shouldShowBackHandler = (selected != 0 || currentScreen != Screen.Home)
    // Enabled everywhere except on home in tab 0. There it is disabled, and the press goes to the
    // next handler in the back dispatcher. Branches are tried in order, and at most one runs per
    // press: the history return first, then the player and channel levels, then leaving a non-home
    // tab, and last leaving a home sub-screen. Example: from OTTPlayer, three presses go to
    // OTTChannels, then OTT, then Home.
    BackHandler(enabled = shouldShowBackHandler) {
        when {
            // Si estamos en Teclado y se abrió desde el Historial, regresar al Historial
            selected == 1 && dialerOpenedFromHistory -> {
                dialerOpenedFromHistory = false
                // Going back to the History tab makes the selected-keyed effect run as well, which
                // would clear the flag even without the line before.
                selected = 3
            }
            // Si estamos en el reproductor, volver a la lista de cámaras
            currentScreen == Screen.TrafficPlayer -> {
                currentScreen = Screen.Traffic
            }
            // Si estamos en el reproductor OTT, volver a la lista de canales
            currentScreen == Screen.OTTPlayer -> {
                currentScreen = Screen.OTTChannels
            }
            // Si estamos en la lista de canales OTT, volver a categorías
            currentScreen == Screen.OTTChannels -> {
                currentScreen = Screen.OTT
            }
            // Si estamos en otra pestaña, volver al Home
            selected != 0 -> {
                // Reached only when none of the sub-screen cases above matched. Resetting
                // currentScreen as well means tab 0 opens on home.
                selected = 0
                currentScreen = Screen.Home
            }
            // Si estamos en una pantalla secundaria (PhoneBook, Payment, Traffic, OTT), volver al Home
            currentScreen != Screen.Home -> {
                // Covers Dialer, PhoneBook, Payment, Traffic and OTT while on tab 0. The player
                // and channel screens were handled above and step back one level instead of
                // jumping home.
                currentScreen = Screen.Home
            }
            // Si llegamos aquí y estamos en Home, no hacer nada
        }
    }
    
    // Obtener versión de la app
    val versionName = remember {
        // Read once, because the block is wrapped in remember. An exception or a null versionName
        // gives an empty string, and the about dialog then shows the label with no number after
        // it.
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    // Hiding the bottom bar while currentScreen is TrafficPlayer or OTTPlayer gives those player
    // screens the full height; both screens can only be reached under tab 0.
    Scaffold(
        bottomBar = {
            // Solo ocultar la barra en el reproductor de tráfico y OTT (pantalla completa)
            if (currentScreen != Screen.TrafficPlayer && currentScreen != Screen.OTTPlayer) {
                // The four items match selected values 0 to 3 and share one orange and grey color
                // set. Only the first ignores dispositivoActivo, so home stays reachable from any
                // internal screen even when the device is inactive.
                NavigationBar(
                    containerColor = Color.White
                ) {
                    // Logo (botón para ir al inicio).
                    // Siempre habilitado, incluso cuando el dispositivo está desactivado: permite
                    // regresar al Home desde cualquier pantalla interna.
                    NavigationBarItem(
                        selected = selected == 0,
                        onClick = {
                            currentScreen = Screen.Home
                            selected = 0
                        },
                        icon = { CotelLogo(size = 24.dp, clip = true) },
                        label = { Text("Inicio") },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = Color(0xFFF58220),
                            selectedTextColor = Color(0xFFF58220),
                            indicatorColor = Color(0xFFFFE8D6),
                            unselectedIconColor = Color(0xFF757575),
                            unselectedTextColor = Color(0xFF757575)
                        )
                    )
                    // Teclado, Contactos, Historial. Se deshabilitan cuando el dispositivo
                    // está inactivo.
                    NavigationBarItem(
                        selected = selected == 1,
                        onClick = { currentScreen = Screen.Home; selected = 1 },
                        enabled = dispositivoActivo,
                        icon = { Icon(Icons.Default.Dialpad, contentDescription = null) },
                        label = { Text("Teclado") },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = Color(0xFFF58220),
                            selectedTextColor = Color(0xFFF58220),
                            indicatorColor = Color(0xFFFFE8D6),
                            unselectedIconColor = Color(0xFF757575),
                            unselectedTextColor = Color(0xFF757575)
                        )
                    )
                    // Like the dialer item, a click resets currentScreen to home before switching
                    // tabs.
                    NavigationBarItem(
                        selected = selected == 2,
                        onClick = { currentScreen = Screen.Home; selected = 2 },
                        enabled = dispositivoActivo,
                        icon = { Icon(Icons.Default.Person, contentDescription = null) },
                        label = { Text("Contactos") },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = Color(0xFFF58220),
                            selectedTextColor = Color(0xFFF58220),
                            indicatorColor = Color(0xFFFFE8D6),
                            unselectedIconColor = Color(0xFF757575),
                            unselectedTextColor = Color(0xFF757575)
                        )
                    )
                    // History tab; the options menu on the home screen also leads here by setting
                    // selected to 3.
                    NavigationBarItem(
                        selected = selected == 3,
                        onClick = { currentScreen = Screen.Home; selected = 3 },
                        enabled = dispositivoActivo,
                        icon = { Icon(Icons.Default.History, contentDescription = null) },
                        label = { Text("Historial") },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = Color(0xFFF58220),
                            selectedTextColor = Color(0xFFF58220),
                            indicatorColor = Color(0xFFFFE8D6),
                            unselectedIconColor = Color(0xFF757575),
                            unselectedTextColor = Color(0xFF757575)
                        )
                    )
                }
            }
        }
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = innerPadding.calculateTopPadding()),
            contentAlignment = Alignment.TopStart
        ) {
            // The tab index picks the content, and only tab 0 looks at currentScreen. CallOverlay
            // follows this when in the same Box, so it is drawn on top of whichever screen is
            // chosen.
            when (selected) {
                0 -> {
                    // Navegación Home / Pantallas secundarias
                    when (currentScreen) {
                        Screen.Home -> {
                            Box(Modifier.fillMaxSize()) {
                                // Home only receives flags and callbacks. Each callback changes
                                // currentScreen while selected stays 0, so the chosen screen
                                // replaces home inside this same branch.
                                HomeScreen(
                                    dispositivoActivo = dispositivoActivo,
                                    traficoVialHabilitado = traficoVialHabilitado,
                                    ottHabilitado = ottHabilitado,
                                    onDialerClick = { currentScreen = Screen.Dialer },
                                    onPhoneBookClick = { currentScreen = Screen.PhoneBook },
                                    onPaymentClick = { currentScreen = Screen.Payment },
                                    onTrafficClick = { currentScreen = Screen.Traffic },
                                    onOttClick = { currentScreen = Screen.OTT }
                                )
                                // Menú de opciones (top-right)
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .padding(top = 8.dp, end = 8.dp)
                                        .wrapContentSize(Alignment.TopEnd)
                                ) {
                                    // The menu exists only on the home screen of tab 0, so its
                                    // options cannot be reached from sub-screens or from other
                                    // tabs.
                                    IconButton(onClick = { menuExpanded = true }) {
                                        Icon(Icons.Default.MoreVert, contentDescription = "Opciones")
                                    }

                                // The history and phone book entries follow dispositivoActivo,
                                // both through enabled and through their grey text and icon.
                                // Payments, serial reset, logout and about stay enabled. Every
                                // entry closes the menu first.
                                DropdownMenu(
                                    expanded = menuExpanded,
                                    onDismissRequest = { menuExpanded = false },
                                    modifier = Modifier
                                        .width(290.dp)
                                        .background(Color.White, RoundedCornerShape(16.dp))
                                ) {
                                    // Botón Historial
                                    DropdownMenuItem(
                                        text = { Text("Historial", color = if (dispositivoActivo) Color(0xFF424242) else Color(0xFFBDBDBD)) },
                                        leadingIcon = { Icon(Icons.Default.History, null, tint = if (dispositivoActivo) Color(0xFFF58220) else Color(0xFFBDBDBD)) },
                                        enabled = dispositivoActivo,
                                        onClick = {
                                            menuExpanded = false
                                            selected = 3
                                            currentScreen = Screen.Home
                                        }
                                    )
                                    // Botón Guía telefónica
                                    DropdownMenuItem(
                                        text = { Text("Guía telefónica", color = if (dispositivoActivo) Color(0xFF424242) else Color(0xFFBDBDBD)) },
                                        leadingIcon = { Icon(Icons.Default.ContactPhone, null, tint = if (dispositivoActivo) Color(0xFFF58220) else Color(0xFFBDBDBD)) },
                                        enabled = dispositivoActivo,
                                        onClick = {
                                            menuExpanded = false
                                            selected = 0
                                            currentScreen = Screen.PhoneBook
                                        }
                                    )
                                    // Botón Pasarela de Pagos
                                    DropdownMenuItem(
                                        text = { Text("Pasarela de Pagos", color = Color(0xFF424242)) },
                                        leadingIcon = { Icon(Icons.Default.Payment, null, tint = Color(0xFFF58220)) },
                                        onClick = {
                                            menuExpanded = false
                                            selected = 0
                                            currentScreen = Screen.Payment
                                        }
                                    )
                                    // Botón Restablecer serial
                                    DropdownMenuItem(
                                        text = { Text("Restablecer serial", color = Color(0xFF424242)) },
                                        leadingIcon = { Icon(Icons.Default.Restore, null, tint = Color(0xFFF58220)) },
                                        onClick = {
                                            menuExpanded = false
                                            scope.launch { logoutDevice(context, loginViewModel, null) }
                                        }
                                    )
                                    // Botón Cerrar sesión
                                    DropdownMenuItem(
                                        text = { Text("Cerrar sesión", color = Color(0xFF424242)) },
                                        leadingIcon = { Icon(Icons.Default.Logout, null, tint = Color(0xFFF58220)) },
                                        onClick = {
                                            menuExpanded = false
                                            showLogoutDialog = true
                                        }
                                    )

                                    // Divisor
                                    HorizontalDivider(
                                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                                        thickness = DividerDefaults.Thickness,
                                        color = Color(0xFFE0E0E0)
                                    )

                                    // Acerca de COTEL
                                    DropdownMenuItem(
                                        text = { Text("Acerca de COTEL", color = Color(0xFF424242)) },
                                        leadingIcon = { Icon(Icons.Default.Info, null, tint = Color(0xFFF58220)) },
                                        onClick = {
                                            menuExpanded = false
                                            showAboutDialog = true
                                        }
                                    )
                                }
                                    }
                                }
                            }
                        // A dialer opened from home stays under tab 0. The home item stays
                        // highlighted, and back returns to home through the last back-handler
                        // branch.
                        Screen.Dialer -> {
                                DialerScreen()
                            }
                        Screen.PhoneBook -> {
                                // onOpenDialer switches to the tab-0 Dialer screen, not to tab 1,
                                // so back from there goes home and not to the phone book.
                                PhoneBookScreen(
                                onBackClick = { currentScreen = Screen.Home },
                                onOpenDialer = { currentScreen = Screen.Dialer }
                            )
                            }
                        Screen.Payment -> {
                                PaymentScreen(
                                    onBackToHome = { currentScreen = Screen.Home }
                                )
                            }
                        Screen.Traffic -> {
                                // onCameraSelected needs startIndex to be a valid index into
                                // cameras, because it reads cameras[startIndex] for the streamId.
                                // It stores the list and the id before switching to the player.
                                TrafficScreen(
                                    onBackToHome = { currentScreen = Screen.Home },
                                    onCameraSelected = { cameras, startIndex ->
                                        // Almacenar todas las cámaras y el índice seleccionado
                                        trafficCameras = cameras
                                        selectedTrafficCameraIndex = startIndex
                                        // Guardar también el streamId y el nombre de la cámara seleccionada
                                        selectedTrafficStreamId = cameras[startIndex].streamId
                                        selectedTrafficCameraName = cameras[startIndex].name
                                        currentScreen = Screen.TrafficPlayer
                                    }
                                )
                            }
                        // Covers arriving with no id or an empty list. In that case it writes
                        // currentScreen during composition, which triggers another composition
                        // that shows the camera list.
                        Screen.TrafficPlayer -> {
                                val streamId = selectedTrafficStreamId
                                if (streamId != null && trafficCameras.isNotEmpty()) {
                                    // Encontrar el índice de la cámara seleccionada
                                    val currentIndex = trafficCameras.indexOfFirst { it.streamId == streamId }
                                    // The start index is found again by streamId rather than taken
                                    // from the stored index; if no camera matches, playback starts
                                    // at 0. Example: ids [7, 9, 12] with stored id 9 start at
                                    // index 1.
                                    TrafficPlayerScreen(
                                        cameras = trafficCameras,
                                        initialCameraIndex = if (currentIndex >= 0) currentIndex else 0,
                                        onBackToCameras = { currentScreen = Screen.Traffic }
                                    )
                                } else {
                                    // Si no hay streamId o cámaras, volver a la lista
                                    currentScreen = Screen.Traffic
                                }
                            }
                        Screen.OTT -> {
                                // The chosen category is kept so the channel screen can be built
                                // again after coming back from the player.
                                OttScreen(
                                    onBackToHome = { currentScreen = Screen.Home },
                                    onCategorySelected = { category ->
                                        selectedOttCategory = category
                                        currentScreen = Screen.OTTChannels
                                    }
                                )
                            }
                        Screen.OTTChannels -> {
                                val category = selectedOttCategory
                                // Without a category there is nothing to list, so the state goes
                                // back to the category screen on the next composition.
                                if (category != null) {
                                    OttChannelsScreen(
                                        categoryId = category.categoryId,
                                        categoryName = category.categoryName,
                                        onBackToCategories = { currentScreen = Screen.OTT },
                                        onChannelSelected = { channels, index ->
                                            ottChannels = channels
                                            selectedOttChannelIndex = index
                                            currentScreen = Screen.OTTPlayer
                                        }
                                    )
                                } else {
                                    // Si no hay categoría seleccionada, volver a categorías
                                    currentScreen = Screen.OTT
                                }
                            }
                        Screen.OTTPlayer -> {
                                // An empty list sends the state back to the channels screen, which
                                // uses the kept category to show its list again.
                                if (ottChannels.isNotEmpty()) {
                                    OttPlayerScreen(
                                        channels = ottChannels,
                                        initialChannelIndex = selectedOttChannelIndex,
                                        onBackToChannels = { currentScreen = Screen.OTTChannels }
                                    )
                                } else {
                                    // Si no hay canales, volver a la lista
                                    currentScreen = Screen.OTTChannels
                                }
                            }
                        }
                    }
                // Tab 1 shows the same DialerScreen as the tab-0 Dialer screen, but back from here
                // leaves the tab rather than a sub-screen.
                1 -> DialerScreen()
                // Tapping a number puts it into DialerState before switching to tab 1.
                // dialerOpenedFromHistory stays false, so back from that dialer goes home and not
                // to contacts.
                2 -> ContactsScreen(
                    onNumberClick = { number ->
                        DialerState.setNumber(number)
                        selected = 1  // cambiar a Dialer con número precargado
                    },
                    initialNumber = contactNumberToSave,
                    onInitialNumberConsumed = { contactNumberToSave = null }
                )
                // History offers two routes. Dialing sets the return flag together with tab 1, so
                // back comes here. Saving hands the number to the contacts tab through
                // contactNumberToSave.
                3 -> HistoryScreen(
                    onDial = { number ->
                        DialerState.setNumber(number)
                        dialerOpenedFromHistory = true
                        selected = 1
                    },
                    onSaveContact = { number ->
                        contactNumberToSave = number
                        selected = 2
                    }
                )
            }
            // Overlay de llamada activa, por encima de todo el contenido
            CallOverlay()
        }
    }

    // Diálogo "Acerca de"
    if (showAboutDialog) {
        // Both dialogs are composed after the Scaffold and appear over it. Each one closes by
        // resetting its own flag, either from its button or from onDismissRequest.
        AlertDialog(
            onDismissRequest = { showAboutDialog = false },
            confirmButton = {
                TextButton(onClick = { showAboutDialog = false }) {
                    Text("Cerrar")
                }
            },
            title = { Text("Acerca de COTEL") },
            text = {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    // Logo COTEL
                    Image(
                        painter = painterResource(id = R.drawable.cotel_logo),
                        contentDescription = "COTEL R.L.",
                        modifier = Modifier.size(100.dp)
                    )
                    
                    Spacer(Modifier.height(12.dp))
                    
                    // Nombre de la empresa
                    Text(
                        "COTEL",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFFF58220)
                    )
                    
                    // Shows the value read once above; it is empty when the package lookup failed.
                    Text(
                        "Versión $versionName",
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color(0xFF757575)
                    )
                    
                    Spacer(Modifier.height(20.dp))
                    
                    Text(
                        "Aplicación para servicios de comunicación de COTEL R.L.",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    
                    Spacer(Modifier.height(20.dp))
                    
                    Text(
                        "© 2026 COTEL R.L.",
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                    
                    Text(
                        "Todos los derechos reservados.",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFF757575)
                    )
                    
                    Spacer(Modifier.height(24.dp))
                    
                    // Datos del desarrollador
                    Text(
                        "Desarrollado por:",
                        style = MaterialTheme.typography.labelMedium,
                        color = Color(0xFF9E9E9E)
                    )
                    
                    Text(
                        "Ing. Ana Rivera Soto",
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.SemiBold,
                        color = Color(0xFF616161)
                    )
                    
                    Text(
                        "Planta Interna",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFF757575)
                    )
                }
            }
        )
    }

    // Confirmación de logout
    if (showLogoutDialog) {
        // The menu's logout entry goes through this confirmation. The dialog closes before the
        // coroutine starts, so it does not stay open while the logout runs.
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            title = { Text("Confirmar cierre de sesión") },
            text = { Text("¿Deseas cerrar la sesión?") },
            confirmButton = {
                TextButton(onClick = {
                    showLogoutDialog = false
                    scope.launch {
                        // onLogout is passed only here. The serial-reset entry passes null, so
                        // that path clears local contacts without leaving the screen.
                        logoutDevice(context, loginViewModel) { onLogout() }
                    }
                }) {
                    Text("Sí")
                }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutDialog = false }) {
                    Text("No")
                }
            }
        )
    }
}

// Cierre de sesión del dispositivo con su android_id. Si tiene éxito, limpia los
// datos de contacto locales y llama a onLogout.
private suspend fun logoutDevice(
    context: android.content.Context,
    loginViewModel: bo.cotel.sipwisemobile.viewmodel.LoginViewModel,
    // Callback de navegación al login. null cuando se ejecuta desde el menú de opciones.
    onLogout: (() -> Unit)? = null
) {
    // The stored number and this device's ANDROID_ID go to the server through logoutLine, which
    // shows a toast when the logout fails.
    var success = false
    // The flag is read right after logoutLine returns, so only a callback made before that return
    // counts as success. Otherwise nothing is cleared and onLogout is not called.
    logoutLine(context, loginViewModel) { success = true }
    if (success) {
        // Limpia datos de contacto locales y navega al login
        bo.cotel.sipwisemobile.sip.ContactPusher.clearLocal(context)
        // It is null when called from serial reset; in that case only the local data is cleared.
        onLogout?.invoke()
    }
}
