/*
 * Provides RegisteredUserRun, a base class that opens MainActivity for a registered subscriber,
 * and HomeTest, which checks the Home screen. open stores the session, launches the activity
 * through ActivityScenario, waits for the Opciones button, and then waits until LoginViewModel's
 * sincronizando flag clears. After each test the base class closes the scenario and restores
 * subscribers.json, Linphone and the session. Nodes are found by text combined with a role or a
 * popup ancestor, which separates Home entries, bar tabs and menu items that share the same label.
 */
package bo.cotel.sipwisemobile

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import bo.cotel.sipwisemobile.linphone.LinphoneManager
import bo.cotel.sipwisemobile.storage.AppPreferences
import bo.cotel.sipwisemobile.sync.ConfigSyncManager
import bo.cotel.sipwisemobile.viewmodel.LoginViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** A registered user opening MainActivity against the backend stand-in; its data is restored after. */
@OptIn(ExperimentalTestApi::class)
abstract class RegisteredUserRun(effectContext: CoroutineContext = EmptyCoroutineContext) {
    /**
     * effectContext is passed to createEmptyComposeRule. HomeTest keeps the default
     * EmptyCoroutineContext.
     */
    @get:Rule(order = 0)
    val start = AppStart()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule(effectContext)

    val app: Application get() = ApplicationProvider.getApplicationContext()
    private val subscribers = File(Backend.dataDir, "subscribers.json")
    /**
     * The file is read when the test instance is built, before any test edits it, and restore
     * writes this text back.
     */
    val original = subscribers.readText()
    lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun restore() {
        // scenario is set only by open, so tests that never open the activity skip the close.
        if (::scenario.isInitialized) scenario.close()
        subscribers.writeText(original)
        LinphoneManager.logout()
        runBlocking { AppPreferences.clearSession(app) }
    }

    /** Binds [telefono] to this device, as a login from it does. */
    fun bind(telefono: String) = Backend.edit("subscribers.json") {
        // Inserts device_id right after the matching telefono key. This relies on the exact
        // spacing "telefono": "…", in the file; if nothing matches, the file is left unchanged.
        it.replace("\"telefono\": \"$telefono\",", "\"telefono\": \"$telefono\", \"device_id\": \"${AppStart.DEVICE_ID}\",")
    }

    fun open(telefono: String) {
        // The registered flag and number are stored before launch so MainActivity starts with the
        // session already in place.
        runBlocking { AppPreferences.setRegistered(app, true); AppPreferences.setTelefono(app, telefono) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor(hasContentDescription("Opciones"))
        settle()
    }

    fun loginViewModel(): LoginViewModel {
        lateinit var vm: LoginViewModel
        // ViewModelProvider on the activity returns that activity's own LoginViewModel, the same
        // instance its screen uses.
        scenario.onActivity { vm = ViewModelProvider(it)[LoginViewModel::class.java] }
        return vm
    }

    /** Waits for Home's configuration sync: the rule's compose coroutines resume on OkHttp's threads. */
    fun settle() {
        rule.waitForIdle()
        // The view model is fetched again on every poll, so each check reads the activity's
        // current instance.
        rule.waitUntil(15_000) { !loginViewModel().sincronizando }
    }

    fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(15_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    fun back() {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        settle()
    }
    fun entry(text: String) =
        rule.onNode(hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performScrollTo()
    fun tab(text: String) = rule.onNode(hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
    /**
     * Limiting the search to nodes inside a popup keeps menu items apart from Home entries and
     * tabs that have the same text.
     */
    fun menuItem(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isPopup()))
    fun menu(text: String) {
        rule.onNodeWithContentDescription("Opciones").performClick()
        menuItem(text).performClick()
    }
}

@RunWith(AndroidJUnit4::class)
class HomeTest : RegisteredUserRun() {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun homeShowsFeaturesRegistrationAndOpensEntries() {
        open("22110001")
        // The Home screen shows LinphoneManager's current registrationState text.
        waitFor(hasText(LinphoneManager.registrationState))
        waitFor(hasText("Tráfico vial"))
        waitFor(hasText("OTT TV"))
        rule.waitUntil(15_000) { loginViewModel().estado == "Sincronizado" }
        // The bar's icons carry no semantics: the logo's colour must be drawn above the Inicio label.
        val tab = tab("Inicio").fetchSemanticsNode().boundsInWindow
        val label = rule.onNode(hasText("Inicio"), useUnmergedTree = true).fetchSemanticsNode().boundsInWindow
        // The reference colour is the logo drawable's centre pixel, and only exact matches are
        // counted.
        val logo = BitmapFactory.decodeResource(app.resources, R.drawable.cotel_logo).let { it.getPixel(it.width / 2, it.height / 2) }
        var screen: Bitmap? = null
        scenario.onActivity { a ->
            val view = a.window.decorView
            // The decor view is drawn into a bitmap on the activity's thread. NATIVE graphics mode
            // makes the drawing produce real pixels.
            screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        }
        val drawn = (tab.left.toInt() until tab.right.toInt()).sumOf { x ->
            (tab.top.toInt() until label.top.toInt()).count { y -> screen!!.getPixel(x, y) == logo }
        }
        // More than 200 matching pixels above the label count as the logo being drawn there.
        assertTrue("logo pixels: $drawn", drawn > 200)
        entry("Teclado").performClick()
        rule.onNodeWithContentDescription("Borrar").assertExists()
        back()
        entry("Guía telefónica").performClick()
        rule.onNodeWithText("Buscar contacto").assertExists()
        back()
        rule.onNodeWithContentDescription("Opciones").assertExists()
    }

    @Test
    fun optionsMenuOpensHistoryPhoneBookAndAbout() {
        open("22110001")
        menu("Acerca de COTEL")
        rule.onNodeWithText("Versión 1.0").assertExists()
        rule.onNodeWithText("Cerrar").performClick()
        menu("Guía telefónica")
        rule.onNodeWithText("Buscar contacto").assertExists()
        back()
        menu("Historial")
        tab("Historial").assertIsSelected()
        back()
        tab("Inicio").assertIsSelected()
    }

    @Test
    fun paymentOpensFromHomeAndMenuAndReturns() {
        open("22110001")
        entry("Pasarela de Pagos").performClick()
        rule.onNodeWithContentDescription("Volver").assertExists()
        back()
        rule.onNodeWithContentDescription("Opciones").assertExists()
        menu("Pasarela de Pagos")
        // Opened from the menu, the payment screen hides Opciones, and its Volver button brings it
        // back.
        rule.onNodeWithContentDescription("Opciones").assertDoesNotExist()
        rule.onNodeWithContentDescription("Volver").performClick()
        rule.onNodeWithContentDescription("Opciones").assertExists()
    }

    @Test
    fun deviceDeactivatedBySyncDisablesTabsAndReturnsHome() {
        // 22110004 (device inactive) waits as pending, so the start-up syncs store nothing yet.
        Backend.edit("subscribers.json") {
            // \s* allows line breaks between telefono and estado, and $1 keeps the matched prefix,
            // so only estado changes to "pendiente".
            it.replace(Regex("(\"telefono\": \"22110004\",\\s*\"estado\": )\"aprobado\""), "$1\"pendiente\"")
        }
        open("22110004")
        tab("Historial").performClick()
        // Restoring the original file lets the explicit sync below read 22110004's record as the
        // file normally has it.
        File(Backend.dataDir, "subscribers.json").writeText(original)
        // The sync the hourly worker runs now stores the device as inactive.
        assertTrue(runBlocking { ConfigSyncManager.sincronizar(app, "22110004") })
        // The open Historial tab becomes disabled, and the bar goes back to Inicio, which stays
        // enabled.
        waitFor(hasText("Historial") and isNotEnabled())
        tab("Inicio").assertIsSelected().assertIsEnabled()
        tab("Teclado").assertIsNotEnabled()
        tab("Contactos").assertIsNotEnabled()
        entry("Teclado").assertIsNotEnabled()
        entry("Guía telefónica").assertIsNotEnabled()
        // Pasarela de Pagos stays enabled on Home and in the menu, while the call-related entries
        // are disabled.
        entry("Pasarela de Pagos").assertIsEnabled()
        rule.onNodeWithContentDescription("Opciones").performClick()
        menuItem("Historial").assertIsNotEnabled()
        menuItem("Guía telefónica").assertIsNotEnabled()
        menuItem("Pasarela de Pagos").assertIsEnabled()
    }
}
