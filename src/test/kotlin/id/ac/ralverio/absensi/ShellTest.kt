/*
 * Starts the app with no logged-in user and checks the login screen, a successful login that
 * stores a session locally and on the server, a refused password, and logout from the profile tab.
 * SessionStore is read straight from the activity to see what the app persisted.
 */
package id.ac.ralverio.absensi

import android.os.Build
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import id.ac.ralverio.absensi.data.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /**
     * A null login leaves the app without a token, so it opens on the login screen.
     */
    @get:Rule(order = 0) val env = AppEnv(login = null)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A fresh store on each access, so reads follow what the app last wrote.
     */
    private val session get() = SessionStore(rule.activity)

    private fun waitText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun logIn(password: String) {
        rule.onNodeWithText("Email").performTextInput("budi@absensi.test")
        // With only the email filled, login stays disabled.
        rule.onNodeWithText("Masuk").assertIsNotEnabled()
        rule.onNodeWithText("Password").performTextInput(password)
        rule.onNodeWithText("Masuk").performClick()
    }

    @Test
    fun startWithoutTokenShowsLogin() {
        rule.onNodeWithText("Masuk dengan akun karyawan Anda").assertExists()
        rule.onNodeWithText("Masuk").assertIsNotEnabled()
    }

    @Test
    fun logInReachesShellAndStoresToken() {
        logIn("rahasia123")
        waitText("Budi Santoso")
        // The locally stored token must be a key in the server's token map; getValue fails the
        // test otherwise.
        val s = env.server.tokens.getValue(session.token!!)
        assertEquals(1, session.employeeId)
        assertEquals(1, s.employeeId)
        // The device name sent at login is built from the manufacturer and model.
        assertEquals("${Build.MANUFACTURER} ${Build.MODEL}", s.deviceName)
    }

    @Test
    fun wrongPasswordShowsServerMessageAndStays() {
        logIn("salah123")
        waitText("Email atau password salah.")
        rule.onNodeWithText("budi@absensi.test").assertExists()
        rule.onNodeWithText("Masuk dengan akun karyawan Anda").assertExists()
        // A refused login stores no token.
        assertNull(session.token)
    }

    @Test
    fun logoutFromProfileReturnsToLogin() {
        logIn("rahasia123")
        waitText("Budi Santoso")
        rule.onNode(hasText("Profil") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        waitText("Data Pekerjaan")
        rule.onNodeWithText("Keluar").performScrollTo().performClick()
        waitText("Masuk dengan akun karyawan Anda")
        assertNull(session.token)
        // Logout also removes the token on the server.
        assertTrue(env.server.tokens.isEmpty())
    }
}
