/*
 * Holds the non-UI actions shared by the screens, each working on MutableState and
 * SnackbarHostState objects owned by the caller. The permission helpers either run an action at
 * once or store it and launch a request, so the caller's launcher callback must pick the stored
 * action up. GPS actions are suspend lambdas that take a fix and return a message for the
 * snackbar; they throw through orFail when the server refuses. The reload functions launch
 * coroutines that set loading flags, fill state from the API and turn failures into user messages
 * instead of throwing.
 */
package id.ac.ralverio.absensi.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import id.ac.ralverio.absensi.data.ApiEnvelope
import id.ac.ralverio.absensi.data.ApiService
import id.ac.ralverio.absensi.data.HomeData
import id.ac.ralverio.absensi.data.LeaveItem
import id.ac.ralverio.absensi.data.ProfileData
import id.ac.ralverio.absensi.data.SessionStore
import id.ac.ralverio.absensi.util.FileUtils
import id.ac.ralverio.absensi.util.LocationHelper
import id.ac.ralverio.absensi.util.userMessage
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The arguments are latitude, longitude and accuracy in metres. The result is the text to show the
 * user, and failure is signalled by throwing.
 */
private typealias GpsAction = suspend (Double, Double, Float) -> String

/** A non-ok answer throws with the server's message, or [fallback] when it is blank. */
private fun <T> ApiEnvelope<T>.orFail(fallback: String): ApiEnvelope<T> =
    if (ok) this else throw IllegalStateException(message.ifBlank { fallback })

private fun granted(context: Context, permission: String) =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/** Runs [action] with fine location granted; otherwise keeps it for the launcher's callback and asks. */
internal fun withLocationPermission(
    context: Context, launcher: ActivityResultLauncher<Array<String>>,
    pendingAfterPermission: MutableState<(() -> Unit)?>, action: () -> Unit,
) {
    // With permission already granted, the action runs synchronously and nothing is stored.
    if (granted(context, Manifest.permission.ACCESS_FINE_LOCATION)) return action()
    // This is stored before launching so the launcher callback can find it. A second call before
    // the result replaces the first action.
    pendingAfterPermission.value = action
    // Both permissions are requested, but callers only treat the fine-location grant as success.
    launcher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
}

/** Opens the camera on a new cache file (shared through the FileProvider), or asks for CAMERA first. */
internal fun requestCamera(
    context: Context, cameraPermissionLauncher: ActivityResultLauncher<String>,
    cameraLauncher: ActivityResultLauncher<Uri>, pendingCameraFile: MutableState<File?>,
) {
    // Without CAMERA this only asks for it. The caller's permission callback has to call
    // requestCamera again to actually open the camera.
    if (!granted(context, Manifest.permission.CAMERA)) return cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    val file = FileUtils.newCameraFile(context)
    // The file is recorded before the camera opens, so the TakePicture callback knows which file
    // to adopt.
    pendingCameraFile.value = file
    // The authority string must match the FileProvider declared in the manifest, or getUriForFile
    // throws.
    cameraLauncher.launch(FileProvider.getUriForFile(context, "id.ac.ralverio.absensi.fileprovider", file))
}

/**
 * The permission action is a plain lambda, so the suspend overload of runWithGps, with the same
 * states, is started on scope once location is granted.
 */
internal fun runWithGps(
    scope: CoroutineScope, context: Context, snackbar: SnackbarHostState, busy: MutableState<Boolean>,
    sheet: MutableState<HomeSheet?>, api: ApiService, session: SessionStore, loading: MutableState<Boolean>,
    home: MutableState<HomeData?>, humanErrorSaved: MutableState<String?>, selectedShift: MutableState<String?>,
    profileData: MutableState<ProfileData?>, error: MutableState<String?>,
    permissionLauncher: ActivityResultLauncher<Array<String>>, pendingAfterPermission: MutableState<(() -> Unit)?>,
    action: GpsAction,
) = withLocationPermission(context, permissionLauncher, pendingAfterPermission) {
    scope.launch {
        runWithGps(context, action, snackbar, busy, sheet, scope, api, session, loading, home, humanErrorSaved, selectedShift, profileData, error)
    }
}

/**
 * The position keys are added after extra, so they win on any clash. For example, {action=start}
 * becomes {action=start, lat, lon, accuracy}. An ok answer yields its message, and a non-ok one
 * throws with the message or the fallback.
 */
private fun gpsCall(fallback: String, extra: Map<String, Any?>, call: suspend (Map<String, Any?>) -> ApiEnvelope<*>): GpsAction =
    { lat, lon, acc -> call(extra + mapOf("lat" to lat, "lon" to lon, "accuracy" to acc)).orFail(fallback).message }

/**
 * Each builder fixes the action verb, the endpoint and the fallback text. These calls send no
 * reason.
 */
internal fun breakStartGpsAction(api: ApiService) = gpsCall("Gagal memulai istirahat.", mapOf("action" to "start"), api::breakAction)
internal fun breakEndGpsAction(api: ApiService) = gpsCall("Gagal mengakhiri istirahat.", mapOf("action" to "end"), api::breakAction)
internal fun permissionReturnGpsAction(api: ApiService) = gpsCall("Gagal mencatat kembali.", mapOf("action" to "return"), api::permissionAction)
internal fun overtimeEndGpsAction(api: ApiService) = gpsCall("Gagal mengakhiri lembur.", mapOf("action" to "end"), api::overtime)
/**
 * The reason-taking actions delegate to their own send functions, which read the reason state when
 * the action runs.
 */
internal fun permissionGpsAction(api: ApiService, reason: MutableState<String>): GpsAction =
    { lat, lon, acc -> permissionOut(lat, lon, acc, api, reason) }
internal fun earlyGpsAction(api: ApiService, shift: MutableState<String?>, reason: MutableState<String>): GpsAction =
    { lat, lon, acc -> earlyCheckout(lat, lon, acc, api, shift, reason) }
internal fun overtimeGpsAction(api: ApiService, reason: MutableState<String>): GpsAction =
    { lat, lon, acc -> overtimeStart(lat, lon, acc, api, reason) }

/** Refuses a fix that is no fix (0,0, NaN, out of range) or one coarser than 100 m ("Kurang akurat"). */
internal fun validateAttendanceGps(lat: Double, lon: Double, accuracy: Float) {
    // A NaN coordinate fails the range test, because comparisons with NaN are false. Exactly 0,0
    // is treated as an empty fix.
    if (lat !in -90.0..90.0 || lon !in -180.0..180.0 || (lat == 0.0 && lon == 0.0))
        throw IllegalStateException("Lokasi GPS tidak valid. Perbarui lokasi lalu coba lagi.")
    // toInt truncates, so 100.9 passes and 101.0 fails. NaN is checked first because NaN.toInt()
    // is 0, which would otherwise pass.
    if (accuracy.isNaN() || accuracy.toInt() > 100)
        throw IllegalStateException("Akurasi GPS lebih dari 100 m. Pindah ke area terbuka lalu coba lagi.")
}

/** Loads home.php (and from it the saved note and today's shift) and the profile. */
internal fun reload(
    scope: CoroutineScope, api: ApiService, context: Context, session: SessionStore, loading: MutableState<Boolean>,
    home: MutableState<HomeData?>, humanErrorSaved: MutableState<String?>, selectedShift: MutableState<String?>,
    profileData: MutableState<ProfileData?>, error: MutableState<String?>,
) {
    // The finally block always clears loading, even when either call throws.
    scope.launch {
        loading.value = true
        try {
            // Both a non-ok answer and an ok answer without data end in error, and neither
            // replaces the previous home value.
            val h = api.home().orFail("Gagal memuat beranda.").data ?: throw IllegalStateException("Data beranda kosong.")
            home.value = h
            humanErrorSaved.value = h.attendance.humanErrorNote
            // The selected shift is overwritten only when today has a schedule; otherwise the
            // user's choice stays.
            h.schedule?.let { selectedShift.value = it.shift }
            // A non-ok profile answer leaves profileData as it was. If this call throws, error is
            // set even though home was already stored.
            api.profile().data?.profile?.let { profileData.value = it }
            // error is cleared only after both calls get through.
            error.value = null
        } catch (t: Throwable) {
            error.value = t.userMessage()
        } finally {
            loading.value = false
        }
    }
}

/** Sends a human or machine error note; on success clears the form, closes the sheet and reloads. */
internal fun saveOperationalNote(
    scope: CoroutineScope, api: ApiService, snackbar: SnackbarHostState, busy: MutableState<Boolean>,
    humanErrorSaved: MutableState<String?>, sheet: MutableState<HomeSheet?>, context: Context, session: SessionStore,
    loading: MutableState<Boolean>, home: MutableState<HomeData?>, selectedShift: MutableState<String?>,
    profileData: MutableState<ProfileData?>, error: MutableState<String?>, category: String, report: String,
    onSaved: () -> Unit,
) {
    // busy is released in finally before the snackbar shows, so the form unlocks while the message
    // is still visible.
    scope.launch {
        busy.value = true
        val message = try {
            val r = api.humanError(mapOf("category" to category, "report" to report)).orFail("Gagal menyimpan catatan.")
            onSaved()
            sheet.value = null
            // reload starts its own coroutine and is not awaited, so the success message can
            // appear before the home data refreshes.
            reload(scope, api, context, session, loading, home, humanErrorSaved, selectedShift, profileData, error)
            r.message.ifBlank { "Catatan tersimpan." }
        } catch (t: Throwable) {
            t.userMessage()
        } finally {
            busy.value = false
        }
        snackbar.showSnackbar(message)
    }
}

/** Exit permission "out" or "return" from the leave screen: GPS fix, send, then reload home and leave list. */
internal fun requestPermissionAction(
    context: Context, launcher: ActivityResultLauncher<Array<String>>, busy: MutableState<Boolean>,
    scope: CoroutineScope, api: ApiService, snackbar: SnackbarHostState, reason: MutableState<String>,
    homeLoading: MutableState<Boolean>, home: MutableState<HomeData?>, homeError: MutableState<String>,
    leaveLoading: MutableState<Boolean>, leaveRows: MutableState<List<LeaveItem>>, leaveError: MutableState<String>,
    pendingAction: MutableState<String>, action: String,
) {
    // The screen's permission callback repeats the action stored here.
    pendingAction.value = action
    // A fresh state is passed here, so a deferred lambda is thrown away. After a permission
    // prompt, only pendingAction is left for the screen to act on.
    withLocationPermission(context, launcher, mutableStateOf(null)) {
        scope.launch {
            busy.value = true
            val message = try {
                // Each call takes a new fix and checks it with the same rules as attendance, so an
                // invalid fix never reaches the server.
                val gps = LocationHelper.current(context)
                validateAttendanceGps(gps.lat, gps.lon, gps.accuracy)
                // Any action other than "out" is sent as a return.
                val block = if (action == "out") permissionGpsAction(api, reason) else permissionReturnGpsAction(api)
                block(gps.lat, gps.lon, gps.accuracy)
            } catch (t: Throwable) {
                t.userMessage()
            } finally {
                busy.value = false
            }
            // Both lists reload whether or not the action succeeded. reloadLeave only launches
            // coroutines, so the snackbar does not wait for it.
            reloadLeave(scope, api, homeLoading, home, homeError, snackbar, leaveLoading, leaveRows, leaveError)
            snackbar.showSnackbar(message)
        }
    }
}

/** Reloads home (for the permission card) and the leave list; errors land in homeError/leaveError. */
internal fun reloadLeave(
    scope: CoroutineScope, api: ApiService, homeLoading: MutableState<Boolean>, home: MutableState<HomeData?>,
    homeError: MutableState<String>, snackbar: SnackbarHostState, leaveLoading: MutableState<Boolean>,
    leaveRows: MutableState<List<LeaveItem>>, leaveError: MutableState<String>,
) {
    // The two loads run as separate coroutines with their own flags and errors, so one failing
    // leaves the other's result in place.
    scope.launch {
        homeLoading.value = true
        try {
            // An ok answer without data sets home to null rather than keeping the old value.
            home.value = api.home().orFail("Gagal memuat status.").data
            homeError.value = ""
        } catch (t: Throwable) {
            homeError.value = t.userMessage()
        } finally {
            homeLoading.value = false
        }
    }
    scope.launch {
        leaveLoading.value = true
        try {
            // An ok answer without items gives an empty list.
            leaveRows.value = api.leaveList().orFail("Gagal memuat riwayat.").data?.items.orEmpty()
            leaveError.value = ""
        } catch (t: Throwable) {
            leaveError.value = t.userMessage()
        } finally {
            leaveLoading.value = false
        }
    }
}

/** Loads the profile and fills each form field from it (null becomes ""). */
internal fun reloadProfile(
    scope: CoroutineScope, api: ApiService, snackbar: SnackbarHostState, profile: MutableState<ProfileData?>,
    gender: MutableState<String>, birthPlace: MutableState<String>, birthDate: MutableState<String>,
    phone: MutableState<String>, address: MutableState<String>, emergencyName: MutableState<String>,
    emergencyPhone: MutableState<String>, bankName: MutableState<String>, bankAccount: MutableState<String>,
    bankAccountName: MutableState<String>,
) {
    scope.launch {
        try {
            // A null profile throws, so on any failure every field keeps its current text and only
            // a snackbar reports it.
            val p = api.profile().orFail("Gagal memuat profil.").data?.profile ?: throw IllegalStateException("Data profil kosong.")
            profile.value = p
            gender.value = p.gender.orEmpty()
            birthPlace.value = p.birthPlace.orEmpty()
            birthDate.value = p.birthDate.orEmpty()
            phone.value = p.phone.orEmpty()
            address.value = p.address.orEmpty()
            emergencyName.value = p.emergencyName.orEmpty()
            emergencyPhone.value = p.emergencyPhone.orEmpty()
            bankName.value = p.bankName.orEmpty()
            bankAccount.value = p.bankAccount.orEmpty()
            bankAccountName.value = p.bankAccountName.orEmpty()
        } catch (t: Throwable) {
            snackbar.showSnackbar(t.userMessage())
        }
    }
}

/** "2025-01-15" -> "Rabu, 15 Januari 2025"; an unreadable date is shown as given. */
internal fun displaySwapDate(workDate: String): String = runCatching {
    // take(10) lets a full "yyyy-MM-dd HH:mm:ss" timestamp parse as a date. The id-ID locale
    // supplies the weekday and month names.
    LocalDate.parse(workDate.take(10)).format(DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", Locale.forLanguageTag("id-ID")))
}.getOrDefault(workDate)
