/*
 * Drives one attendance submission. It loads home data once, takes a GPS fix whenever
 * permissionVersion changes, and keeps the chosen shift, the fix and an optional photo in
 * remembered state until send posts them as one multipart request. Runtime permissions go through
 * three launchers: a pending location request parks the GPS work in pendingAfterPermission, and a
 * granted camera request reruns requestCamera. The title, button colour and request type all
 * follow the checkout flag derived from the home data.
 */
package id.ac.ralverio.absensi.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.ac.ralverio.absensi.data.ApiClient
import id.ac.ralverio.absensi.data.HomeData
import id.ac.ralverio.absensi.util.LocationHelper
import id.ac.ralverio.absensi.util.userMessage
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import kotlin.math.roundToInt

/**
 * The check-in/checkout page: pick a shift, take a GPS fix, an optional selfie, then send.
 * The next step (check-in or checkout) comes from home's attendance.mode; checkInOnly keeps it to
 * check-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AttendanceScreen(onBack: () -> Unit, onLeave: () -> Unit, checkInOnly: Boolean) {
    val context = LocalContext.current
    val api = remember { ApiClient.service(context) }
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    var home by remember { mutableStateOf<HomeData?>(null) }
    var loadError by remember { mutableStateOf("") }
    val shift = remember { mutableStateOf<String?>(null) }
    val gpsLoading = remember { mutableStateOf(false) }
    // Holds latitude, longitude and a nullable accuracy in metres. It stays null until a fix
    // succeeds, and the send button stays disabled while it is null.
    val gpsFix = remember { mutableStateOf<Triple<Double, Double, Float?>?>(null) }
    val permissionVersion = remember { mutableStateOf(0) }
    val gpsError = remember { mutableStateOf("") }
    var distance by remember { mutableStateOf("") }
    val photoFile = remember { mutableStateOf<File?>(null) }
    val pendingCameraFile = remember { mutableStateOf<File?>(null) }
    // This is the deferred GPS work that withLocationPermission stores when it has to ask for
    // permission. The permission callback below consumes it exactly once.
    val pendingAfterPermission = remember { mutableStateOf<(() -> Unit)?>(null) }
    var sending by remember { mutableStateOf(false) }

    // The pending action is cleared before it runs, so a later result cannot replay it. A grant of
    // coarse location alone counts as a refusal, because only ACCESS_FINE_LOCATION is checked.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val action = pendingAfterPermission.value
        pendingAfterPermission.value = null
        if (result[Manifest.permission.ACCESS_FINE_LOCATION] == true) action?.invoke() else gpsError.value = "Izin lokasi ditolak."
    }
    // TakePicture reports only success or failure, so the file chosen in requestCamera is adopted
    // here. A cancelled capture keeps any earlier photo in photoFile and just forgets the pending
    // file.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) photoFile.value = pendingCameraFile.value
        pendingCameraFile.value = null
    }
    // lateinit: a granted CAMERA permission retries requestCamera, which takes this launcher itself.
    lateinit var cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>
    cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) requestCamera(context, cameraPermissionLauncher, cameraLauncher, pendingCameraFile)
    }

    // Keyed on Unit, so the home data is fetched once per entry into the screen. A failure is
    // never retried here; it only shows loadError.
    LaunchedEffect(Unit) {
        try {
            val r = api.home()
            if (r.ok && r.data != null) {
                home = r.data
                // A single choice (today's schedule) is picked for the user.
                shift.value = dailyShifts(r.data.schedule).singleOrNull()?.code
            } else loadError = r.message
        } catch (t: Throwable) {
            loadError = t.userMessage()
        }
    }
    // Runs on entry and whenever the GPS section's refresh button bumps the version.
    LaunchedEffect(permissionVersion.value) {
        // The GPS work either runs now or waits for the permission result. It is a plain lambda,
        // so the suspend calls are started on the screen's scope.
        withLocationPermission(context, permissionLauncher, pendingAfterPermission) {
            scope.launch {
                gpsLoading.value = true
                gpsError.value = ""
                distance = ""
                // Exactly one of gpsFix and gpsError gets content from this result. On failure the
                // fix becomes null and the exception's user message is shown.
                val point = runCatching { LocationHelper.current(context) }
                gpsFix.value = point.getOrNull()?.let { Triple(it.lat, it.lon, it.accuracy) }
                gpsError.value = point.exceptionOrNull()?.userMessage() ?: ""
                // Loading ends before the distance lookup, so the send button can enable while the
                // distance text is still empty.
                gpsLoading.value = false
                val p = point.getOrNull() ?: return@launch
                // Only informs: the server decides on send, so a failure here blocks nothing.
                distance = try {
                    val r = api.locationCheck(mapOf("lat" to p.lat, "lon" to p.lon, "accuracy" to p.accuracy))
                    // For example, distanceM 123.6 and radiusM 100.0 produce "124 m" and "radius
                    // 100 m". When data is null, the server's message is shown in its place.
                    r.data?.let { "Jarak ke lokasi kerja: ${it.distanceM.roundToInt()} m (radius ${it.radiusM.roundToInt()} m)" } ?: r.message
                } catch (t: Throwable) {
                    t.userMessage()
                }
            }
        }
    }

    val h = home
    // With no home data yet, or when checkInOnly is set, this is false and the screen stays in
    // check-in form.
    val checkout = !checkInOnly && h?.attendance?.mode == "checkout"

    // This returns the launched Job. The chosen type string becomes the request's type part.
    fun send(type: String) = scope.launch {
        // With no fix nothing happens; the button is disabled in that case anyway.
        val (lat, lon, accuracy) = gpsFix.value ?: return@launch
        sending = true
        var ok = false
        val message = try {
            // A missing accuracy becomes Float.MAX_VALUE, so validation rejects it. Because of
            // that, the accuracy.toString() below is never sent as "null".
            validateAttendanceGps(lat, lon, accuracy ?: Float.MAX_VALUE)
            val text = "text/plain".toMediaType()
            val r = api.attendance(
                photoFile.value?.let { MultipartBody.Part.createFormData("photo", it.name, it.asRequestBody("image/jpeg".toMediaType())) },
                type.toRequestBody(text),
                lat.toString().toRequestBody(text),
                lon.toString().toRequestBody(text),
                accuracy.toString().toRequestBody(text),
                shift.value?.toRequestBody(text),
            )
            // ok is set only from the server flag. Any exception, including a validation failure,
            // leaves it false.
            ok = r.ok
            r.message
        } catch (t: Throwable) {
            t.userMessage()
        }
        // On success the button stays busy until the message is read and the page goes back.
        if (!ok) sending = false
        snackbar.showSnackbar(message)
        if (ok) onBack()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (checkout) "Absen Pulang" else "Absen Masuk") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Kembali") }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { padding ->
        Column(
            Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Branch order matters. A load error shows only while home is still null, and the
            // already-checked-in note applies only when checkInOnly is set.
            when {
                h == null && loadError.isNotBlank() -> InfoNote(loadError, UiRedSoft, UiRed)
                h == null -> CircularProgressIndicator(color = BluePrimary)
                checkInOnly && h.attendance.exists -> {
                    InfoNote("Anda sudah absen masuk hari ini${h.attendance.checkinTime?.let { " pukul $it" } ?: ""}.")
                    BigButton("Kembali", BluePrimary, enabled = true, busy = false, onClick = onBack)
                }
                else -> {
                    ModernCard {
                        Column(Modifier.padding(16.dp)) {
                            SectionTitle("Shift")
                            // One chip per shift; selecting a chip replaces the shift value that
                            // the send request uses.
                            dailyShifts(h.schedule).forEach { s ->
                                FilterChip(
                                    selected = shift.value == s.code,
                                    onClick = { shift.value = s.code },
                                    label = { Text("${s.label}, ${timeLabel(s.start)} sampai ${timeLabel(s.end)}") }
                                )
                            }
                        }
                    }
                    ModernCard {
                        GpsSectionContent(gpsLoading, gpsFix, permissionVersion, gpsError)
                        if (distance.isNotBlank()) {
                            Text(distance, Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp), color = UiMuted, fontSize = 13.sp)
                        }
                    }
                    ModernCard { AttendancePhotoContent(context, cameraLauncher, cameraPermissionLauncher, photoFile, pendingCameraFile)() }
                    BigButton(
                        if (checkout) "Kirim Absen Pulang" else "Kirim Absen Masuk",
                        if (checkout) UiRed else BluePrimary,
                        enabled = gpsFix.value != null && shift.value != null && !gpsLoading.value,
                        busy = sending
                    ) { send(if (checkout) "checkout" else "checkin") }
                    TextButton(onClick = onLeave, modifier = Modifier.fillMaxWidth()) { Text("Ajukan izin atau cuti") }
                }
            }
        }
    }
}
