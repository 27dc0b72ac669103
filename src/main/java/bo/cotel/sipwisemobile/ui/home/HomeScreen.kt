/*
 * Builds the home menu: a logo, the brand name, the current SIP registration text and a column of
 * full-width buttons whose clicks go to the caller's callbacks. HomeScreen decides from its three
 * flags which buttons appear and which are enabled, and HomeEntry draws each button, greying the
 * icon when it is disabled. Each time the screen enters composition it runs syncConfiguration with
 * the LoginViewModel held by the nearest ViewModelStoreOwner.
 */
package bo.cotel.sipwisemobile.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContactPhone
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material.icons.filled.Traffic
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import bo.cotel.sipwisemobile.linphone.LinphoneManager
import bo.cotel.sipwisemobile.ui.CotelLogo
import bo.cotel.sipwisemobile.ui.syncConfiguration
import bo.cotel.sipwisemobile.viewmodel.LoginViewModel

/**
 * Used for the brand title and for the icon tint of enabled entries.
 */
private val CotelOrange = Color(0xFFF58220)
private val ScreenBackground = Color(0xFFF5F5F5)
/**
 * MainText colours the content of enabled buttons, and SecondaryText colours the registration
 * line.
 */
private val MainText = Color(0xFF424242)
private val SecondaryText = Color(0xFF757575)

/**
 * Inicio: accesos a Teclado, Guía telefónica, Pasarela de Pagos y, si están habilitados,
 * Tráfico vial y OTT TV. Teclado y Guía se deshabilitan con el dispositivo inactivo.
 */
@Composable
fun HomeScreen(
    dispositivoActivo: Boolean,
    traficoVialHabilitado: Boolean,
    ottHabilitado: Boolean,
    onDialerClick: () -> Unit,
    onPhoneBookClick: () -> Unit,
    onPaymentClick: () -> Unit,
    onTrafficClick: () -> Unit,
    onOttClick: () -> Unit
) {
    val context = LocalContext.current
    // viewModel() returns the instance kept by the current ViewModelStoreOwner, so recompositions
    // reuse the same LoginViewModel instead of creating one.
    val loginViewModel: LoginViewModel = viewModel()

    // Re-sincroniza la configuración cada vez que se muestra el inicio.
    LaunchedEffect(Unit) {
        // The sync runs in the effect's coroutine, so it is cancelled if the home screen leaves
        // composition before it finishes.
        syncConfiguration(context, loginViewModel)
    }

    // Modifier order matters here. The background fills the whole screen. The 80 dp bottom padding
    // comes before verticalScroll, so the scroll viewport ends above the bar. The padding after
    // verticalScroll belongs to the scrolled content, so it scrolls with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ScreenBackground)
            // MainScreen pads only the top: the bottom bar (80 dp) covers the end of this column.
            .padding(bottom = 80.dp)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CotelLogo(size = 96.dp, clip = false)
        Text(
            text = "COTEL",
            color = CotelOrange,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )
        // Estado del registro SIP
        Text(
            text = LinphoneManager.registrationState,
            color = SecondaryText,
            style = MaterialTheme.typography.bodyMedium
        )
        // spacedBy also adds its 12 dp on each side of this spacer, so the first button sits 12 +
        // 8 + 12 = 32 dp below the status line.
        Spacer(Modifier.height(8.dp))
        // Teclado and Guía telefónica are enabled only when dispositivoActivo is true, while the
        // payment entry always passes true.
        HomeEntry(Icons.Default.Dialpad, "Teclado", dispositivoActivo, onDialerClick)
        HomeEntry(Icons.Default.ContactPhone, "Guía telefónica", dispositivoActivo, onPhoneBookClick)
        HomeEntry(Icons.Default.Payment, "Pasarela de Pagos", true, onPaymentClick)
        // Entries whose flag is false are left out entirely rather than shown disabled, so the
        // column holds three to five buttons.
        if (traficoVialHabilitado) {
            HomeEntry(Icons.Default.Traffic, "Tráfico vial", true, onTrafficClick)
        }
        if (ottHabilitado) {
            HomeEntry(Icons.Default.LiveTv, "OTT TV", true, onOttClick)
        }
    }
}

/**
 * The container stays white in both states. Only the text colour and the icon tint change with
 * enabled.
 */
@Composable
private fun HomeEntry(icon: ImageVector, label: String, enabled: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.White,
            contentColor = MainText,
            disabledContainerColor = Color.White,
            disabledContentColor = Color(0xFFBDBDBD)
        )
    ) {
        // The tint is set explicitly, so the icon follows enabled the same way the button's
        // disabledContentColor does. contentDescription is null because the label text already
        // names the button.
        Icon(icon, contentDescription = null, tint = if (enabled) CotelOrange else Color(0xFFBDBDBD))
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the label all the width left after the icon and spacer, so the text
        // starts next to the icon instead of being centred in the button.
        Text(label, modifier = Modifier.weight(1f))
    }
}
