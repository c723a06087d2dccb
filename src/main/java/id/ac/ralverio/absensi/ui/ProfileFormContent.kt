/*
 * Renders an editable personal-information form in Compose and submits it. Every field reads from
 * and writes to a MutableState holder supplied by the caller, so each edit updates the caller's
 * state and triggers recomposition. The save button launches a coroutine on the given scope that
 * passes those same holders to saveProfileA, along with the bank states, snackbar and profile
 * state. The bank holders have no fields in this form but still go to the save call, so they must
 * already hold the values to send.
 */
package id.ac.ralverio.absensi.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import id.ac.ralverio.absensi.data.ApiService
import id.ac.ralverio.absensi.data.ProfileData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Owns none of its state: callers create and keep the holders and the scope. It is used by calling
 * the instance inside a composable.
 */
internal class ProfileFormContent(
    private val scope: CoroutineScope,
    private val api: ApiService,
    private val gender: MutableState<String>,
    private val birthPlace: MutableState<String>,
    private val birthDate: MutableState<String>,
    private val phone: MutableState<String>,
    private val address: MutableState<String>,
    private val emergencyName: MutableState<String>,
    private val emergencyPhone: MutableState<String>,
    private val snackbar: SnackbarHostState,
    private val bankName: MutableState<String>,
    private val bankAccount: MutableState<String>,
    private val bankAccountName: MutableState<String>,
    private val profile: MutableState<ProfileData?>,
) {
    /**
     * Returns at once and saves in the background. Because it runs in the injected scope,
     * cancelling that scope can stop a save partway through.
     */
    private fun saveProfile() {
        scope.launch {
            saveProfileA(
                api, snackbar,
                gender, birthPlace, birthDate, phone, address,
                emergencyName, emergencyPhone,
                bankName, bankAccount, bankAccountName,
                scope, profile,
            )
        }
    }
    
    /**
     * Declaring this as operator invoke lets callers write content() like any composable call.
     */
    @Composable
    operator fun invoke() {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Person, null, tint = BluePrimary)
                        Spacer(Modifier.width(8.dp))
                        Text("Informasi Pribadi", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    }
                    Spacer(Modifier.height(12.dp))
                    // The leading empty string gives a choice for no selection, so gender can be
                    // reset after "L" or "P" is picked.
                    SimpleDropdown("Jenis Kelamin", gender.value, listOf("", "L", "P"), { gender.value = it })
                    Field("Tempat Lahir", birthPlace.value, onChange = { birthPlace.value = it })
                    // Only the label states the YYYY-MM-DD format; the lambda stores the text
                    // exactly as typed.
                    Field("Tanggal Lahir (YYYY-MM-DD)", birthDate.value, onChange = { birthDate.value = it })
                    Field("No. HP / WhatsApp", phone.value, onChange = { phone.value = it })
                    Field("Alamat Domisili", address.value, multiline = true, onChange = { address.value = it })
                    Field("Nama Kontak Darurat", emergencyName.value, onChange = { emergencyName.value = it })
                    Field("HP Kontak Darurat", emergencyPhone.value, onChange = { emergencyPhone.value = it })
                    Spacer(Modifier.height(14.dp))
                    // Each click calls saveProfile and so launches its own coroutine.
                    Button(onClick = { saveProfile() }, modifier = Modifier.fillMaxWidth().height(46.dp), shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(containerColor = BluePrimary)) { Text("Simpan Profil") }
                }
    }
}
