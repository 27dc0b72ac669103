/*
 * Tests contact rules below the UI. It covers ContactNumberNormalizer's output for sample inputs,
 * ContactRepository's refusal of blank or duplicate numbers, and the Room migration from a
 * hand-built version-1 database. freshDatabase drops the cached DatabaseProvider instance before
 * each test, and closeDatabase closes and drops it afterwards. Each test therefore opens its own
 * database for the current Application.
 */
package bo.cotel.sipwisemobile

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import bo.cotel.sipwisemobile.database.DatabaseProvider
import bo.cotel.sipwisemobile.repository.ContactRepository
import bo.cotel.sipwisemobile.util.ContactNumberNormalizer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ContactRulesTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun freshDatabase() = resetDatabase(close = false)

    @After
    fun closeDatabase() = resetDatabase(close = true)

    @Test
    fun normalizerPatterns() {
        // In these cases a +591 prefix is dropped from a mobile number, and dashes and spaces are
        // removed. A leading 2 or 022 area prefix collapses to a single 2. "+591 21234567" and the
        // parenthesised sample stay as typed apart from trimming, and a blank input becomes "".
        mapOf(
            "+591 71234567" to "71234567",
            "6123-4567" to "61234567",
            "2123456" to "2123456",
            "2 2123456" to "2123456",
            "(022) 123456" to "2123456",
            "+591 21234567" to "+591 21234567",
            " (3) 456-78 " to "(3) 456-78",
            "   " to ""
        ).forEach { (input, expected) -> assertEquals(input, expected, ContactNumberNormalizer.normalize(input)) }
    }

    @Test
    fun repositoryRefusesBlankAndDuplicateNumbers() = runBlocking {
        val repository = ContactRepository(DatabaseProvider.getDatabase(app).contactDao())
        assertFalse(repository.createContact("  ", "71234567"))
        assertFalse(repository.createContact("Ana", " "))
        assertTrue(repository.createContact("Ana", "+591 71234567"))
        // "7123 4567" normalises to 71234567, the number already stored for Ana, so the contact is
        // refused as a duplicate.
        assertFalse(repository.createContact("Otra Ana", "7123 4567"))
        assertTrue(repository.createContact("Beto", "22123456"))
        // Beto was saved as "22123456" and is found by "2123456". Both storage and lookup
        // therefore use the normalised form.
        val beto = repository.findByNumber("2123456")!!
        // Updating to another contact's number is refused. "022123456" normalises to Beto's own
        // 2123456, so it is accepted and not counted as a duplicate of itself.
        assertFalse(repository.updateContact(beto, "Beto", "71234567"))
        assertFalse(repository.updateContact(beto, " ", "2123456"))
        assertTrue(repository.updateContact(beto, "Beto Paz", "022123456"))
        // The listed numbers are the normalised forms, not the text that was typed.
        assertEquals(
            listOf("Ana" to "71234567", "Beto Paz" to "2123456"),
            repository.getAllContacts().first().map { it.nombre to it.numero }
        )
    }

    @Test
    fun migrationFromVersion1KeepsCallHistory() = runBlocking {
        // Builds the database by hand at the path DatabaseProvider opens, with only the
        // call_history table, its two indexes and one row.
        val file = app.getDatabasePath("sipwise.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE IF NOT EXISTS `call_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `numero` TEXT NOT NULL, `nombre` TEXT, `tipo` INTEGER NOT NULL, `fecha` INTEGER NOT NULL, `duracion` INTEGER NOT NULL, `contestada` INTEGER NOT NULL)")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_call_history_numero` ON `call_history` (`numero`)")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_call_history_fecha` ON `call_history` (`fecha`)")
            db.execSQL("INSERT INTO call_history (numero, tipo, fecha, duracion, contestada) VALUES (?, ?, ?, ?, ?)", arrayOf("71234567", 1, 1000, 42, 1))
            // Marking the file as version 1 makes Room run its migration when DatabaseProvider
            // next opens it.
            db.version = 1
        }
        // Opening validates the migrated schema against the entities, or throws.
        val database = DatabaseProvider.getDatabase(app)
        assertEquals(listOf("71234567" to 42), database.callHistoryDao().getAll().first().map { it.numero to it.duracion })
        // A contact can be created after the migration, so the contacts table exists and accepts
        // inserts.
        assertTrue(ContactRepository(database.contactDao()).createContact("Ana", "71234567"))
    }
}
