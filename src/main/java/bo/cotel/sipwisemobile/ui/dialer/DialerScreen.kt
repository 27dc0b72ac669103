/*
 * Draws the dial pad: a one-line number display with a backspace button, a twelve-key keypad and a
 * round call button, all acting on CallViewModel. Keys call addDigit, backspace calls deleteLast
 * and the call button calls call, while the display shows vm.number. A LaunchedEffect keyed on
 * DialerState.selectedNumber moves a handed-over number into the view model whenever that key
 * changes.
 */
package bo.cotel.sipwisemobile.ui.dialer

import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import bo.cotel.sipwisemobile.state.DialerState
import bo.cotel.sipwisemobile.viewmodel.CallViewModel

/**
 * Fixed ARGB colours for the screen; CallGreen fills the call button.
 */
private val ScreenBackground = Color(0xFFF5F5F5)
private val MainText = Color(0xFF424242)
private val SecondaryText = Color(0xFF757575)
private val CallGreen = Color(0xFF2E7D32)

// Standard phone keypad order, four rows of three.
private val DialKeys = listOf(
    DialKey("1"), DialKey("2", "ABC"), DialKey("3", "DEF"),
    DialKey("4", "GHI"), DialKey("5", "JKL"), DialKey("6", "MNO"),
    DialKey("7", "PQRS"), DialKey("8", "TUV"), DialKey("9", "WXYZ"),
    DialKey("*"), DialKey("0", "+"), DialKey("#")
)

@Composable
fun DialerScreen() {
    // The same CallViewModel as CallOverlay, so the number typed here is the one called.
    val vm: CallViewModel = viewModel()

    // A number handed over by Contacts, History or the phone book replaces the dial number once;
    // clearing it afterwards keeps it from coming back the next time the dialer opens.
    LaunchedEffect(DialerState.selectedNumber) {
        // An empty key, such as on a first show with nothing handed over, leaves the typed number
        // alone.
        if (DialerState.selectedNumber.isNotEmpty()) {
            vm.setDialNumber(DialerState.selectedNumber)
            DialerState.clear()
        }
    }

    // verticalScroll comes before padding, so the 24 dp padding scrolls with the content and the
    // keypad stays reachable on short screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ScreenBackground)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text all the width left by the backspace button, and maxLines =
            // 1 keeps the number on one line inside the 56 dp row.
            Text(
                text = vm.number,
                modifier = Modifier.weight(1f),
                color = MainText,
                fontSize = 30.sp,
                textAlign = TextAlign.Center,
                maxLines = 1
            )

            IconButton(onClick = { vm.deleteLast() }, content = DialerScreenLambdas.backspaceIcon)
        }

        Spacer(Modifier.height(20.dp))

        // chunked(3) cuts the 12 keys into 4 rows of 3 in list order, so the last row is *, 0, #.
        DialKeys.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                // Only key.number is added, so the 0 key sends "0"; its "+" is only a label.
                row.forEach { key ->
                    Button(
                        onClick = { vm.addDigit(key.number) },
                        modifier = Modifier.size(72.dp),
                        shape = CircleShape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.White,
                            contentColor = MainText
                        ),
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(key.number, fontSize = 26.sp)
                            // Keys whose letters are empty show only the number.
                            if (key.letters.isNotEmpty()) {
                                Text(key.letters, color = SecondaryText, fontSize = 10.sp)
                            }
                        }
                    }
                }
            }

            // Follows every row, the last one too, so together with the spacer below there are 24
            // dp between the keypad and the call button.
            Spacer(Modifier.height(12.dp))
        }

        Spacer(Modifier.height(12.dp))

        // CallViewModel.call() ignores a blank number, so the key needs no enabled state.
        FloatingActionButton(
            onClick = { vm.call() },
            modifier = Modifier.size(72.dp),
            shape = CircleShape,
            containerColor = CallGreen,
            content = DialerScreenLambdas.phoneSymbolText
        )
    }
}
