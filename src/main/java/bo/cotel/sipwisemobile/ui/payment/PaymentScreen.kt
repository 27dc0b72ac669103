/*
 * Draws the payment gateway screen. It is a light-grey page holding only a centred top bar, whose
 * back arrow calls onBackToHome, and a divider beneath the bar.
 */
package bo.cotel.sipwisemobile.ui.payment

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Pasarela de Pagos: título y regreso al inicio. El botón atrás del sistema lo maneja MainScreen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaymentScreen(onBackToHome: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F5F5))
    ) {
        // CenterAlignedTopAppBar is marked experimental in Material 3, hence the OptIn on the
        // function. The bar's container uses the page grey, so the bar blends into the page.
        CenterAlignedTopAppBar(
            title = { Text("Pasarela de Pagos") },
            navigationIcon = {
                IconButton(onClick = onBackToHome) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
                }
            },
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                containerColor = Color(0xFFF5F5F5)
            )
        )
        // The divider is the only element below the bar, marking where the page body starts.
        HorizontalDivider(color = Color(0xFFE0E0E0))
    }
}
