/*
 * Sends the edited profile fields to the server in one update call and shows the server's reply in
 * a snackbar. It then hands the same form states to reloadProfile. Any failure, from the request
 * or the later steps, ends in a snackbar message and is not rethrown.
 */
package id.ac.ralverio.absensi.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import id.ac.ralverio.absensi.data.ApiService
import id.ac.ralverio.absensi.data.ProfileData
import id.ac.ralverio.absensi.data.ProfileUpdateRequest
import id.ac.ralverio.absensi.util.userMessage
import kotlinx.coroutines.CoroutineScope

suspend fun saveProfileA(
    api: ApiService, snackbar: SnackbarHostState, gender: MutableState<String>,
    birthPlace: MutableState<String>, birthDate: MutableState<String>,
    phone: MutableState<String>, address: MutableState<String>,
    emergencyName: MutableState<String>, emergencyPhone: MutableState<String>,
    bankName: MutableState<String>, bankAccount: MutableState<String>,
    bankAccountName: MutableState<String>, scope: CoroutineScope,
    profile: MutableState<ProfileData?>,
) {
    // The arguments are positional, so their order must match ProfileUpdateRequest's constructor.
    // Every field except gender is sent as typed, empty strings included.
    try {
        // A blank gender is sent as null
        val r = api.updateProfile(ProfileUpdateRequest(
            gender.value.takeIf { it.isNotBlank() },
            birthPlace.value, birthDate.value,
            phone.value, address.value,
            emergencyName.value, emergencyPhone.value,
            bankName.value, bankAccount.value,
            bankAccountName.value,
        ))
        // showSnackbar suspends until the snackbar is dismissed, so the reload below starts only
        // after that.
        snackbar.showSnackbar(r.message)
        reloadProfile(scope, api, snackbar, profile, gender, birthPlace,
            birthDate, phone, address, emergencyName, emergencyPhone,
            bankName, bankAccount, bankAccountName)
    } catch (t: Throwable) {
        snackbar.showSnackbar(t.userMessage())
    }
}
