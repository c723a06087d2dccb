/*
 * Shows the payroll bank-account part of a profile screen: three text fields bound to caller-owned
 * states and a button that saves them. The composable reads and writes the bank states, and only
 * reads the personal-data states, which are passed in so one save can submit the whole profile.
 * Pressing the button launches a coroutine on the caller's scope. It sends the update request,
 * re-reads the profile on success and writes it back to the shared profile state, and reports
 * every outcome, thrown exceptions included, through the shared snackbar host.
 */
package id.ac.ralverio.absensi.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import id.ac.ralverio.absensi.data.ApiService
import id.ac.ralverio.absensi.data.ProfileData
import id.ac.ralverio.absensi.data.ProfileUpdateRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ProfileBankSection(
    scope: CoroutineScope,
    api: ApiService,
    bankNameState: MutableState<String>,
    bankAccountState: MutableState<String>,
    bankAccountNameState: MutableState<String>,
    snackbarHostState: SnackbarHostState,
    genderState: MutableState<String>,
    birthPlaceState: MutableState<String>,
    birthDateState: MutableState<String>,
    phoneState: MutableState<String>,
    addressState: MutableState<String>,
    emergencyNameState: MutableState<String>,
    emergencyPhoneState: MutableState<String>,
    profileState: MutableState<ProfileData?>,
) {
    // Delegating to the caller's MutableState writes every keystroke straight into state the
    // caller holds. The typed values therefore survive recomposition and are the ones the save
    // request later reads.
    var bankName by bankNameState
    var bankAccount by bankAccountState
    var bankAccountName by bankAccountNameState
    // These read-only delegates read the state's current value on each access. The request built
    // inside the coroutine therefore uses whatever the personal fields hold at the moment it is
    // built, not what they held when this section last recomposed.
    val gender by genderState
    val birthPlace by birthPlaceState
    val birthDate by birthDateState
    val phone by phoneState
    val address by addressState
    val emergencyName by emergencyNameState
    val emergencyPhone by emergencyPhoneState
    // Declared var so a successful save can write the re-read profile back to the caller's state.
    var profile by profileState

    // Sends the whole profile form, including the bank fields, and reports the result in the snackbar
    fun save() {
        scope.launch {
            try {
                // Every profile field is sent, not just the bank ones, so saving here also resends
                // the personal fields from the shared states. Only an exact empty gender becomes
                // null; everything else is sent as typed.
                val resp = api.updateProfile(ProfileUpdateRequest(
                    gender = gender.ifEmpty { null },
                    birthPlace = birthPlace,
                    birthDate = birthDate,
                    phone = phone,
                    address = address,
                    emergencyName = emergencyName,
                    emergencyPhone = emergencyPhone,
                    bankName = bankName,
                    bankAccount = bankAccount,
                    bankAccountName = bankAccountName,
                ))
                // The stored profile is refreshed only when the server reports success. Any other
                // outcome, or a failed refresh, leaves the previous profile in place.
                if (resp.ok) {
                    // runCatching turns any exception from the re-read into null, and a missing
                    // data or profile also yields null, so in either case the elvis keeps the
                    // current profile. The success snackbar appears only after this re-read has
                    // finished.
                    profile = runCatching { api.profile().data?.profile }.getOrNull() ?: profile
                    snackbarHostState.showSnackbar(
                        message = "Rekening berhasil disimpan",
                        duration = SnackbarDuration.Short,
                    )
                } else {
                    // Prefers the server's own message and falls back to a generic text when the
                    // message is blank.
                    snackbarHostState.showSnackbar(
                        message = resp.message.ifBlank { "Gagal menyimpan" },
                        duration = SnackbarDuration.Short,
                    )
                }
            } catch (e: Exception) {
                // The branches are checked in order. SocketTimeoutException is itself an
                // IOException, so it must come first to get its own timeout text. The other listed
                // types are all IOException subtypes and share the connection message. Any other
                // exception, such as a non-I/O failure inside the request call, gets the generic
                // text.
                val friendlyMsg = when (e) {
                    is java.net.SocketTimeoutException -> "Permintaan timeout. Coba lagi sebentar lagi."
                    is java.io.IOException, is java.net.ConnectException,
                    is java.net.UnknownHostException, is javax.net.ssl.SSLException -> "Koneksi gagal. Periksa jaringan internet Anda."
                    else -> "Gagal menyimpan data. Coba lagi."
                }
                // showSnackbar suspends until the message is dismissed or times out, so it must
                // run inside the launched coroutine rather than directly in the catch of a plain
                // function.
                snackbarHostState.showSnackbar(
                    message = friendlyMsg,
                    duration = SnackbarDuration.Short,
                )
            }
        }
    }

    Column(modifier = Modifier.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Badge, contentDescription = null, tint = BluePrimary)
            Spacer(Modifier.width(8.dp))
            Text("Rekening Penggajian", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }
        Spacer(Modifier.height(12.dp))

        Field("Nama Bank", bankName) { bankName = it }
        Field("Nomor Rekening", bankAccount) { bankAccount = it }
        Field("Nama Pemilik Rekening", bankAccountName) { bankAccountName = it }

        Spacer(Modifier.height(14.dp))
        // The button stays enabled while a save is running, so each press launches its own
        // independent request on the caller's scope.
        Button(
            onClick = { save() },
            modifier = Modifier.fillMaxWidth().height(46.dp),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = BluePrimary),
        ) {
            Text("Simpan Rekening", fontWeight = FontWeight.Bold)
        }
    }
}
