/*
 * Launches MainActivity under Robolectric, with no store reset, and prints its settled screen's
 * text, asserting nothing.
 */
package app.welvabex

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: Robolectric plays Android and launches MainActivity, then prints its home screen's text. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        app.waitForIdle()
        // Each node's Text list is flattened, so every string prints on its own line.
        app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.forEach { println(it.text) }
    }
}
