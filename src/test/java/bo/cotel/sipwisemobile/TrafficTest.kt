/*
 * Robolectric tests of the traffic-camera screen, driven through ContentApp, which launches
 * MainActivity for a registered user and opens one menu entry. ContentApp reaches the ExoPlayer by
 * searching the window's views for a PlayerView, and it waits by advancing the main looper 20 ms
 * per poll. playing() waits for the player to be given a URL, and ready() builds on it by also
 * requiring that no error is shown. The tests edit Backend's xtream.json and subscribers.json to
 * make a stream vanish or to blank the credentials, then write the original text back.
 */
package bo.cotel.sipwisemobile

import android.app.Application
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import bo.cotel.sipwisemobile.linphone.LinphoneManager
import bo.cotel.sipwisemobile.storage.AppPreferences
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A registered user opening MainActivity (its start syncs features and content), as in the issue. */
internal class ContentApp(private val rule: ComposeTestRule) {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Null until open(); activity() and back() throw before then, while close() tolerates it.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    fun open(telefono: String, entry: String) {
        // The same seeded state as a registered start; the phone number selects the subscriber
        // entry the server answers with.
        runBlocking { AppPreferences.setRegistered(app, true); AppPreferences.setTelefono(app, telefono) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The entry is scrolled into view before the click, since it may lie outside the visible
        // part of a scrolling list.
        waitText(entry)
        rule.onNodeWithText(entry).performScrollTo().performClick()
    }

    fun close() {
        // The activity is closed first, then the Linphone session and preferences are cleared, as
        // StartUpTest's tearDown does.
        scenario?.close()
        LinphoneManager.logout()
        runBlocking { AppPreferences.clearSession(app) }
    }

    fun activity(): MainActivity {
        // onActivity runs its block synchronously on the main thread, so a is assigned before the
        // return; lateinit would throw otherwise.
        lateinit var a: MainActivity
        scenario!!.onActivity { a = it }
        return a
    }

    fun back() = activity().onBackPressedDispatcher.onBackPressed()

    /** Idles the main looper with time, so ExoPlayer's threads and callbacks move on. */
    fun waitFor(condition: () -> Boolean) = rule.waitUntil(15_000) {
        // idleFor advances the paused looper's clock, so delayed messages also run; idle() alone
        // runs only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        condition()
    }

    fun waitText(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    fun player(): ExoPlayer? {
        // Depth-first search for the first PlayerView; a view that is neither a PlayerView nor a
        // group yields null.
        fun find(v: View): PlayerView? =
            v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // The safe cast gives null when no player is set or when it is not an ExoPlayer.
        return find(activity().window.decorView)?.player as? ExoPlayer
    }

    /** Waits until the shown player plays [url], and returns it. */
    fun playing(url: String): ExoPlayer {
        // Only the assigned URI is compared, so the wait ends once the player is given url, before
        // it has loaded anything.
        waitFor { player()?.currentMediaItem?.localConfiguration?.uri?.toString() == url }
        return player()!!
    }

    /** Waits until [url] is ready to play, as the user sees it: no player error and no error text. */
    fun ready(url: String): ExoPlayer {
        val player = playing(url)
        // The wait also ends on an error, so a failure fails the assertion below at once instead
        // of timing out.
        waitFor { player.playbackState == Player.STATE_READY || player.playerError != null }
        assertNull(player.playerError)
        rule.onNodeWithText(PLAYBACK_ERROR).assertDoesNotExist()
        return player
    }
}

/**
 * The message the screen shows when a stream cannot play; ready() and the tests match on it.
 */
internal const val PLAYBACK_ERROR = "No se pudo reproducir la señal"

@RunWith(AndroidJUnit4::class)
class TrafficTest {
    @get:Rule(order = 0)
    val start = AppStart()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    /**
     * Property initializers run in order, so rule must be declared above this line to be non-null
     * here.
     */
    private val app = ContentApp(rule)

    @After
    fun tearDown() = app.close()

    @Test
    fun camerasPlayMoveAndBack() {
        app.open("22110001", "Tráfico vial")
        app.waitText("Cámara Autopista")
        rule.onNodeWithText("Cámara Plaza Murillo").assertExists()
        val activity = app.activity()
        // The orientation from before playback is kept so that the test can check it is restored
        // after leaving the player.
        val orientation = activity.requestedOrientation
        rule.onNodeWithText("Cámara El Prado").performClick()
        // The stream URL is built from the content user ana, the content password tv0001 and the
        // camera's stream_id, 202.
        val first = app.ready("${Backend.url}live/ana/tv0001/202")
        // While playing, rotation follows the sensor.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.requestedOrientation)

        // The next camera is gone from the server since the list was loaded: HTTP error, message.
        val original = java.io.File(Backend.dataDir, "xtream.json").readText()
        // Camera 203 is renumbered 2030 after the app has loaded the list, so the app still
        // requests 203 and the server answers with an HTTP error status.
        Backend.edit("xtream.json") { it.replace(""""stream_id": 203""", """"stream_id": 2030""") }
        rule.onNodeWithText("Siguiente").performClick()
        val gone = app.playing("${Backend.url}live/ana/tv0001/203")
        app.waitText(PLAYBACK_ERROR)
        assertEquals(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS, gone.playerError!!.errorCode)
        // The camera list is still on screen after the error.
        rule.onNodeWithText("Cámara Autopista").assertExists()
        // Moving to the next camera released the previous player.
        assertTrue(first.isReleased)
        Backend.edit("xtream.json") { original }
        // Anterior returns to camera 202, which plays again now that the server data is restored.
        rule.onNodeWithText("Anterior").performClick()
        val last = app.ready("${Backend.url}live/ana/tv0001/202")

        // Turned to landscape the player hides the system bars; leaving shows them again.
        RuntimeEnvironment.setQualifiers("+land")
        val bars = WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
        // The wait ends when neither bar type is among the requested visible types, meaning both
        // are hidden.
        app.waitFor { activity.window.insetsController!!.requestedVisibleTypes and bars == 0 }

        // The first back leaves the player for the camera list; the second back returns to the
        // home screen, where Pasarela de Pagos shows.
        app.back()
        app.waitText("Cámara Plaza Murillo")
        assertTrue(last.isReleased)
        assertEquals(orientation, activity.requestedOrientation)
        assertEquals(bars, activity.window.insetsController!!.requestedVisibleTypes and bars)
        app.back()
        app.waitText("Pasarela de Pagos")
    }

    @Test
    fun incompleteSettingsShowError() {
        val original = java.io.File(Backend.dataDir, "subscribers.json").readText()
        // A subscriber 22119010 is put first in the list, with traffic enabled but with an empty
        // content host and password.
        Backend.edit("subscribers.json") {
            it.replaceFirst("\"suscriptores\": [", """"suscriptores": [{"telefono": "22119010", "estado": "aprobado",
                "features": {"trafico_vial": true, "ott": false}, "content": {"host": "", "username": "eva", "password": ""}},""")
        }
        try {
            app.open("22119010", "Tráfico vial")
            app.waitText("No se pudieron cargar las cámaras: Credenciales de contenido no configuradas")
        } finally {
            Backend.edit("subscribers.json") { original }
        }
    }
}
