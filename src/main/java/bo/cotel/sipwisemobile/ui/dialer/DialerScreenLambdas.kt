/*
 * Holds two composable lambdas as object-level vals, so each is created once and the same instance
 * is reused on every recomposition: a tinted backspace icon labelled "Borrar" and a white
 * telephone-symbol text.
 */
package bo.cotel.sipwisemobile.ui.dialer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

// Stable lambda holders
internal object DialerScreenLambdas {
    val backspaceIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Backspace,
            contentDescription = "Borrar",
            tint = Color(0xFFF58220),
        )
    }

    val phoneSymbolText: @Composable () -> Unit = {
        Text("\u260E", color = Color.White, fontSize = 30.sp)
    }
}
