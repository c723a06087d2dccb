/*
 * Wraps a location-stamped server action: marks the UI busy, takes one location fix, validates it,
 * then hands latitude, longitude and accuracy to the callback, turning any throw into a user
 * message.
 */
package id.ac.ralverio.absensi.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import id.ac.ralverio.absensi.data.ApiService
import id.ac.ralverio.absensi.data.HomeData
import id.ac.ralverio.absensi.data.ProfileData
import id.ac.ralverio.absensi.data.SessionStore
import id.ac.ralverio.absensi.util.LocationHelper
import id.ac.ralverio.absensi.util.userMessage
import kotlinx.coroutines.CoroutineScope

/**
 * Gets a GPS fix, validates it and runs [block] with it; on success the sheet is closed,
 * data is reloaded and the result is shown, otherwise the error message is shown.
 */
internal suspend fun runWithGps(
    context: Context,
    block: suspend (Double, Double, Float) -> String,
    snackbar: SnackbarHostState,
    busy: MutableState<Boolean>,
    sheet: MutableState<HomeSheet?>,
    scope: CoroutineScope,
    api: ApiService,
    session: SessionStore,
    loading: MutableState<Boolean>,
    home: MutableState<HomeData?>,
    humanErrorSaved: MutableState<String?>,
    selectedShift: MutableState<String?>,
    profileData: MutableState<ProfileData?>,
    error: MutableState<String?>,
) {
    var message: String? = null
    var failure: String? = null
    busy.value = true
    try {
        val gps = LocationHelper.current(context)
        validateAttendanceGps(gps.lat, gps.lon, gps.accuracy)
        message = block(gps.lat, gps.lon, gps.accuracy)
    } catch (t: Throwable) {
        failure = t.userMessage()
    } finally {
        // Reset in finally, so the busy flag clears whether the fix, the validation or the request
        // fails.
        busy.value = false
    }
    // The outcome is chosen by whether message is non-null; a failed validation skips the callback
    // and leaves only failure set.
    if (message != null) {
        sheet.value = null
        reload(
            scope,
            api,
            context,
            session,
            loading,
            home,
            humanErrorSaved,
            selectedShift,
            profileData,
            error
        )
        // showSnackbar suspends until the snackbar is dismissed, so this function returns only
        // after the message goes away.
        snackbar.showSnackbar(message)
    } else failure?.let { snackbar.showSnackbar(it) }
}
