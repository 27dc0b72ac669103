package bo.cotel.sipwisemobile.ui.call

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.compose.viewModel

import bo.cotel.sipwisemobile.model.PhoneState
import bo.cotel.sipwisemobile.viewmodel.CallViewModel

/**
 * Overlay de llamada que se muestra encima de toda la UI cuando hay una llamada activa.
 * Se oculta cuando phoneState es IDLE o ENDED.
 */
@Composable
fun CallOverlay(vm: CallViewModel = viewModel()) {
    // Every other state, including ERROR, keeps the overlay showing.
    if (vm.phoneState == PhoneState.IDLE || vm.phoneState == PhoneState.ENDED) return

    // The opaque full-size box covers the UI underneath while CallScreen is shown.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.TopStart
    ) {
        CallScreen()
    }
}
