package id.ac.ralverio.absensi

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (not a test; the name keeps it out of the test run):
 *     mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * Runs MainActivity under Robolectric against the stand-ins, prints the first screen's texts,
 * logs in with a seeded account and prints the home screen's texts.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule(order = 0) val env = AppEnv(login = null)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun show(title: String) {
        println("\n===== $title =====")
        rule.onAllNodes(SemanticsMatcher("all") { true }, useUnmergedTree = true).fetchSemanticsNodes().forEach { n ->
            (n.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)))
                .map { it.text }.filter { it.isNotBlank() }.forEach { println(it) }
        }
    }

    @Test
    fun start() {
        show("Layar pertama")
        rule.onNodeWithText("Email").performTextInput("budi@absensi.test")
        rule.onNodeWithText("Password").performTextInput("rahasia123")
        rule.onNodeWithText("Masuk").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Budi Santoso", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.waitForIdle()
        show("Beranda (budi@absensi.test)")
    }
}
