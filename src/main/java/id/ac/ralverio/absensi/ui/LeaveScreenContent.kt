/*
 * Renders the card for a temporary leave from the office and sends its two actions, starting and
 * ending the leave, through the top-level requestPermissionAction. Every piece of screen state
 * comes from the caller as a MutableState. The delegated properties read home data, loading, error
 * and busy flags, and only the reason text is assigned directly here. invoke picks one status
 * branch from the home attendance data and then shows today's leave-minute total whenever it is
 * positive.
 */
package id.ac.ralverio.absensi.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.ac.ralverio.absensi.data.ApiService
import id.ac.ralverio.absensi.data.HomeData
import id.ac.ralverio.absensi.data.LeaveItem
import kotlinx.coroutines.CoroutineScope

// Kartu izin keluar sementara: keluar lalu kembali bekerja, terpisah dari istirahat.
class LeaveScreenContent(
    private val context: Context,
    private val scope: CoroutineScope,
    private val api: ApiService,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val homeState: MutableState<HomeData?>,
    private val homeLoadingState: MutableState<Boolean>,
    private val homeErrorState: MutableState<String>,
    private val permissionBusyState: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
    private val permissionReasonState: MutableState<String>,
    private val leaveLoadingState: MutableState<Boolean>,
    private val leaveRowsState: MutableState<List<LeaveItem>>,
    private val leaveErrorState: MutableState<String>,
    private val pendingPermissionActionState: MutableState<String>
) {
    /**
     * Each delegated getter reads the caller's MutableState on every access. Because invoke reads
     * them during composition, the card recomposes when the caller or requestPermissionAction
     * changes them.
     */
    private val home by homeState
    private val homeLoading by homeLoadingState
    private val homeError by homeErrorState
    private val permissionBusy by permissionBusyState
    private var permissionReason by permissionReasonState

    /**
     * Forwards every shared state plus the action string to the top-level overload. This card
     * passes only "out" to start a leave and "return" to end one.
     */
    private fun requestPermissionAction(action: String) {
        requestPermissionAction(
            context, permissionLauncher, permissionBusyState, scope, api, snackbar, permissionReasonState,
            homeLoadingState, homeState, homeErrorState, leaveLoadingState, leaveRowsState, leaveErrorState,
            pendingPermissionActionState, action
        )
    }

    @Composable
    operator fun invoke() {
        Column(
            Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(44.dp).clip(RoundedCornerShape(14.dp)).background(UiAmberSoft),
                    contentAlignment = Alignment.Center
                ) { Icon(Icons.Default.ExitToApp, null, tint = UiAmber) }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text("Izin Keluar Sementara", fontWeight = FontWeight.Bold, color = UiText)
                    Text("Untuk keluar lalu kembali bekerja.", color = UiMuted, fontSize = 12.sp)
                }
                // The badge appears only when running is exactly true. A null anywhere in the
                // chain hides it.
                if (home?.attendance?.permission?.running == true) StatusBadge("Di Luar", UiAmberSoft, UiAmber)
            }

            // The home delegate is copied into a local so the null check below smart-casts h for
            // the later branches. A delegated property cannot be smart-cast.
            val h = home
            val permission = h?.attendance?.permission
            // The branches are checked in order. A load in progress hides an error, and an error
            // hides any stale home data, so only one status is ever shown.
            when {
                homeLoading -> CircularProgressIndicator(Modifier.size(24.dp), color = BluePrimary)
                homeError.isNotBlank() -> InfoNote("Gagal memuat status: $homeError", UiRedSoft, UiRed)
                h == null -> InfoNote("Data izin tidak tersedia.", UiAmberSoft, UiAmber)
                // Leave mode is checked before the exists test, so a sick or annual leave day
                // never reaches the permit controls.
                h.attendance.mode == "leave" ->
                    InfoNote("Hari ini tercatat izin sakit/cuti.")
                // Permit controls need an existing attendance record whose mode is not "checkin".
                // Any other case falls to the final else, which asks the user to check in first.
                h.attendance.mode != "checkin" && h.attendance.exists ->
                    when {
                        h.attendance.mode == "completed" ->
                            InfoNote("Absensi hari ini sudah selesai.")
                        // A null permission object means the server sent no permit status. No
                        // button is offered in that case.
                        permission == null ->
                            InfoNote("Status izin belum tersedia dari server. Periksa api/home.php.", UiAmberSoft, UiAmber)
                        // A running permit is checked before a running break, so the return button
                        // still shows if both flags are set.
                        permission.running -> {
                            InfoNote("Anda sedang di luar. Tekan Kembali setelah tiba di kantor.", UiAmberSoft, UiAmber)
                            BigButton("Saya sudah kembali", UiGreen, enabled = true, busy = permissionBusy) {
                                requestPermissionAction("return")
                            }
                        }
                        h.attendance.breakInfo.running ->
                            InfoNote("Selesaikan istirahat terlebih dahulu.")
                        else -> {
                            // An empty field is not marked as an error, so the warning appears
                            // only after typing. For example, "  abc  " trims to 3 characters and
                            // is flagged.
                            val invalid = permissionReason.isNotEmpty() && permissionReason.trim().length < 10
                            OutlinedTextField(
                                value = permissionReason,
                                onValueChange = { permissionReason = it.take(500) },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Alasan keluar") },
                                placeholder = { Text("Tuliskan alasan izin keluar") },
                                supportingText = { Text("Minimal 10 karakter.") },
                                isError = invalid,
                                minLines = 2,
                                shape = RoundedCornerShape(12.dp)
                            )
                            BigButton(
                                "Mulai izin keluar",
                                UiAmber,
                                enabled = permissionReason.trim().length in 10..500,
                                busy = permissionBusy
                            ) { requestPermissionAction("out") }
                        }
                    }
                else -> InfoNote("Absen masuk dahulu untuk memakai Izin Keluar.")
            }

            // When permission is null, minutes defaults to 0. The total line is then hidden, as it
            // is for any zero or negative value.
            val minutes = permission?.minutes ?: 0
            if (minutes > 0) Text("Total izin keluar hari ini: $minutes menit", color = UiMuted, fontSize = 12.sp)
        }
    }
}
