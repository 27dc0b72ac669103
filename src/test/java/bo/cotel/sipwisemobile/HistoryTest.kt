/*
 * Defines the shared helpers resetDatabase and RegisteredUser, plus a Compose test of the
 * Historial tab. RegisteredUser stores a registered subscriber, 22110001, and seeds a fresh
 * database before the activity rule launches MainActivity. Afterwards it clears the session and
 * closes that database. HistoryTest seeds two contacts and three calls, then checks their labels
 * and their order. It also checks that tapping, deleting and saving a call lead to Teclado and
 * Contactos.
 */
package bo.cotel.sipwisemobile

import android.app.Application
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import bo.cotel.sipwisemobile.database.AppDatabase
import bo.cotel.sipwisemobile.database.DatabaseProvider
import bo.cotel.sipwisemobile.entity.CallHistoryEntity
import bo.cotel.sipwisemobile.repository.ContactRepository
import bo.cotel.sipwisemobile.storage.AppPreferences
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * DatabaseProvider keeps its Room instance in an object across tests, each with a new Application
 * (and data dir), and has no reset of its own: drop it, closing it when this test made it.
 */
internal fun resetDatabase(close: Boolean) {
    // The field is found by its type rather than its name; first throws if DatabaseProvider has no
    // AppDatabase field.
    val field = DatabaseProvider::class.java.declaredFields.first { it.type == AppDatabase::class.java }
    field.isAccessible = true
    // get(null) and set(null, …) work because a Kotlin object's instance field is static on the
    // JVM.
    if (close) (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
}

/** A subscriber registered before MainActivity starts, on a fresh app database seeded by [seed]. */
class RegisteredUser(private val seed: suspend (AppDatabase) -> Unit = {}) : ExternalResource() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    override fun before() {
        // The reset runs before seeding, so getDatabase below builds a new instance in this
        // Application's data directory.
        resetDatabase(close = false)
        runBlocking {
            AppPreferences.setRegistered(app, true)
            AppPreferences.setTelefono(app, "22110001")
            // seed runs inside runBlocking, so all its suspending DAO writes finish before
            // MainActivity is launched.
            seed(DatabaseProvider.getDatabase(app))
        }
    }

    override fun after() {
        runBlocking { AppPreferences.clearSession(app) }
        resetDatabase(close = true)
    }
}

@RunWith(AndroidJUnit4::class)
class HistoryTest {
    /**
     * Every seeded call is placed at this instant or one hour (3_600_000 ms) either side of it.
     */
    private val fecha = 1_767_268_800_000L

    @get:Rule(order = 0)
    val start = AppStart()

    // Stored in an order that neither id order gives, newest first: Beto, Ana, then the unknown.
    @get:Rule(order = 1)
    val user = RegisteredUser { db ->
        ContactRepository(db.contactDao()).run { createContact("Ana Pérez", "71234567"); createContact("Beto", "2123456") }
        val calls = db.callHistoryDao()
        // "+59171234567" normalises to Ana's 71234567. The row shows her name but keeps the raw
        // number, as the assertTextEquals below shows.
        calls.insert(CallHistoryEntity(numero = "+59171234567", tipo = 0, fecha = fecha, duracion = 75, contestada = true))
        // "22123456" normalises to Beto's 2123456. This is the newest call, so it is listed first.
        calls.insert(CallHistoryEntity(numero = "22123456", tipo = 1, fecha = fecha + 3_600_000, duracion = 5, contestada = true))
        // No contact has 76543210, so the row shows only the number. It is the oldest call, so it
        // is listed last.
        calls.insert(CallHistoryEntity(numero = "76543210", tipo = 2, fecha = fecha - 3_600_000, duracion = 0, contestada = false))
    }

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); condition() }

    @Test
    fun listDialSaveAndDeleteFromHistoryTab() {
        waitFor { shown("Historial") }
        rule.onNodeWithText("Historial").performClick()
        waitFor { shown("Ana Pérez") && shown("76543210") }
        // The expected date uses the default locale and the same pattern the row is checked
        // against.
        val date = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(fecha))
        // The row's texts appear in this order: name, number as stored, direction, and then "date
        // · duration s".
        rule.onNodeWithText("Ana Pérez").assertTextEquals("Ana Pérez", "+59171234567", "Entrante", "$date · 75 s")
        rule.onNodeWithText("Beto").assertTextContains("Saliente")
        rule.onNodeWithText("76543210").assertTextContains("Perdida")
        // The rows' top edges confirm that the list is sorted newest first.
        assertTrue(top("Beto") < top("Ana Pérez") && top("Ana Pérez") < top("76543210"))

        // Tapping a call opens Teclado with the call's raw number filled in; the back press then
        // returns to Historial.
        rule.onNodeWithText("Ana Pérez").performClick()
        waitFor { shown("+59171234567") && !shown("Ana Pérez") }
        rule.onNodeWithText("Teclado").assertIsSelected()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor { shown("Ana Pérez") }

        // Index 1 is the second row, Ana's, since Beto's call comes first. Only that row goes, and
        // the unknown number stays.
        rule.onAllNodesWithContentDescription("Eliminar")[1].performClick()
        waitFor { !shown("Ana Pérez") }
        rule.onNodeWithText("76543210").assertExists()

        // onNodeWithText needs exactly one match, so only the row without a contact offers Guardar
        // contacto. The button opens the Contactos add dialog with that number filled in.
        rule.onNodeWithText("Guardar contacto").performClick()
        waitFor { shown("Nuevo contacto") }
        rule.onNodeWithText("Contactos").assertIsSelected()
        rule.onNodeWithText("Número SIP").assertTextContains("76543210")
    }

    /**
     * Uses root coordinates, so the positions of rows are comparable within one screen.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
}
