/*
 * Exercises the phone guide screen for a registered session whose guide database is written by
 * fillGuide with 120 rows and marked as the server's version 1. The user rule sits between
 * AppStart and the activity rule, so the preferences and guia.db exist before MainActivity starts;
 * its after step clears the session. One test browses, pages, opens the info dialog, searches and
 * calls. The other raises the backend's version and checks that the downloaded guide replaces the
 * seeded rows.
 */
package bo.cotel.sipwisemobile

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import bo.cotel.sipwisemobile.storage.AppPreferences
import bo.cotel.sipwisemobile.storage.PhoneBookPreferences
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PhoneBookTest {
    @get:Rule(order = 0)
    val start = AppStart()

    /** A registered user whose installed guide (120 rows) has the server's version. */
    @get:Rule(order = 1)
    val user = object : ExternalResource() {
        // A getter rather than a stored value, so each use reads the current test's Application.
        val app get() = ApplicationProvider.getApplicationContext<Application>()
        override fun before() {
            // runBlocking makes the preference writes finish before the activity rule launches
            // MainActivity.
            runBlocking {
                AppPreferences.setRegistered(app, true)
                AppPreferences.setTelefono(app, "22110001")
            }
            fillGuide(app, 120)
            // Marking the local guide as version 1 is what makes the first test's update report
            // that the guide is already up to date.
            PhoneBookPreferences(app).setVersion(1)
            PhoneBookPreferences(app).setLastUpdate("01/01/2025 10:00")
        }
        override fun after() = runBlocking { AppPreferences.clearSession(app) }
    }

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Waits up to 10 s for at least one node with this text; unlike onNodeWithText it does not
     * fail when several nodes match.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun browseSearchUpdateAndCallFromTheGuide() {
        waitFor("Guía telefónica")
        rule.onNodeWithText("Guía telefónica").performClick()
        // First page: 50 rows ordered by name; scrolling to its end loads the next one.
        waitFor("CONTACTO 000")
        val list = rule.onNode(hasScrollAction())
        // Rows are sorted by name, so index 49 is CONTACTO 049, the last of the first 50-row page.
        // CONTACTO 099 at index 99 can only exist if reaching the end loaded page two.
        list.performScrollToIndex(49)
        rule.onNodeWithText("CONTACTO 049").assertExists()
        list.performScrollToIndex(99)
        rule.onNodeWithText("CONTACTO 099").assertExists()

        rule.onNodeWithContentDescription("Más opciones").performClick()
        rule.onNodeWithText("Actualizar guía").performClick()
        waitFor("Resultado de actualización")
        rule.onNodeWithText("La guía ya está actualizada").assertExists()
        rule.onNodeWithText("Aceptar").performClick()

        rule.onNodeWithContentDescription("Más opciones").performClick()
        rule.onNodeWithText("Más información").performClick()
        rule.onNodeWithText("Información de la guía").assertExists()
        // The version shown is the 1 that the user rule stored.
        rule.onNodeWithText("1").assertExists()
        rule.onNodeWithText("01/01/2025 10:00").assertExists()
        rule.onNodeWithText("✔ Actualizada").assertExists()
        rule.onNodeWithText("Cerrar").performClick()

        // Search by address, then call the one match: the dialer opens with its number.
        rule.onNodeWithText("Buscar contacto").performTextInput("Calle 117")
        rule.onNodeWithText("CONTACTO 117").assertExists()
        rule.onNodeWithText("CONTACTO 000").assertDoesNotExist()
        // Only row 117 has an address containing "Calle 117" among rows 0 to 119, so there is a
        // single call button to click.
        rule.onNodeWithContentDescription("Llamar").performClick()
        rule.onNodeWithText("Buscar contacto").assertDoesNotExist()
        // The search field is gone and the number shows, which means the dialer opened. The number
        // is "2200%04d" of 117, which gives 22000117.
        rule.onNodeWithText("22000117").assertExists()
    }

    @Test
    fun updateShowsTheDownloadedGuide() {
        waitFor("Guía telefónica")
        rule.onNodeWithText("Guía telefónica").performClick()
        waitFor("CONTACTO 000")
        // The original JSON is kept so that finally can restore it for other tests even when an
        // assertion fails.
        val book = File(Backend.dataDir, "phonebook.json").readText()
        // Only the first "version": 1 becomes 2, which makes the server newer than the local
        // guide.
        Backend.edit("phonebook.json") { it.replaceFirst("\"version\": 1", "\"version\": 2") }
        try {
            rule.onNodeWithContentDescription("Más opciones").performClick()
            rule.onNodeWithText("Actualizar guía").performClick()
            waitFor("Guía actualizada")
            rule.onNodeWithText("Aceptar").performClick()
            // This name comes from the backend's guide, so seeing it, with CONTACTO 000 gone,
            // shows the download replaced the seeded rows.
            waitFor("ALVAREZ PEREZ JUAN")
            rule.onNodeWithText("CONTACTO 000").assertDoesNotExist()
        } finally {
            Backend.edit("phonebook.json") { book }
        }
    }
}

/** Writes filesDir/guia.db with rows named CONTACTO 000.. inserted in reverse name order. */
internal fun fillGuide(app: Application, rows: Int) {
    // The CREATE TABLE has no IF NOT EXISTS, so guia.db must not already hold a contactos table
    // when this runs.
    SQLiteDatabase.openOrCreateDatabase(File(app.filesDir, "guia.db"), null).use { db ->
        db.execSQL("CREATE TABLE contactos(id INTEGER PRIMARY KEY, nombre TEXT, direccion TEXT, telefono TEXT)")
        // Counting down gives the highest name the lowest id, so any name order seen later comes
        // from sorting rather than from insert order. For example, with rows = 3, CONTACTO 002
        // gets id 1, 001 gets id 2 and 000 gets id 3.
        for (i in rows - 1 downTo 0) {
            db.execSQL(
                "INSERT INTO contactos VALUES (?, ?, ?, ?)",
                arrayOf(rows - i, "CONTACTO %03d".format(i), "Calle $i", "2200%04d".format(i))
            )
        }
    }
}
