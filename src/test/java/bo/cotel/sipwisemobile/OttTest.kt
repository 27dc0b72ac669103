/*
 * Walks the OTT screen from the category list into a section and a channel and back out. It checks
 * that each channel plays its stream URL from the backend and that switching channels releases the
 * previous player. ContentApp is built on the compose rule, and tearDown closes it after every
 * test.
 */
package bo.cotel.sipwisemobile

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class OttTest {
    /**
     * Order 0 makes AppStart the outer rule, so it starts before and ends after the compose rule.
     */
    @get:Rule(order = 0)
    val start = AppStart()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private val app = ContentApp(rule)

    @After
    fun tearDown() = app.close()

    @Test
    fun categoriesChannelsPlaySwitchAndBack() {
        app.open("22110001", "OTT TV")
        app.waitText("NOTICIAS")
        rule.onNodeWithText("CAMARAS").assertDoesNotExist()
        rule.onNodeWithText("NACIONALES").performClick()
        app.waitText("Canal Dos")
        rule.onNodeWithText("Noticias 24").assertDoesNotExist()
        rule.onNodeWithText("Canal Uno").performClick()
        // The first player is kept so that, after moving to the next channel, the test can check
        // it was released.
        val first = app.ready("${Backend.url}live/ana/tv0001/101.ts")

        rule.onNodeWithText("Siguiente").performClick()
        app.ready("${Backend.url}live/ana/tv0001/102.ts")
        rule.onNodeWithText("Canal Dos").assertExists()
        assertTrue(first.isReleased)

        app.back()
        app.waitText("Canal Uno")
        rule.onNodeWithText("NACIONALES").assertExists()
        app.back()
        app.waitText("NOTICIAS")
        app.back()
        app.waitText("OTT TV")
    }
}
