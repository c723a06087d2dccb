/*
 * Loads the home data through reload, runs a clock that ticks every second, fetches today's prayer
 * times, and uses the attendance record to work out the status badge, the punch button and whether
 * the shift may end. The child parts read the same MutableState objects, and HomeScreenSheet
 * writes into them, so a change made in the sheet shows on the card at the next recomposition. The
 * header and any error always show. The rest of the list waits until both the home data and its
 * attendance exist. The bottom sheet opens only when a sheet is chosen and the home data has
 * loaded.
 */
package id.ac.ralverio.absensi.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import id.ac.ralverio.absensi.data.ApiService
import id.ac.ralverio.absensi.data.HomeData
import id.ac.ralverio.absensi.data.PrayerApiClient
import id.ac.ralverio.absensi.data.PrayerDay
import id.ac.ralverio.absensi.data.PrayerRequest
import id.ac.ralverio.absensi.data.ProfileData
import id.ac.ralverio.absensi.data.SessionStore
import id.ac.ralverio.absensi.data.nextPrayer
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The home route: today's card, quick menu, operational notes, next schedule and next prayer,
 * with the home sheets in a bottom sheet. All state lives here and is handed to the card,
 * menu and sheet parts through their constructors.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun HomeScreen(nav: NavHostController, api: ApiService, session: SessionStore, profilePhoto: MutableState<String?>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // While true, the punch button is disabled through enabled below. It is also handed to the
    // sheet, which can set it during its actions.
    val busy = remember { mutableStateOf(false) }
    // A non-null value opens the ModalBottomSheet at the bottom of this function. The tiles set it
    // here, the quick menu and the sheet also receive it, and dismissing the sheet clears it.
    val sheet = remember { mutableStateOf<HomeSheet?>(null) }
    val loading = remember { mutableStateOf(false) }
    val home = remember { mutableStateOf<HomeData?>(null) }
    val humanErrorSaved = remember { mutableStateOf<String?>(null) }
    // Holds a shift code. It is matched against the codes from dailyShifts to find shiftRule, so
    // an unknown or null code leaves shiftRule null.
    val selectedShift = remember { mutableStateOf<String?>(null) }
    val profileData = remember { mutableStateOf<ProfileData?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Holds the action waiting for the location permission result. The launcher below takes it,
    // clears it and runs it only when precise location is granted.
    val pendingAfterPermission = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Updated every second by the loop below. It drives canEnd, the next-prayer card and anything
    // the punch content reads from it.
    val clock = remember { mutableStateOf(LocalDateTime.now()) }
    val prayerDay = remember { mutableStateOf<PrayerDay?>(null) }
    // These form fields are remembered here, outside the sheet that is only composed while open,
    // so text the user typed survives closing and reopening the sheet.
    val permissionReason = remember { mutableStateOf("") }
    val earlyReason = remember { mutableStateOf("") }
    val overtimeReason = remember { mutableStateOf("") }
    val humanErrorDescription = remember { mutableStateOf("") }
    val humanErrorQty = remember { mutableStateOf("") }
    val humanErrorUnit = remember { mutableStateOf("") }
    val humanErrorNominal = remember { mutableStateOf("") }
    val machineName = remember { mutableStateOf("") }
    val machineProblem = remember { mutableStateOf("") }
    val machineAction = remember { mutableStateOf("") }
    // Granted precise location runs the action that asked for it; a refusal is reported.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val action = pendingAfterPermission.value
        // Cleared before the result is checked, so a later permission result can never run an old
        // action a second time.
        pendingAfterPermission.value = null
        // Only the fine-location entry counts. A grant of coarse location alone falls to the
        // refusal snackbar.
        if (result[Manifest.permission.ACCESS_FINE_LOCATION] == true) action?.invoke()
        else scope.launch { permissionLauncherSnackbar(snackbar) }
    }
    // Rebuilt on every recomposition. It always passes the same remembered states, so every caller
    // refreshes the same screen state.
    val refresh = { reload(scope, api, context, session, loading, home, humanErrorSaved, selectedShift, profileData, error) }

    // The Unit key makes this run once, when the screen first enters composition, and not on
    // recomposition.
    LaunchedEffect(Unit) { refresh() }
    // The loop ends only when the effect is cancelled, as the screen leaves composition, because
    // delay is then interrupted.
    LaunchedEffect(Unit) {
        while (true) {
            clock.value = LocalDateTime.now()
            delay(1_000)
        }
    }
    // The prayer region is fixed; a failed or empty answer leaves the card hidden.
    LaunchedEffect(Unit) {
        val today = LocalDate.now()
        // Any thrown error becomes null through getOrNull. A missing data or jadwal, or no entry
        // whose tanggal equals today's day of month, also gives null.
        prayerDay.value = runCatching {
            PrayerApiClient.service.schedule(PrayerRequest("DKI Jakarta", "Kota Jakarta", today.monthValue, today.year))
                .data?.jadwal?.firstOrNull { it.tanggal == today.dayOfMonth }
        }.getOrNull()
    }
    // The shell's photo is filled from the profile only when it has none yet.
    LaunchedEffect(profileData.value) {
        // Keyed on profileData, so it runs again after each load, but it never overwrites a photo
        // the shell already holds.
        if (profilePhoto.value == null) profileData.value?.photo?.let { profilePhoto.value = it }
    }

    val data = home.value
    val attendance = data?.attendance
    // This is empty before the first load, which matches none of the modes tested below.
    val mode = attendance?.mode ?: ""
    val hasCheckin = attendance?.checkinTime != null
    val onBreak = attendance?.breakInfo?.running == true
    val breakAvailable = attendance?.breakInfo?.available == true
    val onPermission = attendance?.permission?.running == true
    // Turned into text for the sheet, and "0" when there is no permission record or no minutes
    // value.
    val permissionMinutes = (attendance?.permission?.minutes ?: 0).toString()
    // Overtime counts as running only when it has a start and no end. A null overtime gives null,
    // which is not equal to true, so the result is false.
    val overtimeRunning = attendance?.overtime?.let { it.startedAt != null && it.endedAt == null } == true
    val shiftRule = dailyShifts(data?.schedule).firstOrNull { it.code == selectedShift.value }
    // As the server counts it: the shift's end on the check-in's date (today without one), on the next day when the shift passes midnight.
    val canEnd = shiftRule?.let { s ->
        val workDate = attendance?.checkinAt?.let { LocalDate.parse(it.take(10)) } ?: clock.value.toLocalDate()
        // For a 22:00 to 06:00 shift, end is not after start, so the end moves to 06:00 the next
        // day. At 05:59 the shift cannot end; at 06:00 it can. An end equal to the start is also
        // pushed a day ahead.
        !clock.value.isBefore(workDate.atTime(s.end).let { if (s.end > s.start) it else it.plusDays(1) })
    } == true
    // The order decides the label. Leave and completed come before the check-in test, and late is
    // shown only once a check-in exists.
    val (statusLabel, statusBg, statusFg) = when {
        mode == "leave" -> Triple("Izin/Cuti", BlueContainer, BluePrimary)
        mode == "completed" -> Triple("Selesai", UiGreenSoft, UiGreen)
        !hasCheckin -> Triple("Belum absen", UiSurfaceAlt, UiMuted)
        attendance?.status == "terlambat" -> Triple("Terlambat", UiAmberSoft, UiAmber)
        else -> Triple("Hadir", UiGreenSoft, UiGreen)
    }
    // Only the checkin and checkout modes can enable the button. canEnd does not change this; it
    // changes only the hint text.
    val enabled = !busy.value && mode in listOf("checkin", "checkout")
    // For check-out, the hint shows the shift's end time only while a known shift has not ended
    // yet. Otherwise it shows the general reminder.
    val punch = if (mode == "checkout") {
        Punch("Absen Pulang", "Ketuk untuk pulang", Icons.AutoMirrored.Filled.Logout, listOf(UiRed), enabled,
            if (canEnd || shiftRule == null) "Pastikan Anda berada di lokasi kerja." else "Shift selesai pukul ${timeLabel(shiftRule.end)}.")
    } else {
        // The else branch also covers leave, completed and empty modes, where enabled is false.
        Punch("Absen Masuk", "Ketuk untuk masuk", Icons.AutoMirrored.Filled.Login, listOf(BluePrimary, BlueDark), enabled,
            shiftRule?.let { "Shift ${it.label}, ${timeLabel(it.start)} sampai ${timeLabel(it.end)}" } ?: "Pilih shift di halaman absen.")
    }

    // WindowInsets(0) stops the Scaffold from adding system-bar padding of its own, so padding
    // holds only what the snackbar host and bars need.
    Scaffold(snackbarHost = { SnackbarHost(snackbar) }, contentWindowInsets = WindowInsets(0)) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The shell's photo state is read here, so a new photo set elsewhere updates
                    // this header without a reload.
                    val photo = profilePhoto.value
                    if (photo != null) {
                        AsyncImage(photo, "Foto profil", Modifier.size(52.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                    } else {
                        Icon(Icons.Default.Person, "Foto profil", Modifier.size(52.dp), tint = UiMuted)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        // Shows the fallback title until the employee data arrives. The position
                        // line is simply left out when it is null.
                        Text(data?.employee?.name ?: "Beranda", color = UiText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        data?.employee?.position?.let { Text(it, color = UiMuted, fontSize = 13.sp) }
                    }
                    // The spinner sits beside the refresh button and does not block it, so a
                    // reload can be started again while one is already running.
                    if (loading.value) CircularProgressIndicator(Modifier.size(22.dp), BluePrimary, strokeWidth = 2.dp)
                    IconButton({ refresh() }) { Icon(Icons.Default.Refresh, "Muat ulang", tint = BluePrimary) }
                }
            }
            // The error card comes before the data check below, so a failed first load still shows
            // the message and the retry button.
            error.value?.let { message ->
                card {
                    InfoNote(message, UiRedSoft, UiRed)
                    TextButton({ refresh() }) { Text("Coba lagi") }
                }
            }
            // Ends the list builder here, so only the header and error items exist until data and
            // attendance have loaded.
            if (data == null || attendance == null) return@LazyColumn
            item {
                ModernCard(Modifier.padding(horizontal = 16.dp)) {
                    // The part is constructed with the current values and states and then invoked
                    // at once inside the card.
                    HomeScreenPunchContent(
                        hasCheckin, shiftRule, data, mode, punch, context, permissionLauncher, nav,
                        statusLabel, statusBg, statusFg, clock, pendingAfterPermission,
                    )()
                }
            }
            // this is the LazyItemScope of the item, passed to the menu part as it is invoked.
            item { QuickMenuItem(mode, onBreak, breakAvailable, onPermission, canEnd, overtimeRunning, attendance.overtime, nav, selectedShift, sheet)(this) }
            card {
                SectionTitle("Catatan operasional")
                // Both tiles only choose which sheet to open. Saving happens inside
                // HomeScreenSheet.
                TileGrid(listOf(
                    TileSpec(Icons.Default.ReportProblem, "Human error", "Catat kesalahan", UiAmber, UiAmberSoft, onClick = { sheet.value = HomeSheet.HUMAN_ERROR }),
                    TileSpec(Icons.Default.Build, "Mesin error", "Catat gangguan mesin", BlueSecondary, Color(0xFFE0F2FE), onClick = { sheet.value = HomeSheet.MACHINE_ERROR }),
                ))
                humanErrorSaved.value?.let { InfoNote("Tersimpan: $it", UiGreenSoft, UiGreen) }
            }
            // take(5) keeps the hours and minutes of a longer time string, so 08:00:00 becomes
            // 08:00.
            data.nextSchedule?.let { next ->
                card {
                    SectionTitle("Jadwal berikutnya")
                    InfoLine(Icons.Default.CalendarMonth, displaySwapDate(next.workDate), "${next.shift}, ${next.startTime.take(5)} sampai ${next.endTime.take(5)}")
                    next.location?.let { InfoLine(Icons.Default.LocationOn, "Lokasi", it) }
                }
            }
            // The card is hidden when the prayer day failed to load or when nextPrayer finds
            // nothing after the current time.
            prayerDay.value?.nextPrayer(clock.value.toLocalTime())?.let { prayer ->
                card {
                    SectionTitle("Sholat berikutnya")
                    InfoLine(Icons.Default.Schedule, prayer.name, prayer.time)
                }
            }
        }
    }
    // data is checked again because the sheet reads data.attendance directly.
    if (sheet.value != null && data != null) {
        // skipPartiallyExpanded opens the sheet straight to full height, without the half-open
        // step.
        ModalBottomSheet(
            onDismissRequest = { sheet.value = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            // this is the sheet's ColumnScope, handed to the sheet part as it is invoked.
            HomeScreenSheet(
                onBreak, context, permissionLauncher, scope, api, session, breakAvailable, onPermission, permissionMinutes,
                overtimeRunning, data.attendance.overtime, sheet, busy, snackbar, loading, home, humanErrorSaved, selectedShift,
                profileData, error, pendingAfterPermission, permissionReason, earlyReason, overtimeReason, humanErrorDescription,
                humanErrorQty, humanErrorUnit, humanErrorNominal, machineName, machineProblem, machineAction,
            )(this)
        }
    }
}

/** One list item: a ModernCard with its content padded and spaced. */
private fun LazyListScope.card(content: @Composable ColumnScope.() -> Unit) = item {
    // The horizontal padding matches the punch card, so every card lines up with the screen edges.
    ModernCard(Modifier.padding(horizontal = 16.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
    }
}
