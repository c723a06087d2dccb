/*
 * Drives the home screen against the fake server behind AppEnv, which is set up before the
 * activity starts because its rule has order 0. Most tests call start to pin the server clock at
 * 10:00, move the shift, place the GPS and post check-in or checkout, then reload home and wait
 * for the matching status. Actions go through the quick-menu tiles, found by scrolling home's list
 * from its top. Results are checked both on screen and in the server's attendance record for
 * employee 1. Every wait gives up after ten seconds and fails the test.
 */
package id.ac.ralverio.absensi

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import id.ac.ralverio.absensi.data.PrayerApiClient
import id.ac.ralverio.absensi.data.PrayerRequest
import id.ac.ralverio.absensi.data.nextPrayer
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule(order = 0) val env = AppEnv(login = "budi@absensi.test")
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val server get() = env.server
    /**
     * Re-read at each access, so assertions see the server's latest record; the !! fails the test
     * if no record exists yet.
     */
    private val today get() = server.attendance(1)!!

    /** Waits for [text] on screen or, scrolling there, in home's list. */
    private fun seen(text: String, sub: Boolean = false) = rule.waitUntil(10_000) {
        // The cheap on-screen check runs first; only when it fails is the list scrolled in search
        // of the text.
        rule.onAllNodesWithText(text, substring = sub).fetchSemanticsNodes().isNotEmpty() || find(text, sub)
    }

    /** Waits for a snackbar message without scrolling the list meanwhile. */
    private fun shown(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Reading this scrolls the list back to index 0, so every search through it starts from the
     * top.
     */
    private val list get() = rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)

    /** Scrolls home's list (searching down from the top) to [text]; false when the list has no such node. */
    private fun find(text: String, sub: Boolean = false) = runCatching { list.performScrollToNode(hasText(text, substring = sub)) }.isSuccess

    /** A tile in home's list, clicked through its semantics (a snackbar may lie over it). */
    private fun tap(text: String) {
        // Fails here, with a clear assertion, if the tile is not in the list.
        assertTrue(find(text))
        rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun refresh() {
        // Read only for its side effect of scrolling the list to the top.
        list
        rule.onNodeWithContentDescription("Muat ulang").performClick()
        // The reload counts as finished once no indeterminate progress indicator is left.
        rule.waitUntil(10_000) { rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
    }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** Server at 10:00, Budi's shift today 10:30-23:59, GPS at the office; Budi checks in/out ([types]) on the server; home reloads. */
    private fun start(vararg types: String) {
        seen("Budi Santoso")
        val day = server.today()
        // With the clock fixed at 10:00, every time the app reports reads 10:00, and the check-in
        // falls before the 10:30 shift start.
        server.clock = { day.atTime(10, 0) }
        server.schedule(1)!!.apply { start = "10:30"; end = "23:59" }
        env.gps(-6.2, 106.8166)
        types.forEach {
            // Posted straight to the server with 5 m accuracy at the GPS position set above; the
            // reason travels with every type.
            server.act("budi@absensi.test", "POST", "attendance.php",
                mapOf("type" to it, "lat" to -6.2, "lon" to 106.8166, "accuracy" to 5, "reason" to "Urusan keluarga"))
        }
        refresh()
        // Checkout wins over check-in: start("checkin", "checkout") waits for the finished-day
        // text, and start() waits for the not-yet-checked-in one.
        seen(if ("checkout" in types) "Presensi hari ini selesai" else if ("checkin" in types) "Hadir" else "Belum absen")
    }

    @Test
    fun homeShowsEmployeeStatusAndCheckinTime() {
        seen("Budi Santoso")
        rule.onNodeWithText("Operator Produksi").assertExists()
        rule.onNodeWithText("Belum absen").assertExists()
        // Three time placeholders show before check-in; after it only one is left.
        assertEquals(3, rule.onAllNodesWithText("--:--").fetchSemanticsNodes().size)
        start("checkin")
        rule.onNodeWithText("10:00").assertExists()
        assertEquals(1, rule.onAllNodesWithText("--:--").fetchSemanticsNodes().size)
    }

    @Test
    fun breakStartsThenEnds() {
        start("checkin")
        tap("Istirahat")
        click("Mulai istirahat")
        shown("Istirahat dimulai pukul 10:00.")
        seen("Sedang berjalan")
        tap("Istirahat")
        click("Selesai istirahat")
        // After the single break ends, the tile reads as used up, and the server's one break has
        // an end time.
        seen("Kuota habis")
        assertNotNull(today.breaks.single().end)
    }

    @Test
    fun exitPermissionNeedsTenCharactersThenReturns() {
        start("checkin")
        tap("Izin keluar")
        rule.onNodeWithText("Alasan izin keluar").performTextInput("Ke bank")
        // Seven characters, below the ten the test name requires, so the button stays disabled.
        rule.onNodeWithText("Mulai izin keluar").assertIsNotEnabled()
        // The input is appended, giving the sixteen-character reason asserted below.
        rule.onNodeWithText("Alasan izin keluar").performTextInput(" sebentar")
        click("Mulai izin keluar")
        shown("Izin keluar dicatat pukul 10:00.")
        seen("Sedang di luar")
        assertEquals("Ke bank sebentar", today.permissions.single().reason)
        tap("Izin keluar")
        click("Saya sudah kembali")
        seen("Keluar sebentar")
        assertNotNull(today.permissions.single().end)
    }

    @Test
    fun earlyCheckoutWithReasonCompletesDay() {
        start("checkin")
        tap("Pulang awal")
        // Disabled until one of the offered reasons is picked.
        rule.onNodeWithText("Kirim pulang awal").assertIsNotEnabled()
        click("Urusan keluarga mendesak")
        click("Kirim pulang awal")
        shown("Pulang awal tercatat pukul 10:00.")
        seen("Presensi hari ini selesai")
        rule.onNodeWithText("Selesai").assertExists()
        // Completing early is recorded through the status value, with the chosen reason kept
        // separately.
        assertEquals("pulang_awal", today.status)
        assertEquals("Urusan keluarga mendesak", today.earlyReason)
    }

    @Test
    fun overtimeStartsAfterCheckoutThenEnds() {
        // The overtime tile only appears after checkout, as quickMenuTilesFollowTheMode checks.
        start("checkin", "checkout")
        tap("Lembur")
        rule.onNodeWithText("Alasan lembur").performTextInput("Stok opname")
        click("Mulai lembur")
        shown("Lembur dimulai pukul 10:00.")
        seen("Sedang berjalan")
        tap("Lembur")
        click("Selesai lembur")
        // No running marker left means the overtime has ended on screen.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Sedang berjalan").fetchSemanticsNodes().isEmpty() }
        assertEquals("Stok opname", today.overtime!!.reason)
        assertNotNull(today.overtime!!.end)
    }

    @Test
    fun humanAndMachineErrorNotesAreSaved() {
        start("checkin")
        tap("Human error")
        rule.onNodeWithText("Uraian kesalahan").performTextInput("Salah label produk")
        rule.onNodeWithText("Jumlah").performTextInput("3")
        rule.onNodeWithText("Satuan").performTextInput("pcs")
        rule.onNodeWithText("Nominal (Rp)").performTextInput("15000")
        click("Simpan human error")
        shown("Catatan HUMAN ERROR tersimpan.")
        rule.onNodeWithText("Simpan human error").assertDoesNotExist()
        // Substring match, since the saved note is shown inside a longer line.
        seen("Uraian: Salah label produk | Jumlah: 3 pcs | Nominal: Rp15000", sub = true)
        tap("Mesin error")
        rule.onNodeWithText("Nama mesin").performTextInput("Press 02")
        rule.onNodeWithText("Gangguan").performTextInput("Macet")
        rule.onNodeWithText("Penanganan").performTextInput("Dibersihkan")
        click("Simpan mesin error")
        seen("Mesin: Press 02 | Gangguan: Macet | Penanganan: Dibersihkan", sub = true)
        rule.onNodeWithText("Simpan mesin error").assertDoesNotExist()
        // The stored note carries a HUMAN ERROR prefix ahead of the same summary shown on screen.
        assertTrue(today.humanErrorNote!!.startsWith("HUMAN ERROR: Uraian: Salah label produk"))
    }

    @Test
    fun nextPrayerCardFollowsTheStandInsDay() {
        seen("Budi Santoso")
        val day = LocalDate.now()
        // Computes the expected next prayer independently through the prayer API client and the
        // nextPrayer helper, for the current month and today's entry.
        val next = runBlocking { PrayerApiClient.service.schedule(PrayerRequest("DKI Jakarta", "Kota Jakarta", day.monthValue, day.year)) }
            .data!!.jadwal.first { it.tanggal == day.dayOfMonth }.nextPrayer()
        // After Isya there is no next prayer today and the card stays hidden.
        assertEquals(next != null, runCatching { rule.waitUntil(10_000) { find("Sholat berikutnya") } }.isSuccess)
        next?.let { rule.onNodeWithText(it.name).assertExists(); rule.onNodeWithText(it.time).assertExists() }
    }

    @Test
    fun quickMenuTilesFollowTheMode() {
        start()
        // With nothing recorded, only the leave and history tiles show, not the break tile.
        assertTrue(find("Izin atau cuti") && find("Riwayat"))
        assertFalse(find("Istirahat"))
        start("checkin")
        assertTrue(find("Istirahat") && find("Izin keluar") && find("Pulang awal"))
        // After check-in, the leave and overtime tiles are gone.
        assertFalse(find("Izin atau cuti") || find("Lembur"))
        start("checkout")
        assertTrue(find("Lembur"))
        assertFalse(find("Istirahat"))
        // Clearing attendance leaves the day with only the leave posted next, which covers today
        // alone.
        server.attendances.clear()
        server.act("budi@absensi.test", "POST", "leave.php",
            mapOf("type" to "cuti", "start_date" to "${server.today()}", "end_date" to "${server.today()}", "reason" to "Acara keluarga"))
        refresh()
        seen("Hari ini tercatat cuti")
        rule.onNodeWithText("Izin/Cuti").assertExists()
        // A day on leave offers none of the attendance or leave tiles.
        assertFalse(find("Izin atau cuti") || find("Lembur") || find("Istirahat"))
    }

    @Test
    fun coarseGpsFixIsRefused() {
        start("checkin")
        // An accuracy of 150 m exceeds the 100 m limit named in the refusal, so no break is
        // stored.
        env.gps(-6.2, 106.8166, accuracy = 150f)
        tap("Istirahat")
        click("Mulai istirahat")
        shown("Akurasi GPS lebih dari 100 m. Pindah ke area terbuka lalu coba lagi.")
        assertTrue(today.breaks.isEmpty())
    }

    /** Starts a break with location permission not yet granted; the device's dialog answers [result]. */
    private fun breakAskingPermission(result: Int) {
        start("checkin")
        // Revoking both location permissions forces the app to ask before it can take a fix.
        shadowOf(rule.activity.application).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        tap("Istirahat")
        click("Mulai istirahat")
        val request = shadowOf(rule.activity).lastRequestedPermission
        // The answer is applied to both permissions denied above, as two entries of the same
        // result.
        @Suppress("DEPRECATION") rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { result })
    }

    @Test
    fun refusedLocationPermissionIsReported() {
        breakAskingPermission(PackageManager.PERMISSION_DENIED)
        shown("Aktifkan izin Lokasi Presisi di pengaturan aplikasi.")
        assertTrue(today.breaks.isEmpty())
    }

    @Test
    fun grantedLocationPermissionRunsTheWaitingAction() {
        breakAskingPermission(PackageManager.PERMISSION_GRANTED)
        seen("Sedang berjalan")
        assertEquals(1, today.breaks.size)
    }

    @Test
    fun loadErrorOffersRetry() {
        seen("Budi Santoso")
        // Every home.php request fails until the set is cleared, so the reload shows the error
        // state.
        server.failing += "home.php"
        refresh()
        seen("Server sedang gangguan, coba lagi nanti.")
        server.failing.clear()
        rule.onNodeWithText("Coba lagi").performClick()
        // The retry loads successfully, so the error and its retry button disappear.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Coba lagi").fetchSemanticsNodes().isEmpty() }
    }
}
