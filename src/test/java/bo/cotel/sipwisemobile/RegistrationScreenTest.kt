/*
 * Checks on a fresh MainActivity that the request button stays disabled until a number is typed
 * and the terms toggle is ticked.
 */
package bo.cotel.sipwisemobile

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RegistrationScreenTest {
    /**
     * Order 0 keeps AppStart outside the activity rule, so it applies before the activity
     * launches.
     */
    @get:Rule(order = 0)
    val start = AppStart()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun requestNeedsNumberAndAcceptedTerms() {
        rule.waitUntil(10_000) {
            rule.onAllNodesWithText("Solicitar acceso").fetchSemanticsNodes().isNotEmpty()
        }
        // The button is checked at each step: on the empty form, with the number alone, then with
        // the number and the terms.
        rule.onNodeWithText("Solicitar acceso").assertIsNotEnabled()
        rule.onNodeWithText("Número de teléfono").performTextInput("22110001")
        rule.onNodeWithText("Solicitar acceso").assertIsNotEnabled()
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("Solicitar acceso").assertIsEnabled()
    }
}
