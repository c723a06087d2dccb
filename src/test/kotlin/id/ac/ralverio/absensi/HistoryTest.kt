/*
 * Records attendance on the fake server for yesterday and today by moving its clock, then opens
 * the history tab and scrolls to each expected time, distance and placeholder.
 */
package id.ac.ralverio.absensi

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @get:Rule(order = 0) val env = AppEnv(login = "budi@absensi.test")
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun daysShowTimesDistanceAndMissingCheckout() {
        val s = env.server
        val today = s.today()
        // Moves the server clock to the given day offset and time before posting, so each record
        // carries that moment.
        val at = { day: Int, h: Int, m: Int, type: String, lat: Double ->
            s.clock = { today.plusDays(day.toLong()).atTime(h, m) }
            env.act("budi@absensi.test", mapOf("type" to type, "lat" to lat, "lon" to 106.8166))
        }
        at(-1, 7, 10, "checkin", -6.2)
        at(0, 7, 55, "checkin", -6.2003)
        at(0, 15, 5, "checkout", -6.2)
        rule.openTab("Riwayat")
        // Yesterday has no checkout, so its checkout time shows as --:--.
        listOf("Riwayat presensi", "07:55", "15:05", "masuk 33 m", "07:10", "--:--").forEach(rule::scrollToText)
    }
}
