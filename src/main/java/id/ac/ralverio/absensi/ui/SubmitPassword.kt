/*
 * Sends the new password and its confirmation to the API and shows the server's reply in a
 * snackbar; on any error it shows a readable message instead.
 */
package id.ac.ralverio.absensi.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import id.ac.ralverio.absensi.data.ApiService
import id.ac.ralverio.absensi.util.userMessage

/** Ubah kata sandi. */
internal suspend fun submitPassword(
    api: ApiService,
    snackbar: SnackbarHostState,
    password: MutableState<String>,
    confirm: MutableState<String>,
) {
    try {
        val r = api.updatePassword(
            mapOf(
                "password" to password.value,
                "confirm_password" to confirm.value,
            ),
        )
        snackbar.showSnackbar(r.message)
        // showSnackbar suspends until the snackbar is dismissed, so both fields are cleared only
        // afterwards, and only on success. On an error the fields keep their input.
        password.value = ""
        confirm.value = ""
    } catch (t: Throwable) {
        snackbar.showSnackbar(t.userMessage())
    }
}
