/*
 * Robolectric tests of self-update: the dialog MainActivity shows for a newer release, the
 * download into cacheDir/updates, handing the APK to the package installer, a pending update kept
 * in AppPreferences, and SelfUpdateManager's removal of APK files. Downloaded files are named
 * cotel-update-<versionCode>.apk, and the tests check which of these names survive. withRelease
 * rewrites Backend's release.json through a JSONObject change and restores the exact original text
 * afterwards, even when the block fails.
 */
package bo.cotel.sipwisemobile

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import bo.cotel.sipwisemobile.data.model.AppVersionResponse
import bo.cotel.sipwisemobile.storage.AppPreferences
import bo.cotel.sipwisemobile.update.SelfUpdateManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class UpdateTest {
    @get:Rule(order = 0)
    val start = AppStart()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The server serves Backend.dataDir/cotel-1.apk at this path, as the byte comparisons below
     * check.
     */
    private val apkUrl get() = Backend.url + "apk/cotel-1.apk"

    @After
    fun tearDown() {
        runBlocking { AppPreferences.clearSession(app) }
    }

    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun withRelease(change: (JSONObject) -> Unit, block: () -> Unit) {
        val datos = File(Backend.dataDir, "release.json").readText()
        try {
            // The text is parsed, the change mutates the object in place, and the re-serialised
            // JSON replaces the file.
            Backend.edit("release.json") { JSONObject(it).also(change).toString() }
            block()
        } finally {
            Backend.edit("release.json") { datos }
        }
    }

    @Test
    fun newerReleaseForcesUpdateThroughInstaller() = withRelease({ it.put("version_code", 2).put("version_name", "2.0") }) {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Actualización disponible")
            rule.onNodeWithText("Nueva versión: 2.0").assertExists()
            rule.onNodeWithText("Versión inicial.").assertExists()
            // Back does not dismiss the dialog, so the user cannot skip the update.
            Espresso.pressBack()
            rule.onNodeWithText("Actualización disponible").assertExists()

            // Installs from this app not allowed yet: the installer cannot start.
            rule.onNodeWithText("ACTUALIZAR").performClick()
            waitFor("REINTENTAR")
            rule.onNodeWithText("No se pudo descargar", substring = true).assertExists()
            val apk = File(app.cacheDir, "updates/cotel-update-2.apk")
            assertArrayEquals(File(Backend.dataDir, "cotel-1.apk").readBytes(), apk.readBytes())

            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            // count() drains the activities started so far, so the wait below sees only what the
            // retry starts.
            generateSequence { shadowOf(app).nextStartedActivity }.count()
            rule.onNodeWithText("REINTENTAR").performClick()
            var instalador: Intent? = null
            rule.waitUntil(10_000) {
                // The last intent found is kept across polls, because each poll empties the queue.
                instalador = generateSequence { shadowOf(app).nextStartedActivity }.lastOrNull() ?: instalador
                instalador != null
            }
            assertEquals(Intent.ACTION_VIEW, instalador!!.action)
            assertEquals("application/vnd.android.package-archive", instalador!!.type)
            // The installer gets a content URI from the app's FileProvider authority, not a file
            // path.
            assertEquals(FileProvider.getUriForFile(app, "bo.cotel.sipwisemobile.fileprovider", apk), instalador!!.data)
            assertEquals("content", instalador!!.data!!.scheme)
        }
    }

    @Test
    fun storedPendingUpdateRaisesDialogAndStaleOneIsCleared() {
        // A stored pending update of version 2 is enough on its own to raise the dialog at launch.
        runBlocking { AppPreferences.setActualizacionPendiente(app, 2, "2.0", "Mejoras de llamadas", apkUrl) }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Nueva versión: 2.0")
            rule.onNodeWithText("Mejoras de llamadas").assertExists()
        }

        // A stored update with version 1 is cleared at launch (its version code goes back to 0)
        // and no dialog appears; Solicitar acceso shows because no user is registered in this
        // test.
        runBlocking { AppPreferences.setActualizacionPendiente(app, 1, "1.0", "Instalada", apkUrl) }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Solicitar acceso")
            rule.waitUntil(10_000) { runBlocking { AppPreferences.getActualizacionVersionCode(app) == 0 } }
            rule.onNodeWithText("Actualización disponible").assertDoesNotExist()
        }
    }

    @Test
    fun downloadReusesFinishedApkRemovesOthersAndRejectsEmptyBody() = runBlocking {
        val dir = File(app.cacheDir, "updates").apply { mkdirs() }
        // A leftover file for version 5 is planted, and downloading version 2 must delete it.
        File(dir, "cotel-update-5.apk").writeText("otra")
        val apk = SelfUpdateManager.descargarActualizacion(app, AppVersionResponse(true, "2.0", 2, "", apkUrl))!!
        assertEquals("cotel-update-2.apk", apk.name)
        assertArrayEquals(File(Backend.dataDir, "cotel-1.apk").readBytes(), apk.readBytes())
        assertFalse(File(dir, "cotel-update-5.apk").exists())

        // The finished file is overwritten with marker text, and a second request for version 2
        // names a missing APK; getting the marker back shows the existing file is returned without
        // fetching.
        apk.writeText("lista")
        val reutilizada = SelfUpdateManager.descargarActualizacion(app, AppVersionResponse(true, "2.0", 2, "", Backend.url + "apk/falta.apk"))
        assertEquals("lista", reutilizada!!.readText())

        // An empty file on the server; release.json points at it only inside this block, and a
        // download with an empty body yields null.
        val vacio = File(Backend.dataDir, "vacio.apk").apply { writeText("") }
        withRelease({ it.put("apk", "vacio.apk") }) {
            assertNull(runBlocking {
                SelfUpdateManager.descargarActualizacion(app, AppVersionResponse(true, "3.0", 3, "", Backend.url + "apk/vacio.apk"))
            })
        }
        vacio.delete()
        // Version 2's file went as another version's leftover; the empty download left nothing.
        assertEquals(emptyList<String>(), dir.list()!!.toList())
    }

    @Test
    fun cleanUpRemovesInstalledAndOldFixedNameApks() {
        val dir = File(app.cacheDir, "updates").apply { mkdirs() }
        // An unversioned name plus versions 0, 1 and 2 are planted; clean-up must leave only
        // version 2's file.
        for (name in listOf("cotel-update.apk", "cotel-update-0.apk", "cotel-update-1.apk", "cotel-update-2.apk")) {
            File(dir, name).writeText("apk")
        }
        SelfUpdateManager.limpiarActualizacionesInstaladas(app)
        assertEquals(listOf("cotel-update-2.apk"), dir.list()!!.toList())
    }
}
