/*
 * Draws the in-call screen in Jetpack Compose from the state held by CallViewModel, which comes
 * from viewModel() unless a caller passes one in. The main column switches on vm.phoneState. A
 * ringing call shows answer and reject buttons. Every other state shows a status label, the call
 * time, the status text and round buttons for mute, audio output, hold, keypad and hang-up. Four
 * remembered UI flags steer the rest: two open a DTMF keypad dialog and an audio-route bottom
 * sheet drawn after the column, one holds the typed digits, and one locks the ringing buttons
 * after a tap. Call actions go to view model methods; the screen keeps no call state of its own.
 */
package bo.cotel.sipwisemobile.ui.call

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import bo.cotel.sipwisemobile.model.AudioDevice
import bo.cotel.sipwisemobile.model.PhoneState
import bo.cotel.sipwisemobile.ui.components.RoundActionButton
import bo.cotel.sipwisemobile.viewmodel.CallViewModel

@Composable
fun CallScreen(vm: CallViewModel = viewModel()) {

    // These flags live only in this composition through remember, so they survive redraws but not
    // a configuration change or the screen leaving composition; nothing outside this composable
    // reads them.
    var showDialPad by remember { mutableStateOf(false) }
    // Digits typed in the keypad dialog, kept for display only; each key is also sent to
    // vm.sendDtmf at once, and the text is cleared each time the keypad opens, not when it closes.
    var dtmfDigits by remember { mutableStateOf("") }
    // Shared by the answer and reject buttons: tapping either sets it false, which disables both,
    // so a second tap cannot send answer and reject together. Nothing in this composable sets it
    // back to true.
    var buttonsEnabled by remember { mutableStateOf(true) }
    var showAudioSheet by remember { mutableStateOf(false) }

    // Colours are plain locals rebuilt on each composition and reused by the main column, the
    // keypad dialog and the audio sheet.
    val BgColor = Color(0xFFF5F5F5)
    val GreenColor = Color(0xFF2E7D32)
    val RedColor = Color(0xFFC62828)
    val OrangeColor = Color(0xFFF58220)
    val TextColor = Color(0xFF424242)
    val GrayColor = Color(0xFF757575)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BgColor)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = vm.currentNumber,
            color = TextColor,
            style = MaterialTheme.typography.headlineMedium
        )

        Spacer(Modifier.height(15.dp))

        // The layout branches on vm.phoneState each time it recomposes, so a state change swaps
        // the whole block below the number.
        when (vm.phoneState) {
            PhoneState.RINGING -> {
                Text(
                    text = "📲 Llamada entrante",
                    style = MaterialTheme.typography.headlineSmall
                )

                Spacer(Modifier.height(30.dp))

                // The button disables itself before calling vm.answer(), so the lock takes effect
                // even if the state change arrives later.
                Button(
                    onClick = {
                        buttonsEnabled = false
                        vm.answer()
                    },
                    enabled = buttonsEnabled,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = GreenColor,
                        contentColor = Color.White
                    )
                ) {
                    Text("Contestar")
                }

                Spacer(Modifier.height(10.dp))

                Button(
                    onClick = {
                        buttonsEnabled = false
                        vm.reject()
                    },
                    enabled = buttonsEnabled,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = RedColor,
                        contentColor = Color.White
                    )
                ) {
                    Text("Rechazar")
                }
            }

            else -> {
                // States not listed here, such as IDLE, show an empty label rather than failing.
                val statusText = when (vm.phoneState) {
                    PhoneState.OUTGOING -> "Llamando..."
                    PhoneState.CONNECTED -> "En llamada"
                    PhoneState.HOLD -> "En espera"
                    PhoneState.ERROR -> "Error"
                    PhoneState.ENDED -> "Finalizada"
                    else -> ""
                }

                // As a fallback, OUTGOING and any state not listed use orange, the same colour as
                // HOLD.
                val statusColor = when (vm.phoneState) {
                    PhoneState.CONNECTED -> GreenColor
                    PhoneState.HOLD -> OrangeColor
                    PhoneState.ERROR -> RedColor
                    PhoneState.ENDED -> GrayColor
                    else -> OrangeColor
                }

                Text(
                    text = statusText,
                    color = statusColor,
                    style = MaterialTheme.typography.titleLarge
                )

                Spacer(Modifier.height(15.dp))

                // vm.callTime and vm.callStatus are shown exactly as given; this screen does no
                // formatting.
                Text(
                    text = vm.callTime,
                    color = TextColor,
                    fontSize = 22.sp
                )

                Spacer(Modifier.height(20.dp))

                Text(
                    text = vm.callStatus,
                    color = GrayColor,
                    style = MaterialTheme.typography.bodyLarge
                )

                Spacer(Modifier.height(24.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // The symbol and label flip with vm.microphoneMuted, and active highlights the
                    // button while muted; the tap only calls vm.toggleMute(), so the new state
                    // comes back from the view model.
                    RoundActionButton(
                        symbol = if (vm.microphoneMuted) "🎤" else "🔇",
                        label = if (vm.microphoneMuted) "Activar" else "Silenciar",
                        active = vm.microphoneMuted,
                        onClick = { vm.toggleMute() }
                    )

                    // Shows the device now in use. Tapping opens the route sheet instead of
                    // switching directly, and only SPEAKER marks the button as active.
                    RoundActionButton(
                        symbol = when (vm.currentAudioDevice) {
                            AudioDevice.EARPIECE -> "📞"
                            AudioDevice.SPEAKER -> "🔊"
                            AudioDevice.WIRED_HEADSET -> "🎧"
                            AudioDevice.BLUETOOTH -> "🟦"
                        },
                        label = when (vm.currentAudioDevice) {
                            AudioDevice.EARPIECE -> "Auricular"
                            AudioDevice.SPEAKER -> "Altavoz"
                            AudioDevice.WIRED_HEADSET -> "Audífonos"
                            AudioDevice.BLUETOOTH -> "Bluetooth"
                        },
                        active = vm.currentAudioDevice == AudioDevice.SPEAKER,
                        onClick = { showAudioSheet = true }
                    )
                }

                Spacer(Modifier.height(20.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // One call, vm.hold(), serves both hold and resume; the symbol, label and
                    // highlight only reflect whether vm.phoneState is HOLD.
                    RoundActionButton(
                        symbol = if (vm.phoneState == PhoneState.HOLD) "▶" else "⏸",
                        label = if (vm.phoneState == PhoneState.HOLD) "Reanudar" else "Hold",
                        active = vm.phoneState == PhoneState.HOLD,
                        onClick = { vm.hold() }
                    )

                    // Clears the digit line before opening, so each keypad session starts empty.
                    RoundActionButton(
                        symbol = "⌨",
                        label = "Teclado",
                        onClick = {
                            dtmfDigits = ""
                            showDialPad = true
                        }
                    )
                }

                Spacer(Modifier.height(24.dp))

                // Hang-up sits below both rows and calls vm.hangup() directly, without the
                // buttonsEnabled lock used by the ringing buttons.
                RoundActionButton(
                    symbol = "☎",
                    label = "Colgar",
                    background = RedColor,
                    tint = Color.White,
                    onClick = { vm.hangup() }
                )
            }
        }
    }

    // The dialog is drawn outside the Column and the when, so it overlays the screen and stays up
    // in any phoneState while showDialPad is true. The confirm button, the title's close button
    // and a dismiss all just set the flag to false.
    if (showDialPad) {
        AlertDialog(
            onDismissRequest = { showDialPad = false },
            confirmButton = {
                TextButton(onClick = { showDialPad = false }) {
                    Text("Cerrar")
                }
            },
            title = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Teclado",
                        color = OrangeColor,
                        style = MaterialTheme.typography.titleLarge
                    )

                    TextButton(onClick = { showDialPad = false }) {
                        Text("Cerrar")
                    }
                }
            },
            text = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // An empty digit string is replaced by a single space here rather than passed
                    // to Text empty.
                    Text(
                        text = if (dtmfDigits.isEmpty()) " " else dtmfDigits,
                        color = TextColor,
                        style = MaterialTheme.typography.titleLarge,
                        fontSize = 24.sp
                    )

                    Spacer(Modifier.height(16.dp))

                    // A 4×3 telephone layout; each label is both the text on the key and the
                    // string passed to vm.sendDtmf.
                    val rows = listOf(
                        listOf("1", "2", "3"),
                        listOf("4", "5", "6"),
                        listOf("7", "8", "9"),
                        listOf("*", "0", "#")
                    )

                    rows.forEach { row ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Each tap appends the key locally and sends it at once, so the
                            // display mirrors what was sent. For example, pressing 1, 2 and #
                            // shows 12# after three separate sendDtmf calls.
                            row.forEach { key ->
                                Button(
                                    onClick = {
                                        dtmfDigits += key
                                        vm.sendDtmf(key)
                                    },
                                    modifier = Modifier.size(56.dp),
                                    shape = CircleShape,
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = BgColor,
                                        contentColor = TextColor
                                    ),
                                    contentPadding = PaddingValues(0.dp)
                                ) {
                                    Text(
                                        text = key,
                                        fontSize = 20.sp
                                    )
                                }
                            }
                        }

                        // A spacer follows every row, including the last, leaving 10.dp below the
                        // * 0 # row.
                        Spacer(Modifier.height(10.dp))
                    }
                }
            }
        )
    }


    // The sheet also sits outside the when, so it can stay open across phoneState changes until
    // dismissed or a route is picked.
    if (showAudioSheet) {
        ModalBottomSheet(
            onDismissRequest = { showAudioSheet = false }
        ) {
            Text(
                text = "Salida de audio",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
                color = OrangeColor,
                style = MaterialTheme.typography.titleLarge
            )

            // Every route in vm.availableAudioRoutes gets a row. The one whose device equals
            // vm.currentAudioDevice is coloured orange and gets the in-use note and check mark. If
            // no route matches, none is marked; if two share a device, both are.
            vm.availableAudioRoutes.forEach { item ->
                ListItem(
                    headlineContent = {
                        Text(
                            text = item.title,
                            color = if (item.device == vm.currentAudioDevice) OrangeColor else TextColor
                        )
                    },
                    supportingContent = {
                        if (item.device == vm.currentAudioDevice) {
                            Text("En uso", color = OrangeColor)
                        }
                    },
                    trailingContent = {
                        if (item.device == vm.currentAudioDevice) {
                            Text("✓", color = OrangeColor, fontSize = 20.sp)
                        }
                    },
                    modifier = Modifier.clickable {
                        // The device is set before the flag closes the sheet; the highlight on the
                        // next opening comes from the view model, not from this tap.
                        vm.setAudioDevice(item.device)
                        showAudioSheet = false
                    }
                )
            }

            Spacer(Modifier.height(24.dp))
        }
    }
}
