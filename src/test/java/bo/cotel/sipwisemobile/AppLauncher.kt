package bo.cotel.sipwisemobile

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import bo.cotel.sipwisemobile.service.SipService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (see README): opens MainActivity under Robolectric with the backend stand-in
 * running, as a user opens the app (SipService started as Android starts it); with -Dcotel.phone it types that number, accepts the terms
 * and requests access. Prints the texts on the screen and writes target/screen.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule(order = 0)
    val start = AppStart()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun open() {
        rule.waitUntil(20_000) {
            rule.onAllNodesWithText("Solicitar acceso").fetchSemanticsNodes().isNotEmpty() ||
                rule.onAllNodesWithText("Inicio").fetchSemanticsNodes().isNotEmpty()
        }
        // Android starts the SipService that MainActivity asked for; Robolectric only records it.
        shadowOf(rule.activity.application).nextStartedService?.let {
            Robolectric.buildService(SipService::class.java, it).create().startCommand(0, 1)
        }
        System.getProperty("cotel.phone")?.let { phone ->
            rule.onNodeWithText("Número de teléfono").performTextInput(phone)
            rule.onNode(isToggleable()).performClick()
            rule.onNodeWithText("Solicitar acceso").performClick()
            runCatching { rule.waitUntil(20_000) { rule.onAllNodesWithText("Solicitar acceso").fetchSemanticsNodes().isEmpty() } }
            Thread.sleep(1_000)
            rule.waitForIdle()
        }
        println("=== COTEL screen ===")
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
            fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
                node.children.forEach { walk(it) }
            }
            walk(root)
        }
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== screenshot: target/screen.png ===")
    }
}
