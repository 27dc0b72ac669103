/*
 * Covers the access request in several cases: an approved number reaching the main screen and
 * registering in Linphone, and pending requests polled until approved or rejected. It also covers
 * a stored pending request restored on launch, the terms dialog, and LoginViewModel's outcomes
 * against good, wrong and unreachable servers. A number's status is changed by editing the
 * backend's subscribers.json in place, and the main looper's clock is advanced by hand to fire the
 * next poll. tearDown closes any launched scenario, logs Linphone out and clears the session, so
 * each test starts unregistered.
 */
package bo.cotel.sipwisemobile

import android.app.Application
import android.os.Looper
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import bo.cotel.sipwisemobile.data.api.ApiService
import bo.cotel.sipwisemobile.data.api.RetrofitClient
import bo.cotel.sipwisemobile.linphone.LinphoneManager
import bo.cotel.sipwisemobile.storage.AppPreferences
import bo.cotel.sipwisemobile.storage.ConfigStorage
import bo.cotel.sipwisemobile.viewmodel.LoginRequestState
import bo.cotel.sipwisemobile.viewmodel.LoginViewModel
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Types [numero] on the registration screen, ticks the terms and asks for access. */
internal fun ComposeTestRule.request(numero: String) {
    // Waits for the screen before typing. The toggle is clicked, not set, so calling this with the
    // terms already ticked would untick them.
    waitUntil(10_000) { onAllNodesWithText("Solicitar acceso").fetchSemanticsNodes().isNotEmpty() }
    onNodeWithText("Número de teléfono").performTextInput(numero)
    onNode(isToggleable()).performClick()
    onNodeWithText("Solicitar acceso").performClick()
}

@RunWith(AndroidJUnit4::class)
class RegistrationTest {
    @get:Rule(order = 0)
    val start = AppStart()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Null until launch() runs; tearDown closes it only when a test launched one.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        scenario?.close()
        LinphoneManager.logout()
        runBlocking { AppPreferences.clearSession(app) }
    }

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Reads the field's current text from semantics, so an empty field reads as an empty string.
     */
    private fun numero() = rule.onNodeWithText("Número de teléfono").fetchSemanticsNode()
        .config[SemanticsProperties.EditableText].text

    private fun setEstado(numero: String, estado: String) = Backend.edit("subscribers.json") {
        // Group 1 keeps the number's "telefono" entry and the "estado" key, so only that
        // subscriber's status value is swapped; this relies on estado directly following telefono
        // in the JSON. For example, setEstado("22119201", "aprobado") turns that entry's
        // "pendiente" into "aprobado".
        it.replace(Regex("(\"telefono\": \"$numero\",\\s*\"estado\": )\"\\w+\""), "$1\"$estado\"")
    }

    // Runs the next 5 s poll on the main looper's clock once polling has stored the number.
    private fun pollUntil(numero: String, text: String) {
        // Polling stores the pending number first; until it does, advancing the clock has no poll
        // to run.
        rule.waitUntil(10_000) { runBlocking { AppPreferences.getPendingTelefono(app) } == numero }
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        // Jumping 5 s on the main looper's clock fires the delay before the next poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitFor(text)
    }

    // RetrofitClient reads its address once, and the stand-in answers its routes with 2xx.
    private fun <T> withApi(url: String, block: () -> T): T {
        // Kotlin backs the lazy api property with a static field named api$delegate, and the lazy
        // keeps its created instance in _value.
        val lazy = RetrofitClient::class.java.getDeclaredField("api\$delegate").apply { isAccessible = true }.get(null)
        val value = lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }
        // Reading api first forces the lazy to initialize, so _value holds the real instance to
        // restore afterwards.
        val api = RetrofitClient.api
        value.set(lazy, Retrofit.Builder().baseUrl(url).addConverterFactory(GsonConverterFactory.create())
            .build().create(ApiService::class.java))
        try {
            return block()
        } finally {
            // Restored in finally so later code uses the real address even if block throws.
            value.set(lazy, api)
        }
    }

    @Test
    fun approvedRequestOpensMainScreenAndRegisters() {
        LinphoneManager.initialize(app) // SipService's part; Robolectric does not run started services
        launch()
        rule.request("22110001")
        waitFor("Inicio")
        val config = ConfigStorage(app)
        // These values must match the backend's entry for 22110001.
        assertEquals(listOf("22110001", "sip0001", "sip.example"), listOf(config.usuario(), config.password(), config.dominio()))
        runBlocking {
            assertEquals("22110001", AppPreferences.getTelefono(app))
            assertTrue(AppPreferences.isRegistered(app))
        }
        // The registration callbacks are delivered through the main looper, so it is idled before
        // reading the state.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("🟢 Registrado", LinphoneManager.registrationState)
        assertEquals("22110001", LinphoneManager.core!!.defaultAccount!!.params.identityAddress!!.username)
    }

    @Test
    fun pendingRequestPollsUntilApproved() {
        launch()
        rule.request("22119201")
        waitFor("Esperando aprobación...")
        rule.onNodeWithText("Solicitud pendiente").assertExists()
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertExists()
        setEstado("22119201", "aprobado")
        pollUntil("22119201", "Inicio")
        runBlocking {
            assertEquals("22119201", AppPreferences.getTelefono(app))
            assertEquals("", AppPreferences.getPendingTelefono(app))
        }
    }

    @Test
    fun pendingRequestIsRejected() {
        launch()
        rule.request("22119202")
        waitFor("Esperando aprobación...")
        setEstado("22119202", "rechazado")
        pollUntil("22119202", "Solicitud rechazada")
        // A rejection clears both the number field and the stored pending number.
        assertEquals("", numero())
        runBlocking { assertEquals("", AppPreferences.getPendingTelefono(app)) }
    }

    @Test
    fun failedPollEndsInTimeout() = withApi("http://127.0.0.1:1/") {
        val vm = LoginViewModel()
        vm.startPolling(app, "22110002") {}
        val limit = System.currentTimeMillis() + 10_000
        // Loops until the state leaves PENDING or 10 s of real time pass. Each round advances the
        // looper 5 s to fire the next poll, then sleeps briefly so the failing request can finish
        // off the main thread.
        while (vm.requestState == LoginRequestState.PENDING && System.currentTimeMillis() < limit) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            Thread.sleep(20)
        }
        assertEquals(LoginRequestState.TIMEOUT, vm.requestState)
        assertEquals("Sin conexión", vm.estado)
    }

    @Test
    fun storedPendingRequestComesBackLockedAndCancels() {
        // A number saved as pending before launch makes the screen come back in the pending state,
        // with the field locked.
        runBlocking { AppPreferences.setPendingTelefono(app, "22110002") }
        launch()
        waitFor("Reintentar")
        rule.onNodeWithText("Solicitud pendiente").assertExists()
        rule.onNodeWithText("Número de teléfono").assertIsNotEnabled()
        assertEquals("22110002", numero())

        // Scrolls first because Cancelar may lie below the visible part of the screen.
        rule.onNodeWithText("Cancelar").performScrollTo().performClick()
        waitFor("Solicitar acceso")
        rule.onNode(isToggleable()).assertIsOff()
        assertEquals("", numero())
        // The preference is cleared asynchronously, so it is polled rather than asserted once.
        rule.waitUntil(10_000) { runBlocking { AppPreferences.getPendingTelefono(app) } == "" }
    }

    @Test
    fun termsDialogAceptarTicksCerrarDoesNot() {
        launch()
        waitFor("Solicitar acceso")
        val terms = "He leído y acepto los Términos y Condiciones de uso"
        // Tapping the terms text opens the dialog: Cerrar leaves the box unticked, while Aceptar
        // ticks it and closes the dialog.
        rule.onNodeWithText(terms).performClick()
        rule.onNodeWithText("Cerrar").performClick()
        rule.onNode(isToggleable()).assertIsOff()
        rule.onNodeWithText(terms).performClick()
        rule.onNodeWithText("Aceptar").performClick()
        rule.onNode(isToggleable()).assertIsOn()
        rule.onNodeWithText("Términos y Condiciones de uso").assertDoesNotExist()
    }

    @Test
    fun loginOutcomes() = runBlocking {
        val vm = LoginViewModel()
        Backend.edit("subscribers.json") {
            // Prepends an approved subscriber; its login succeeds but stores no SIP configuration,
            // as the next check shows.
            it.replace("\"suscriptores\": [", "\"suscriptores\": [{\"telefono\": \"22119203\", \"estado\": \"aprobado\"},")
        }
        assertTrue(vm.login(app, "22119203"))
        assertFalse(ConfigStorage(app).existeConfiguracion())

        assertTrue(vm.login(app, "22110001"))
        val config = ConfigStorage(app)
        assertEquals(listOf("22110001", "Ana Quispe", "sip.example", "UDP"),
            listOf(config.usuario(), config.nickname(), config.proxy(), config.transporte()))
        // A successful login for this number also sets traficoVial and the OTT preference.
        assertTrue(vm.traficoVial && AppPreferences.isOttHabilitado(app))

        assertFalse(vm.login(app, "22110003"))
        assertEquals("rechazado", vm.estado)

        // The backend host with a path that serves none of the API's routes; login then returns
        // false with estado "Error servidor".
        assertFalse(withApi(Backend.url + "nada/") { runBlocking { vm.login(app, "22110001") } })
        assertEquals("Error servidor", vm.estado)

        // An unreachable address gives "Sin conexión" instead.
        assertFalse(withApi("http://127.0.0.1:1/") { runBlocking { vm.login(app, "22110001") } })
        assertEquals("Sin conexión", vm.estado)
    }
}
