/*
 * One page covers three things: the exit permission card, which runs the out and return actions
 * after precise location is granted; a sick or leave request form, checked here and sent after a
 * confirmation dialog; and the list of earlier requests. reloadLeave refreshes both the home data
 * and the request list through the states passed to it, and the form resets and the list reloads
 * only after the server accepts a request. Dialogs for the start date and the confirmation are
 * drawn outside the list, controlled by showDatePicker and showConfirmation.
 */
package id.ac.ralverio.absensi.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.ac.ralverio.absensi.data.ApiService
import id.ac.ralverio.absensi.data.HomeData
import id.ac.ralverio.absensi.data.LeaveItem
import id.ac.ralverio.absensi.data.LeaveRequest
import id.ac.ralverio.absensi.util.userMessage
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/** Badge of a leave or swap request's status (pending, approved, rejected). */
@Composable
internal fun RequestStatusBadge(status: String) = when (status) {
    "approved" -> StatusBadge("Disetujui", UiGreenSoft, UiGreen)
    "rejected" -> StatusBadge("Ditolak", UiRedSoft, UiRed)
    else -> StatusBadge("Menunggu", UiAmberSoft, UiAmber)
}

// Exit permission, sick/annual leave requests and the request list on one page.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LeaveScreen(api: ApiService) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val home = remember { mutableStateOf<HomeData?>(null) }
    // Starts true, so the cards show as loading before the first reload has even begun.
    val homeLoading = remember { mutableStateOf(true) }
    val homeError = remember { mutableStateOf("") }
    val permissionBusy = remember { mutableStateOf(false) }
    val permissionReason = remember { mutableStateOf("") }
    val leaveLoading = remember { mutableStateOf(true) }
    val leaveRows = remember { mutableStateOf(emptyList<LeaveItem>()) }
    val leaveError = remember { mutableStateOf("") }
    // Holds the action ("out" or "return") that was asked for before the permission prompt, so the
    // launcher can repeat it after a grant.
    val pendingAction = remember { mutableStateOf("") }
    // Read again on every recomposition and not remembered, so it moves to the next day if the
    // screen stays open past midnight.
    val today = LocalDate.now()
    // Uses an Indonesian locale, so month names in the dialog are in Indonesian.
    val dateFormat = remember { DateTimeFormatter.ofPattern("d MMM yyyy", Locale.forLanguageTag("id-ID")) }
    val leaveType = remember { mutableStateOf("") }
    val showDatePicker = remember { mutableStateOf(false) }
    val cutiStart = remember { mutableStateOf(today) }
    val daysInput = remember { mutableStateOf("1") }
    val leaveReason = remember { mutableStateOf("") }
    val sendingLeave = remember { mutableStateOf(false) }
    val showConfirmation = remember { mutableStateOf(false) }

    // Text that is not a number counts as 0 and larger numbers are capped, so "abc" gives 0 and
    // "400" gives 365.
    val requestedDays = (daysInput.value.toIntOrNull() ?: 0).coerceAtMost(365)
    // A sick request always starts today and ignores the picked date. Only leave (cuti) uses
    // cutiStart.
    val startDate = if (leaveType.value == "sakit") today else cutiStart.value
    // The range includes both ends: 3 days gives the start plus two days. With 0 days the end
    // falls before the start, but formValid is then false.
    val endDate = startDate.plusDays(requestedDays - 1L)
    // A request can be sent only when a type is chosen, the days are between 1 and 365, the start
    // is not in the past, and the trimmed reason has 5 to 500 characters.
    val formValid = leaveType.value.isNotEmpty() && requestedDays in 1..365 && startDate >= today &&
        leaveReason.value.trim().length in 5..500
    val reloadList = { reloadLeave(scope, api, homeLoading, home, homeError, snackbar, leaveLoading, leaveRows, leaveError) }

    // Granted: the card's stored action ("out"/"return") runs again; refused: the user is told where to allow it.
    lateinit var launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
    // Declared lateinit first because the callback passes the launcher back into
    // requestPermissionAction, which can ask for permission again.
    launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result[Manifest.permission.ACCESS_FINE_LOCATION] == true) requestPermissionAction(
            context, launcher, permissionBusy, scope, api, snackbar, permissionReason, homeLoading, home, homeError,
            leaveLoading, leaveRows, leaveError, pendingAction, pendingAction.value
        ) else scope.launch { permissionLauncherSnackbar(snackbar) }
    }
    // Loads the home data and the request list once, when the page first opens.
    LaunchedEffect(Unit) { reloadList() }

    Box(Modifier.fillMaxSize()) {
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            item {
                ModernCard {
                    // The permission card gets the launcher and pendingAction, so it can record an
                    // action and ask for location before running it.
                    LeaveScreenContent(context, scope, api, launcher, home, homeLoading, homeError, permissionBusy, snackbar,
                        permissionReason, leaveLoading, leaveRows, leaveError, pendingAction)()
                }
            }
            item {
                ModernCard {
                    // The form only edits states and sets showConfirmation. Sending happens in the
                    // dialog below.
                    LeaveScreenForm(today, dateFormat, requestedDays, startDate, formValid, leaveType, showDatePicker, cutiStart,
                        daysInput, endDate, leaveReason, sendingLeave, showConfirmation)
                }
            }
            item { SectionTitle("Riwayat pengajuan") }
            when {
                // Loading comes before error, and error before empty, so an old error stays hidden
                // while a reload is running.
                leaveLoading.value -> item { CircularProgressIndicator(color = BluePrimary) }
                leaveError.value.isNotBlank() -> item {
                    // Shown in place of the rows while leaveError is not blank. It receives the
                    // reload states.
                    LeaveScreenItem(scope, api, leaveError, homeLoading, home, homeError, snackbar, leaveLoading, leaveRows)
                }
                leaveRows.value.isEmpty() -> item { InfoNote("Belum ada pengajuan sakit atau cuti.") }
                else -> items(leaveRows.value, key = { it.id }) { row ->
                    ModernCard {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Any type other than "sakit" is labelled as leave (Cuti).
                                Text(if (row.type == "sakit") "Sakit" else "Cuti", Modifier.weight(1f), color = UiText, fontWeight = FontWeight.Bold)
                                RequestStatusBadge(row.status)
                            }
                            Text("${displaySwapDate(row.startDate)} - ${displaySwapDate(row.endDate)}", color = UiMuted, fontSize = 12.sp)
                            Text(row.reason, color = UiText, fontSize = 13.sp)
                            row.reviewedAt?.let { Text("Ditinjau ${displaySwapDate(it)}", color = UiMuted, fontSize = 12.sp) }
                        }
                    }
                }
            }
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }

    if (showDatePicker.value) {
        // The DatePicker works in UTC milliseconds. Using UTC midnight here and UTC again when
        // reading back keeps the same calendar date in any device time zone.
        val state = rememberDatePickerState(cutiStart.value.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
        DatePickerDialog(
            onDismissRequest = { showDatePicker.value = false },
            confirmButton = {
                TextButton({
                    // Confirming without a selection keeps the earlier start date.
                    state.selectedDateMillis?.let { cutiStart.value = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate() }
                    showDatePicker.value = false
                }) { Text("Pilih") }
            },
            dismissButton = { TextButton({ showDatePicker.value = false }) { Text("Batal") } },
        ) { DatePicker(state) }
    }

    if (showConfirmation.value) {
        AlertDialog(
            onDismissRequest = { showConfirmation.value = false },
            title = { Text("Kirim pengajuan?") },
            text = {
                Text("${if (leaveType.value == "sakit") "Sakit" else "Cuti"} $requestedDays hari, ${startDate.format(dateFormat)} " +
                    "sampai ${endDate.format(dateFormat)}.\n${leaveReason.value.trim()}")
            },
            confirmButton = {
                TextButton({
                    showConfirmation.value = false
                    // Set before the coroutine starts and reset in finally, so it always returns
                    // to false even when the call throws.
                    sendingLeave.value = true
                    scope.launch {
                        val message = try {
                            // LocalDate.toString gives ISO yyyy-MM-dd, and the trimmed reason is
                            // sent, matching the length check in formValid.
                            val r = api.leaveCreate(LeaveRequest(leaveType.value, startDate.toString(), endDate.toString(), leaveReason.value.trim()))
                            if (r.ok) {
                                // The form is reset only when the server accepts the request. A
                                // refusal or an error keeps everything the user entered.
                                leaveType.value = ""; daysInput.value = "1"; leaveReason.value = ""; cutiStart.value = today
                                reloadList()
                            }
                            // The server message is shown whether the request succeeded or not. A
                            // thrown error shows userMessage instead.
                            r.message
                        } catch (t: Throwable) {
                            t.userMessage()
                        } finally {
                            sendingLeave.value = false
                        }
                        // Runs after finally, so the sending state is cleared before the snackbar
                        // suspends until it is dismissed.
                        snackbar.showSnackbar(message)
                    }
                }) { Text("Kirim") }
            },
            dismissButton = { TextButton({ showConfirmation.value = false }) { Text("Batal") } },
        )
    }
}
