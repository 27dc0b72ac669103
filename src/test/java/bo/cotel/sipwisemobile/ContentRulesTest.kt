/*
 * Checks the rules for content settings. It tests OttServer's live stream URL building,
 * OttRepository leaving camera categories out of the Backend's xtream.json, and both repositories
 * throwing IllegalStateException when the host, user or password is empty. Edits to the Backend
 * data are undone in finally. tearDown clears the session so stored content settings do not carry
 * over to the next test.
 */
package bo.cotel.sipwisemobile

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import bo.cotel.sipwisemobile.ott.OttRepository
import bo.cotel.sipwisemobile.ott.OttServer
import bo.cotel.sipwisemobile.storage.AppPreferences
import bo.cotel.sipwisemobile.traffic.TrafficRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

@RunWith(AndroidJUnit4::class)
class ContentRulesTest {
    @get:Rule
    val start = AppStart()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun tearDown() = runBlocking { AppPreferences.clearSession(app) }

    @Test
    fun ottUrlTrimsHostAndExtension() {
        // A trailing slash on the host is dropped. A blank extension, or no extension at all,
        // gives ".ts".
        assertEquals("http://tv:8/live/u/p/7.m3u8", OttServer.getLiveStreamUrl("http://tv:8/", "u", "p", 7, ".m3u8"))
        assertEquals("http://tv:8/live/u/p/7.ts", OttServer.getLiveStreamUrl("http://tv:8", "u", "p", 7, " "))
        assertEquals("http://tv:8/live/u/p/7.ts", OttServer.getLiveStreamUrl("http://tv:8", "u", "p", 7))
    }

    @Test
    fun camerasCategoryLeftOutInAnyCaseAndSpacing() = runBlocking {
        val original = File(Backend.dataDir, "xtream.json").readText()
        // Replaces the CAMARAS category with three variants that differ in case, accent and
        // surrounding whitespace. The expected list keeps only NACIONALES and NOTICIAS, so every
        // variant must be filtered out.
        Backend.edit("xtream.json") {
            it.replace(""""category_name": "CAMARAS", "parent_id": 0}""", """"category_name": " camaras "},
                {"category_id": "4", "category_name": "Cámaras"}, {"category_id": "5", "category_name": "CÁMARAS\t"}""")
        }
        try {
            AppPreferences.setContenido(app, Backend.url, "ana", "tv0001")
            assertEquals(listOf("NACIONALES", "NOTICIAS"), OttRepository(app).getLiveCategories().map { it.categoryName })
        } finally {
            Backend.edit("xtream.json") { original }
        }
    }

    @Test
    fun repositoriesRefuseIncompleteSettings() = runBlocking {
        // Each triple leaves exactly one of host, user or password empty.
        for ((host, user, password) in listOf(Triple("", "ana", "tv0001"), Triple(Backend.url, "", "tv0001"), Triple(Backend.url, "ana", ""))) {
            AppPreferences.setContenido(app, host, user, password)
            // assertThrows takes a plain lambda, so the suspending calls are wrapped in their own
            // runBlocking.
            assertThrows(IllegalStateException::class.java) { runBlocking { OttRepository(app).getLiveCategories() } }
            assertThrows(IllegalStateException::class.java) { runBlocking { TrafficRepository(app).getCameras() } }
        }
    }
}
