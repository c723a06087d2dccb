/*
 * Covers the sick and annual leave form, the exit permission reached from the checkout screen, and
 * the leave list's reload card, checking both screen text and the fake server's leaves and
 * attendance. It also defines the compose and AppEnv helpers that the history and shift swap tests
 * reuse: text waits, list scrolling, tab selection and direct server posts that must succeed. Each
 * helper polls for up to ten seconds before failing the test.
 */
package id.ac.ralverio.absensi

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher.Companion.expectValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Shared by LeaveTest, HistoryTest and ShiftSwapTest.
internal fun ComposeTestRule.awaitText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
/** Waits until the screen's list holds [text] and scrolls to it. */
internal fun ComposeTestRule.scrollToText(text: String) = waitUntil(10_000) {
    // performScrollToNode throws while the text is not there yet; runCatching turns that into
    // false so waitUntil keeps polling.
    runCatching { onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
}
/**
 * Requiring the tab role keeps a tab label from matching the same text elsewhere, such as a home
 * tile.
 */
internal fun ComposeTestRule.openTab(label: String) =
    onNode(hasText(label) and expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
/**
 * check throws with the server's message when the post is refused, so a bad seed stops the test at
 * its source.
 */
internal fun AppEnv.act(email: String, body: Map<String, Any?>, path: String = "attendance.php") =
    server.act(email, "POST", path, body).also { check(it.ok) { it.message } }

@RunWith(RobolectricTestRunner::class)
class LeaveTest {
    @get:Rule(order = 0) val env = AppEnv(login = "budi@absensi.test")
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Taken when the test class is built and compared with the dates the server stores.
     */
    private val today = LocalDate.now()

    private fun openLeave() {
        rule.scrollToText("Izin atau cuti")
        rule.onNodeWithText("Izin atau cuti").performClick()
    }

    private fun fill(type: String, days: String, reason: String) {
        rule.awaitText("Pengajuan Sakit atau Cuti")
        rule.onNodeWithText(type).performScrollTo().performClick()
        rule.onNodeWithText(days).performScrollTo().performClick()
        // The reason field's label depends on the chosen type.
        rule.onNodeWithText(if (type == "Sakit") "Keterangan sakit" else "Alasan cuti").performScrollTo().performTextReplacement(reason)
    }

    private fun send() {
        rule.onNodeWithText("Periksa dan kirim pengajuan").performScrollTo().performClick()
        // The first button opens a summary; Kirim inside it sends.
        rule.onNodeWithText("Kirim").performClick()
        rule.awaitText("menunggu persetujuan admin")
        rule.scrollToText("Menunggu")
    }

    @Test
    fun sickLeaveIsSentListedPendingAndMakesTodayLeave() {
        openLeave()
        fill("Sakit", "2 hari", "Demam tinggi, istirahat dokter")
        send()
        // Two days starting today end tomorrow, start plus one.
        with(env.server.leaves.single()) { assertEquals(listOf("sakit", today, today.plusDays(1)), listOf(type, startDate, endDate)) }
        rule.scrollToText("Hari ini tercatat izin sakit/cuti.")
    }

    @Test
    fun annualLeaveWithPickedStartAndShortReasonBlocked() {
        openLeave()
        fill("Cuti", "3 hari", "abc")
        // A three-character reason keeps submission disabled.
        rule.onNodeWithText("Periksa dan kirim pengajuan").performScrollTo().assertIsNotEnabled()
        val start = today.plusDays(5)
        // The start field shows today in Indonesian day-month-year form, which is how it is found.
        val shown = today.format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.forLanguageTag("id-ID")))
        rule.onNode(hasText(shown) and hasClickAction()).performScrollTo().performClick()
        // The picker's text mode accepts the date typed as MMddyyyy digits in its Date field.
        rule.onNodeWithContentDescription("Switch to text input mode").performClick()
        rule.onNode(hasText("Date")).performTextReplacement(start.format(DateTimeFormatter.ofPattern("MMddyyyy")))
        rule.onNodeWithText("Pilih").performClick()
        rule.onNodeWithText("Alasan cuti").performScrollTo().performTextReplacement("Acara keluarga di kampung")
        send()
        // Three days from the picked start end two days after it.
        with(env.server.leaves.single()) { assertEquals(listOf("cuti", start, start.plusDays(2)), listOf(type, startDate, endDate)) }
    }

    @Test
    fun exitPermissionOutThenBack() {
        env.gps(-6.2, 106.8166)
        rule.awaitText("Absen Masuk")
        // The check-in is posted directly, then the reload makes the screen show the checkout
        // button.
        env.act("budi@absensi.test", mapOf("type" to "checkin", "lat" to -6.2, "lon" to 106.8166))
        rule.onNodeWithContentDescription("Muat ulang").performClick()
        rule.awaitText("Absen Pulang")
        rule.onNodeWithText("Absen Pulang").performScrollTo().performClick()
        rule.awaitText("Ajukan izin atau cuti")
        rule.onNodeWithText("Ajukan izin atau cuti").performScrollTo().performClick()
        rule.awaitText("Alasan keluar")
        rule.onNodeWithText("Alasan keluar").performTextInput("Ke bank mengurus rekening")
        rule.onNodeWithText("Mulai izin keluar").performClick()
        rule.awaitText("Saya sudah kembali")
        rule.onNodeWithText("Saya sudah kembali").performClick()
        rule.awaitText("Selamat datang kembali")
        // Exactly one permission with both a reason and an end means the exit was opened and
        // closed.
        assertEquals(1, env.server.attendance(1)!!.permissions.count { it.reason != null && it.end != null })
    }

    @Test
    fun failedListShowsReloadCardThatLoadsIt() {
        // Failing leave.php makes the list load fail, so the reload card appears.
        env.server.failing += "leave.php"
        openLeave()
        rule.scrollToText("Riwayat gagal dimuat")
        env.server.failing.clear()
        rule.onNodeWithText("Muat ulang").performClick()
        rule.scrollToText("Belum ada pengajuan sakit atau cuti.")
    }
}
