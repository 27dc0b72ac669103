/*
 * Drives logout and serial reset from the main screen's menu against the local backend. After each
 * step it checks the stored number, the SIP configuration, the registration flag, the contacts,
 * and whether subscribers.json still holds this device's id. The first test runs the refused
 * logout before binding, so the order of its steps matters: the failed attempt must leave
 * everything in place for the later successful logout to clear.
 */
package bo.cotel.sipwisemobile

import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import bo.cotel.sipwisemobile.database.DatabaseProvider
import bo.cotel.sipwisemobile.entity.ContactEntity
import bo.cotel.sipwisemobile.storage.AppPreferences
import bo.cotel.sipwisemobile.storage.ConfigStorage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * Compose coroutines run on a test dispatcher that the main thread drives, as on the main thread in
 * the app: the rule's default resumes them on OkHttp's threads, where the failure toast cannot show.
 */
@RunWith(AndroidJUnit4::class)
class LogoutTest : RegisteredUserRun(StandardTestDispatcher()) {
    /**
     * True while the backend's subscribers file mentions AppStart.DEVICE_ID anywhere in its text.
     * It is a plain substring test, so it says nothing about which subscriber holds the id.
     */
    private fun bound() = File(Backend.dataDir, "subscribers.json").readText().contains(AppStart.DEVICE_ID)
    /**
     * Blocks on the preference read so assertions can compare the number directly; after a
     * successful logout it reads as an empty string.
     */
    private fun telefono() = runBlocking { AppPreferences.getTelefono(app) }

    @Test
    fun logoutOnlyWhenTheServerUnbindsThenRegistrationShows() {
        open("22110001")
        // Waiting for the stored configuration before opening the menu gives meaning to the later
        // check that it survives the failed logout.
        rule.waitUntil(15_000) { ConfigStorage(app).existeConfiguracion() }
        // Not bound to this device: the server refuses, the user stays with the number and config.
        menu("Cerrar sesión")
        rule.onNodeWithText("¿Deseas cerrar la sesión?").assertExists()
        rule.onNodeWithText("Sí").performClick()
        // The toast is the only sign that the server refused, so the test waits for any toast
        // before checking its text.
        rule.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("No se pudo desvincular la línea. Intenta nuevamente.", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithContentDescription("Opciones").assertExists()
        assertEquals("22110001", telefono())
        assertTrue(ConfigStorage(app).existeConfiguracion())

        // Binding the number to this device is what lets the second logout succeed.
        bind("22110001")
        menu("Cerrar sesión")
        rule.onNodeWithText("Sí").performClick()
        waitFor(hasText("Solicitar acceso"))
        assertFalse(bound())
        assertFalse(ConfigStorage(app).existeConfiguracion())
        assertEquals("", telefono())
        assertFalse(runBlocking { AppPreferences.isRegistered(app) })
    }

    @Test
    fun afterApprovalByPollingLogoutLetsTheUserRequestAgain() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.request("22110002")
        rule.waitUntil(15_000) {
            // Without idling the main looper here the polling coroutine never resumes, and the
            // pending number would never be stored.
            shadowOf(Looper.getMainLooper()).idle() // polling's coroutine resumes on the main looper
            runBlocking { AppPreferences.getPendingTelefono(app) } == "22110002"
        }
        // Replaces every "pendiente" status in the backend data with "aprobado", so the next poll
        // sees an approval.
        Backend.edit("subscribers.json") { it.replace("\"pendiente\"", "\"aprobado\"") }
        // Advances the looper's clock by 5 s so the next scheduled poll runs now rather than in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)) // the next poll
        waitFor(hasContentDescription("Opciones"))
        settle()

        menu("Cerrar sesión")
        rule.onNodeWithText("Sí").performClick()
        waitFor(hasText("No registrado"))
        // Requesting a different number shows the registration screen accepts a new request after
        // the logout.
        rule.request("22110001")
        waitFor(hasContentDescription("Opciones"))
        settle()
        assertEquals("22110001", telefono())
    }

    @Test
    fun resetSerialLogsOutEmptiesContactsAndStays() {
        bind("22110001")
        val contacts = DatabaseProvider.getDatabase(app).contactDao()
        // Seeds one contact before the app opens, so the reset has something to empty; the wait
        // below ends once the list is empty.
        runBlocking { contacts.insert(ContactEntity(nombre = "Ana Pérez", numero = "71234567", numeroNormalizado = "71234567")) }
        open("22110001")
        menu("Restablecer serial")
        rule.waitUntil(15_000) { runBlocking { contacts.getAllContacts().first().isEmpty() } }
        assertFalse(bound())
        rule.onNodeWithContentDescription("Opciones").assertExists()
        // Unlike logout, the reset keeps the user on the main screen: the options menu stays and
        // the request button never appears.
        rule.onNodeWithText("Solicitar acceso").assertDoesNotExist()
    }
}
