/*
 * Drives the Contactos tab of MainActivity in one Compose test. It covers adding a contact,
 * refusing a duplicate, editing, importing the phone's contacts, searching, deleting, and calling
 * a contact. The rules run in order: AppStart first, then RegisteredUser stores a registered
 * session and resets the database, and only then does the compose rule launch the activity.
 * PhoneContacts is registered as the system contacts provider partway through, so the import reads
 * its fixed rows.
 */
package bo.cotel.sipwisemobile

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class ContactsTest {
    /** The phone's contacts: one new, one already in the agenda, two without name or number. */
    class PhoneContacts : ContentProvider() {
        /**
         * Holds null until a query runs, then records whether that query ran on the main thread.
         * The test expects false, meaning the import reads contacts off the main thread.
         */
        companion object { var queriedOnMainThread: Boolean? = null }
        override fun onCreate() = true
        /**
         * Ignores the URI, projection, selection and sort order. Every query returns the same four
         * rows with only the display name and number columns.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER)).apply {
                queriedOnMainThread = Looper.getMainLooper().isCurrentThread
                // Carla's "022 123456" is new and normalises to 2123456. Ana's number is already
                // in the agenda, and the blank name and the null number are skipped. That gives
                // "Importados: 1, Duplicados: 1, Omitidos: 2".
                addRow(arrayOf("Carla Ruiz", "022 123456"))
                addRow(arrayOf("Ana", "+591 71234567"))
                addRow(arrayOf(" ", "70000000"))
                addRow(arrayOf("Sin número", null))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @get:Rule(order = 0)
    val start = AppStart()

    @get:Rule(order = 1)
    val user = RegisteredUser()

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    // The view model's results come back through the main looper, which waitUntil alone leaves paused.
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); condition() }

    /**
     * Opens the add dialog, types both fields and saves. It does not wait, so callers follow it
     * with waitFor.
     */
    private fun newContact(nombre: String, numero: String) {
        rule.onNodeWithText("Agregar contacto").performClick()
        rule.onNodeWithText("Nombre").performTextInput(nombre)
        rule.onNodeWithText("Número SIP").performTextInput(numero)
        rule.onNodeWithText("Guardar").performClick()
    }

    @Test
    fun addEditImportSearchDeleteAndDialFromContactsTab() {
        waitFor { shown("Contactos") }
        rule.onNodeWithText("Contactos").performClick()
        waitFor { shown("No tienes contactos en la agenda") }

        // "+591 7123-4567" appears as 71234567 once it is saved, because the number is stored
        // normalised.
        newContact("Ana Pérez", "+591 7123-4567")
        waitFor { !shown("Nuevo contacto") && shown("71234567") }
        newContact("Otra", "71234567")
        // The duplicate is refused with a toast and the dialog stays open, which is why Cancelar
        // is needed to close it.
        waitFor { ShadowToast.getTextOfLatestToast() == "El número ya existe en la agenda" }
        rule.onNodeWithText("Nuevo contacto").assertExists()
        rule.onNodeWithText("Cancelar").performClick()

        // Only one contact exists at this point, so there is a single Editar node to click.
        rule.onNodeWithContentDescription("Editar contacto").performClick()
        rule.onNodeWithText("Nombre").performTextReplacement("Ana María")
        rule.onNodeWithText("Guardar").performClick()
        waitFor { !shown("Editar contacto") && shown("Ana María") && !shown("Ana Pérez") }

        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // The provider is registered under ContactsContract.AUTHORITY, so the app's query of the
        // phone contacts reaches PhoneContacts.
        Robolectric.setupContentProvider(PhoneContacts::class.java, ContactsContract.AUTHORITY)
        rule.onNodeWithText("Importar agenda").performClick()
        waitFor { shown("Agenda importada") }
        rule.onNodeWithText("Importados: 1\nDuplicados: 1\nOmitidos: 2").assertExists()
        assertEquals(false, PhoneContacts.queriedOnMainThread)
        rule.onNodeWithText("Aceptar").performClick()
        waitFor { shown("Carla Ruiz") && shown("2123456") }

        // The search matches part of a name ("arla") as well as part of a number ("7123" in
        // 71234567), and clearing it shows both contacts again.
        rule.onNodeWithText("Buscar contacto").performTextInput("arla")
        waitFor { shown("Carla Ruiz") && !shown("Ana María") }
        rule.onNodeWithText("arla").performTextReplacement("7123")
        waitFor { shown("Ana María") && !shown("Carla Ruiz") }
        rule.onNodeWithText("7123").performTextClearance()
        waitFor { shown("Ana María") && shown("Carla Ruiz") }

        // Index 1 is the second row's delete button. The confirmation text checks that this row is
        // Carla Ruiz, not Ana María.
        rule.onAllNodesWithContentDescription("Eliminar contacto")[1].performClick()
        rule.onNodeWithText("¿Deseas eliminar a Carla Ruiz de la agenda?").assertExists()
        rule.onNodeWithText("Eliminar").performClick()
        waitFor { !shown("Carla Ruiz") }

        // Llamar on the remaining contact switches to the Teclado tab with her number filled in.
        rule.onNodeWithContentDescription("Llamar").performClick()
        waitFor { !shown("Ana María") && shown("71234567") }
        rule.onNodeWithText("Teclado").assertIsSelected()
    }
}
