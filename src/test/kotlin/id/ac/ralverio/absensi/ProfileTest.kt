/*
 * Exercises the profile tab: showing employee data, saving personal and bank data, changing the
 * password and uploading a picked photo. Each action is confirmed by its success message and then
 * checked in the fake server's employee profile map, login endpoint or stored photos.
 */
package id.ac.ralverio.absensi

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule(order = 0) val env = AppEnv(login = "budi@absensi.test")
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so every read fetches Budi's current server record after the app's saves.
     */
    private val budi get() = env.server.employee("budi@absensi.test")

    private fun waitText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun tab(label: String) =
        rule.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()

    private fun type(field: String, text: String) = rule.onNodeWithText(field).performScrollTo().performTextReplacement(text)
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun openProfile() {
        tab("Profil")
        // The employee number showing means the profile has loaded.
        waitText("NIK EMP001")
    }

    @Test
    fun showsEmployeeAndPersonalDataSavedComesBack() {
        openProfile()
        listOf("Budi Santoso", "Operator Produksi", "Tetap", "Kantor Pusat, Jl. Merdeka No. 1, Jakarta", "budi@absensi.test")
            .forEach { assertTrue(it, rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty()) }
        type("Tempat Lahir", "Surabaya")
        type("No. HP / WhatsApp", "089900001111")
        click("Simpan Profil")
        waitText("Profil berhasil disimpan.")
        // The app's field reaches the server under the birth_place key.
        assertEquals("Surabaya", budi.profile["birth_place"])
        // Switching to home and reopening the tab, then expecting the saved values, checks they
        // survive leaving the screen.
        tab("Beranda")
        openProfile()
        waitText("089900001111")
        rule.onNodeWithText("Surabaya").assertExists()
    }

    @Test
    fun bankAccountSaved() {
        openProfile()
        type("Nama Bank", "Mandiri")
        type("Nomor Rekening", "9988776655")
        click("Simpan Rekening")
        waitText("Rekening berhasil disimpan")
        assertEquals("Mandiri" to "9988776655", budi.profile["bank_name"] to budi.profile["bank_account"])
    }

    @Test
    fun passwordChangedOnlyNewOneLogsIn() {
        openProfile()
        type("Password Baru", "rahasiaBaru1")
        type("Konfirmasi Password", "rahasiaBaru2")
        // A mismatched confirmation keeps the save button disabled.
        rule.onNodeWithText("Simpan Password Baru").assertIsNotEnabled()
        type("Konfirmasi Password", "rahasiaBaru1")
        click("Simpan Password Baru")
        waitText("Password berhasil diubah.")
        // Logs in directly against the server, bypassing the app, and reports only whether it was
        // accepted.
        fun login(password: String) =
            env.server.act("budi@absensi.test", "POST", "login.php", mapOf("email" to "budi@absensi.test", "password" to password)).ok
        // The old password, the one ShellTest logs in with, must now be refused.
        assertFalse(login("rahasia123"))
        assertTrue(login("rahasiaBaru1"))
    }

    @Test
    fun photoPickedIsStoredAndUrlChanges() {
        openProfile()
        // Opens the device's picker; its result is faked below.
        click("Ganti Foto")
        // The device's picker: a small image file.
        val file = File(rule.activity.cacheDir, "pick.jpg")
        // An 8 by 8 bitmap compressed to JPEG at quality 80 gives a small real image file.
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        val shadow = shadowOf(rule.activity)
        // Delivers the file URI as a successful result to the activity the app started for a
        // result.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitText("Foto profil berhasil diperbarui.")
        // The server keys stored photos by the last path segment of the photo URL in the profile.
        val name = budi.profile["photo"]!!.substringAfterLast('/')
        // The uploaded bytes must equal the picked file exactly.
        assertTrue(env.server.photos.getValue(name).contentEquals(file.readBytes()))
        // The profile image node shows once the new photo is displayed.
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Foto profil").fetchSemanticsNodes().isNotEmpty() }
    }
}
