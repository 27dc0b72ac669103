package bo.cotel.sipwisemobile

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import bo.cotel.sipwisemobile.data.phonebook.PhoneBookRepository
import bo.cotel.sipwisemobile.database.PhoneBookInstaller
import bo.cotel.sipwisemobile.service.PhoneBookSyncManager
import bo.cotel.sipwisemobile.service.PhoneBookSyncResult
import bo.cotel.sipwisemobile.storage.PhoneBookPreferences
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PhoneBookRulesTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val repository = PhoneBookRepository(app)
    private val prefs = PhoneBookPreferences(app)

    @Before
    fun backend() {
        Backend.url
    }

    private fun names(page: Int) = repository.getContactsPage(page).contacts.map { it.nombre }

    @Test
    fun syncOutcomes() {
        val sync = PhoneBookSyncManager(app)
        fillGuide(app, 3)
        // A download that cannot be stored keeps the old guide and version (guia.tmp is a busy folder).
        val temp = File(app.filesDir, "guia.tmp").apply { mkdirs(); File(this, "x").createNewFile() }
        assertEquals(PhoneBookSyncResult.DOWNLOAD_ERROR, runBlocking { sync.sync() })
        assertEquals(listOf("CONTACTO 000", "CONTACTO 001", "CONTACTO 002"), names(0))
        assertEquals(0, prefs.getVersion())
        temp.deleteRecursively()

        // The server's version 1 is newer: its guide (8 rows) replaces the old one.
        assertEquals(PhoneBookSyncResult.UPDATED, runBlocking { sync.sync() })
        assertEquals(8, names(0).size)
        assertEquals("ALVAREZ PEREZ JUAN", names(0).first())
        assertEquals(1, prefs.getVersion())
        assertTrue(prefs.getLastUpdate().matches(Regex("""\d\d/\d\d/\d{4} \d\d:\d\d""")))

        assertEquals(PhoneBookSyncResult.ALREADY_UP_TO_DATE, runBlocking { sync.sync() })

        // Without a phone book the server answers no metadata.
        val book = File(Backend.dataDir, "phonebook.json")
        val away = File(Backend.dataDir, "phonebook.away")
        book.renameTo(away)
        try {
            assertEquals(PhoneBookSyncResult.SERVER_UNAVAILABLE, runBlocking { sync.sync() })
        } finally {
            away.renameTo(book)
        }
        assertEquals(1, prefs.getVersion())
    }

    @Test
    fun bundledGuideAndPaging() {
        // With no guide the bundled one is installed; one short page has no more.
        PhoneBookInstaller(app).installIfNeeded()
        val bundled = repository.getContactsPage(0)
        assertEquals(5, bundled.contacts.size)
        assertEquals(false, bundled.hasMore)

        // An installed guide is kept; page n starts at row n x 50, a full page has more.
        File(app.filesDir, "guia.db").delete()
        fillGuide(app, 120)
        PhoneBookInstaller(app).installIfNeeded()
        val pages = (0..2).map { repository.getContactsPage(it) }
        assertEquals(listOf(50, 50, 20), pages.map { it.contacts.size })
        assertEquals(listOf(true, true, false), pages.map { it.hasMore })
        assertEquals(listOf("CONTACTO 000", "CONTACTO 050", "CONTACTO 100"), pages.map { it.contacts.first().nombre })

        // Search pages the same way over name, address and number.
        val search = repository.searchContactsPage("CONTACTO 0", 1)
        assertEquals("CONTACTO 050", search.contacts.first().nombre)
        assertEquals(true, search.hasMore)
        assertEquals(0, repository.searchContactsPage("CONTACTO 0", 2).contacts.size)
        assertEquals(listOf("CONTACTO 117"), repository.searchContactsPage("22000117", 0).contacts.map { it.nombre })
    }
}
