package id.ac.ralverio.absensi

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import id.ac.ralverio.absensi.data.SessionStore
import id.ac.ralverio.absensi.ui.GpsSectionContent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class AttendanceTest {
    @get:Rule(order = 0) val env = AppEnv(login = "budi@absensi.test")
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun waitText(text: String, substring: Boolean = true) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** From home's punch button to the attendance page with a GPS fix at [lon] (the office is at 106.8166). */
    private fun openPage(punch: String, lon: Double = 106.8166) {
        env.gps(-6.2, lon)
        waitText(punch)
        click(punch)
        waitText("Jarak ke lokasi kerja")
    }

    @Test
    fun checkInWithSelfieShowsTimeOnHome() {
        openPage("Ketuk untuk masuk")
        click("Ketuk untuk mengambil foto")
        // The device's camera: a small JPEG written where the app asked, then RESULT_OK.
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult.intent
        val uri = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val selfie = File(rule.activity.cacheDir, "camera/${uri.lastPathSegment}")
        selfie.outputStream().use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it)
        }
        shadow.receiveResult(request, Activity.RESULT_OK, null)
        waitText("Foto siap")
        click("Kirim Absen Masuk")
        waitText("Ketuk untuk pulang")
        val a = env.server.attendance(1)!!
        assertArrayEquals(selfie.readBytes(), a.checkinPhoto)
        waitText(a.checkinAt.format(DateTimeFormatter.ofPattern("HH:mm")), substring = false)
    }

    @Test
    fun checkOutAfterShiftEndCompletesDay() {
        env.server.clock = { LocalDate.now().atTime(16, 0) } // Budi's PAGI shift ended at 15:00
        env.server.act("budi@absensi.test", "POST", "attendance.php", mapOf("type" to "checkin", "lat" to -6.2, "lon" to 106.8166))
        // The "Absen" tab only checks in: it says the day has one and offers back; home then reloads.
        rule.onNodeWithText("Absen").performClick()
        waitText("Anda sudah absen masuk hari ini")
        click("Kembali")
        openPage("Ketuk untuk pulang")
        click("Kirim Absen Pulang")
        waitText("Presensi hari ini selesai")
        assertNotNull(env.server.attendance(1)!!.checkoutAt)
    }

    @Test
    fun nightShiftChecksOutAfterMidnight() {
        env.server.clock = { LocalDate.now().atTime(22, 50) }
        env.server.act("andi@absensi.test", "POST", "attendance.php", mapOf("type" to "checkin", "lat" to -6.2, "lon" to 106.8166))
        env.server.clock = { LocalDate.now().plusDays(1).atTime(7, 5) } // Andi's MALAM shift ended at 07:00
        SessionStore(rule.activity).apply { token = env.server.token("andi@absensi.test"); employeeId = 3 }
        rule.onNodeWithContentDescription("Muat ulang").performClick()
        waitText("Andi Wijaya")
        openPage("Ketuk untuk pulang")
        click("Kirim Absen Pulang")
        waitText("Presensi hari ini selesai")
        assertEquals("hadir", env.server.attendance(3, LocalDate.now())!!.status)
    }

    @Test
    fun fixOutsideRadiusIsRefusedWithItsDistance() {
        openPage("Ketuk untuk masuk", lon = 106.8266)
        waitText("Jarak ke lokasi kerja: 1105 m (radius 100 m)")
        click("Kirim Absen Masuk")
        waitText("Anda di luar area Kantor Pusat: jarak 1105 m, batas 100 m.")
        assertNull(env.server.attendance(1))
    }

    @Test
    fun fixWithoutAccuracyShowsAsWeak() {
        rule.runOnUiThread {
            rule.activity.setContent {
                GpsSectionContent(mutableStateOf(false), mutableStateOf(Triple(-6.2, 106.8166, null)), mutableStateOf(0), mutableStateOf(""))
            }
        }
        waitText("Kurang akurat")
    }
}
