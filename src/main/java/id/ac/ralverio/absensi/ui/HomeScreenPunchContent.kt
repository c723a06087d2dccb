/*
 * Renders the home screen's daily attendance card: a title row with a status badge, check-in,
 * check-out and duration figures, and, once checked in, the shift and location lines. The mode
 * string then picks the lower part: a punch button that goes through the location-permission step
 * before opening the "attendance" route, or a round icon with a closing message for "completed" or
 * "leave". All inputs arrive through the constructor; the shared state read or handed on is the
 * clock and the pending-permission action slot.
 */
package id.ac.ralverio.absensi.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.EventNote
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import id.ac.ralverio.absensi.data.HomeData
import java.time.LocalDateTime

/**
 * Keeps every input as a constructor value so the composable body runs by calling the instance
 * through invoke; it holds no state of its own beyond these references.
 */
internal class HomeScreenPunchContent(
    private val hasCheckin: Boolean,
    private val shiftRule: DailyShift?,
    private val data: HomeData,
    private val mode: String,
    private val punch: Punch,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val nav: NavHostController,
    private val statusLabel: String,
    private val statusBg: Color,
    private val statusFg: Color,
    private val clock: MutableState<LocalDateTime>,
    private val pendingAfterPermission: MutableState<(() -> Unit)?>,
) {
    @Composable
    operator fun invoke() {
        Column(Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // ── HEADER: status badge pojok kanan ──────────────────────────────
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("Presensi hari ini", color = UiText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                StatusBadge(statusLabel, statusBg, statusFg)
            }
            Spacer(Modifier.height(16.dp))
            // ── STATISTIK: Masuk / Pulang / Durasi ────────────────────────────
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                InfoColumn("Masuk", data.attendance.checkinTime ?: "--:--", Modifier.weight(1f))
                Box(Modifier.width(1.dp).height(34.dp).background(AppOutline))
                InfoColumn("Pulang", data.attendance.checkoutTime ?: "--:--", Modifier.weight(1f))
                Box(Modifier.width(1.dp).height(34.dp).background(AppOutline))
                // Without a checkout time the current clock value stands in as the end, so the
                // duration keeps growing as clock changes; e.g. in at 08:00, no checkout, clock
                // 10:30 gives durationLabel(08:00, 10:30).
                val inT = parseClock(data.attendance.checkinTime)
                val outT = parseClock(data.attendance.checkoutTime) ?: clock.value.toLocalTime()
                InfoColumn("Durasi", durationLabel(inT, outT), Modifier.weight(1f))
            }
            // ── INFO LINES (shift + lokasi) ───────────────────────────────────
            if (hasCheckin) {
                Spacer(Modifier.height(14.dp))
                HorizontalDivider(color = AppOutline)
                Spacer(Modifier.height(12.dp))
                InfoLine(
                    Icons.Default.Work,
                    "Shift Hari Ini",
                    shiftRule?.let { "${it.label}, ${timeLabel(it.start)} sampai ${timeLabel(it.end)}" } ?: "Belum dipilih"
                )
                Spacer(Modifier.height(8.dp))
                InfoLine(Icons.Default.LocationOn, "Lokasi Absensi", data.location.name)
            }
            Spacer(Modifier.height(16.dp))

            // ── PUNCH BUTTON (halaman utama) ──────────────────────────────────
            if (mode != "completed" && mode != "leave") {
                // Keyed on context, launcher and nav, so the same lambda is reused across
                // recompositions until one of those three changes.
                val openAttendancePage = remember(context, permissionLauncher, nav) {
                    {
                        // Navigation is passed as a callback together with the launcher and the
                        // pending slot; withLocationPermission decides whether it runs at once or
                        // after the permission result.
                        withLocationPermission(context, permissionLauncher, pendingAfterPermission) {
                            // launchSingleTop stops repeated taps from stacking a second
                            // attendance entry when that route is already on top.
                            nav.navigate("attendance") { launchSingleTop = true }
                        }
                        // Ends the lambda with Unit so its type is () -> Unit whatever
                        // withLocationPermission returns.
                        Unit
                    }
                }
                // Whether the button can be pressed and the caption under it come straight from
                // punch.
                PunchButton(punch, enabled = punch.enabled, onAction = openAttendancePage)
                Text(punch.caption, color = UiMuted, fontSize = 13.sp, textAlign = TextAlign.Center)
            } else {
                // Only "leave" gets the blue styling; every other value reaching this branch,
                // which here means "completed", gets green.
                Box(
                    modifier = Modifier.size(110.dp).clip(CircleShape).background(if (mode == "leave") BlueContainer else UiGreenSoft),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        if (mode == "leave") Icons.Default.EventNote else Icons.Default.CheckCircle,
                        null, Modifier.size(56.dp),
                        tint = if (mode == "leave") BluePrimary else UiGreen
                    )
                }
                Spacer(Modifier.height(10.dp))
                // Only a leaveType of exactly "sakit" reads as sick; any other value, null
                // included, is shown as "cuti".
                Text(
                    if (mode == "leave") "Hari ini tercatat ${if (data.attendance.leaveType == "sakit") "sakit" else "cuti"}" else "Presensi hari ini selesai",
                    color = UiText,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    if (mode == "leave") "Tidak perlu absen." else "Terima kasih, sampai jumpa besok.",
                    color = UiMuted,
                    fontSize = 13.sp
                )
            }
        }
    }
}
