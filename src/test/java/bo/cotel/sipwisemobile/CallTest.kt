/*
 * Robolectric UI tests for outgoing and incoming calls driven through LinphoneManager and the Sip
 * test helper. Rule order matters: AppStart prepares the Application, the permissions and an empty
 * session before the empty compose rule, and activities launched later with ActivityScenario are
 * then reached through that rule. Before each test the helper is reset, an account is stored and
 * the user is marked registered with a phone number. After each test the call is hung up, the
 * account logged out, the service destroyed, and the dialer and session cleared, since these
 * outlive a single test.
 */
package bo.cotel.sipwisemobile

import android.app.NotificationManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import bo.cotel.sipwisemobile.linphone.LinphoneManager
import bo.cotel.sipwisemobile.model.PhoneState
import bo.cotel.sipwisemobile.state.DialerState
import bo.cotel.sipwisemobile.storage.AppPreferences
import bo.cotel.sipwisemobile.ui.call.IncomingCallActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.AudioDevice
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ServiceController

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class CallTest {
    @get:Rule(order = 0)
    val start = AppStart()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    /**
     * Holds the started SipService so tearDown can destroy it. It stays null if a test never
     * starts the service.
     */
    private var service: ServiceController<*>? = null

    @Before
    fun registeredUser() {
        Sip.reset()
        Sip.storeAccount()
        runBlocking { AppPreferences.setRegistered(Sip.app, true); AppPreferences.setTelefono(Sip.app, "22110001") }
    }

    @After
    fun tearDown() {
        LinphoneManager.hangup()
        LinphoneManager.logout()
        service?.destroy()
        DialerState.clear()
        runBlocking { AppPreferences.clearSession(Sip.app) }
    }

    /**
     * shown answers without failing, for waits. has fails when the text is missing, and also when
     * it matches more than one node. key matches only clickable nodes, which skips plain labels
     * with the same text.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(15_000, condition)
    private fun has(text: String) = rule.onNodeWithText(text).assertExists()
    private fun key(k: String) = rule.onNode(hasText(k) and hasClickAction()).performClick()

    @Test
    fun dialAndCallFromTecladoTab() {
        // Set before launch so the dialer opens with this number already entered.
        DialerState.setNumber("2211000")
        ActivityScenario.launch(MainActivity::class.java).use {
            // Launching only records the service start request, so the recorded intent is handed
            // to the helper to actually start it.
            service = Sip.startService(shadowOf(Sip.app).nextStartedService)
            waitFor { shown("Teclado") }
            Sip.idle()

            // isSelectable picks the Teclado tab rather than other nodes showing the same word.
            rule.onNode(hasText("Teclado") and isSelectable()).performClick()
            has("2211000")
            // The keypad trace runs "2211000", then 9 gives "22110009", Borrar removes it again,
            // and 8 gives "22110008".
            key("9")
            rule.onNodeWithContentDescription("Borrar").performClick()
            key("8")
            has("22110008")
            rule.onNodeWithText("☎").performClick()
            has("Llamando...")

            val core = LinphoneManager.core!!
            val call = core.currentCall!!
            // Simulates the far end answering, which moves the screen from Llamando... to En
            // llamada.
            call.remoteAnswer()
            has("En llamada")
            // Idling 2.5 s of clock time lets the call timer reach 00:02.
            Sip.idle(2500)
            has("00:02")

            // Mute toggles both ways: the label and core.isMicEnabled must flip together.
            key("🔇")
            has("Activar")
            assertEquals(false, core.isMicEnabled)
            key("🎤")
            has("Silenciar")
            assertTrue(core.isMicEnabled)

            key("📞")
            // The audio-output choice opens as a dialog, so the test waits for its title before
            // picking Altavoz.
            waitFor { shown("Salida de audio") }
            rule.onNode(hasText("Auricular") and hasClickAction()).assertExists()
            rule.onNode(hasText("Altavoz") and hasClickAction()).performClick()
            Sip.idle(1000)
            has("🔊")
            assertEquals(AudioDevice.Type.Speaker, core.outputAudioDevice.type)

            // Putting the call on hold swaps the button to Reanudar, and resuming brings back the
            // Hold label.
            key("⏸")
            has("Reanudar")
            has("En espera")
            key("▶")
            has("Hold")

            key("⌨")
            // Only keys inside the dialog are pressed, so the dialer's own keypad is not hit.
            // sentDtmf must hold both tones in order.
            for (k in "5#") rule.onNode(hasText("$k") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
            assertEquals(listOf('5', '#'), call.sentDtmf)
            rule.onAllNodesWithText("Cerrar")[0].performClick()
            waitFor { !shown("Cerrar") }

            // More than one ☎ node is on screen here, so the last match is clicked.
            rule.onAllNodesWithText("☎").onLast().performClick()
            waitFor { !shown("En llamada") }
            assertEquals(PhoneState.ENDED, LinphoneManager.phoneState)
            // The finished outgoing call leaves a record for the dialled number with tipo 1.
            assertEquals(1, Sip.record("22110008").tipo)
        }
    }

    @Test
    fun incomingCallNotificationOpensScreenToAnswerOrReject() {
        // The service is started directly, with no MainActivity, so only the notification path is
        // exercised.
        service = Sip.startService()
        Sip.idle()
        val notifications = shadowOf(Sip.app.getSystemService(NotificationManager::class.java))

        // Two rounds, one answered and one rejected, each with its own number so their records
        // stay apart.
        for ((number, answer) in listOf("22110007" to true, "22110006" to false)) {
            val far = LinphoneManager.core!!.simulateIncomingCall(number)!!
            assertEquals(PhoneState.RINGING, LinphoneManager.phoneState)
            // single fails unless exactly one notification is on the incoming_call channel.
            val ringing = notifications.allNotifications.single { it.channelId == "incoming_call" }
            // The PendingIntent's saved Intent is what the system would fire to show the
            // full-screen screen.
            val intent = shadowOf(ringing.fullScreenIntent).savedIntent

            // The full-screen intent opens IncomingCallActivity (onActivity would fail otherwise).
            ActivityScenario.launch<IncomingCallActivity>(intent).use { screen ->
                lateinit var activity: IncomingCallActivity
                screen.onActivity { activity = it }
                has(number)
                if (answer) {
                    rule.onNodeWithText("Contestar").performClick()
                    has("En llamada")
                    assertTrue(notifications.allNotifications.none { it.channelId == "incoming_call" })
                    far.remoteHangUp()
                } else {
                    rule.onNodeWithText("Rechazar").performClick()
                }
                // Answering and rejecting both finish the incoming-call activity.
                assertTrue(activity.isFinishing)
            }
            assertEquals(PhoneState.ENDED, LinphoneManager.phoneState)
            assertTrue(notifications.allNotifications.none { it.channelId == "incoming_call" })
            // The answered call is recorded with tipo 0 and the rejected one with tipo 3.
            assertEquals(if (answer) 0 else 3, Sip.record(number).tipo)
        }
    }
}
