/*
 * Does the same save as saveProfileA: it builds a ProfileUpdateRequest from the form states,
 * awaits updateProfile, shows the returned message, then calls reloadProfile with the same states.
 * Any Throwable along the way is shown to the user through userMessage and is not rethrown.
 */
package id.ac.ralverio.absensi.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import id.ac.ralverio.absensi.data.ApiService
import id.ac.ralverio.absensi.data.ProfileData
import id.ac.ralverio.absensi.data.ProfileUpdateRequest
import id.ac.ralverio.absensi.util.userMessage
import kotlinx.coroutines.CoroutineScope

/**
 * Takes the same parameters in the same order as saveProfileA, so a caller can use either one.
 */
suspend fun saveProfileB(
    api: ApiService, snackbar: SnackbarHostState, gender: MutableState<String>,
    birthPlace: MutableState<String>, birthDate: MutableState<String>,
    phone: MutableState<String>, address: MutableState<String>,
    emergencyName: MutableState<String>, emergencyPhone: MutableState<String>,
    bankName: MutableState<String>, bankAccount: MutableState<String>,
    bankAccountName: MutableState<String>, scope: CoroutineScope,
    profile: MutableState<ProfileData?>,
) {
    // Named arguments use ProfileUpdateRequest's own names.
    try {
        // A blank gender is sent as null
        val r = api.updateProfile(
        ProfileUpdateRequest(
            gender = gender.value.takeIf { it.isNotBlank() },
            birthPlace = birthPlace.value,
            birthDate = birthDate.value,
            phone = phone.value,
            address = address.value,
            emergencyName = emergencyName.value,
            emergencyPhone = emergencyPhone.value,
            bankName = bankName.value,
            bankAccount = bankAccount.value,
            bankAccountName = bankAccountName.value,
        ))
        // The reload waits here, because showSnackbar returns only once this message is dismissed.
        snackbar.showSnackbar(r.message)
        reloadProfile(scope, api, snackbar, profile, gender, birthPlace, birthDate, phone, address, emergencyName, emergencyPhone, bankName, bankAccount, bankAccountName)
    } catch (t: Throwable) {
        // A failed update skips both the success message and the reload.
        snackbar.showSnackbar(t.userMessage())
    }
}
