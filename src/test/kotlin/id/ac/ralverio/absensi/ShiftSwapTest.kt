/*
 * Tests the shift swap tab: sending a request for a colleague's schedule and answering incoming
 * requests seeded on the server. Dropdowns are picked by clicking a field and then the first
 * clickable option containing the text. Each approve or reject goes through a confirmation dialog.
 */
package id.ac.ralverio.absensi

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShiftSwapTest {
    @get:Rule(order = 0) val env = AppEnv(login = "budi@absensi.test")
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun pick(field: String, option: String) {
        rule.onNodeWithText(field).performScrollTo().performClick()
        // Substring match on a clickable node, since options show more than the searched text.
        rule.onAllNodes(hasText(option, substring = true) and hasClickAction())[0].performClick()
    }

    private fun confirm(button: String) {
        rule.scrollToText(button)
        // Several requests may show the same button; the first one is taken.
        rule.onAllNodesWithText(button)[0].performScrollTo().performClick()
        rule.onNodeWithText("Ya, lanjutkan").performClick()
    }

    @Test
    fun requestWithColleagueShowsPending() {
        rule.openTab("Tukar Shift")
        rule.scrollToText("Pilih jadwal saya")
        pick("Pilih jadwal saya", "PAGI")
        pick("Pilih jadwal rekan", "Siti Aminah")
        rule.onNodeWithText("Alasan").performScrollTo().performTextInput("Ada acara keluarga")
        rule.onNodeWithText("Ajukan tukar shift").performScrollTo().performClick()
        rule.scrollToText("Menunggu")
        rule.onNodeWithText("Budi Santoso ↔ Siti Aminah").assertExists()
        // Budi is employee 1 and Siti employee 2, as seeded in the second test.
        assertEquals(listOf(1, 2, "pending"), env.server.swaps.single().run { listOf(requesterId, targetId, status) })
    }

    @Test
    fun incomingApprovedSwapsSchedulesAndRejectedReadsRejected() {
        val s = env.server
        // Andi asks to swap tomorrow's schedule and Siti today's, each against Budi's schedule on
        // the same date.
        for ((email, id, day) in listOf(Triple("andi@absensi.test", 3, 1L), Triple("siti@absensi.test", 2, 0L))) {
            val date = s.today().plusDays(day)
            env.act(email, mapOf("my_schedule_id" to s.schedule(id, date)!!.id, "target_schedule_id" to s.schedule(1, date)!!.id,
                "reason" to "Urusan keluarga"), "shift-swap.php")
        }
        rule.openTab("Tukar Shift")
        confirm("Setujui")
        rule.scrollToText(": SIANG 15:00-23:00")
        // Approval moves the colleague's shift onto Budi's schedule read by s.schedule(1).
        assertEquals("SIANG", s.schedule(1)!!.shift)
        confirm("Tolak")
        rule.scrollToText("Ditolak")
    }
}
