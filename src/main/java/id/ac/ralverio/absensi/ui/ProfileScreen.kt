/*
 * Loads the employee profile with reloadProfile into ProfileData and into single-field states for
 * personal, emergency and bank data, which the form sections edit and save. Picking a photo copies
 * it to the cache, uploads it as multipart, and on success calls onRefresh and reloads.
 * photoVersion is added to the image URL so a new version loads fresh. Until the profile exists,
 * only a spinner, a reload button and logout are shown.
 */
package id.ac.ralverio.absensi.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import id.ac.ralverio.absensi.data.ApiClient
import id.ac.ralverio.absensi.data.ProfileData
import id.ac.ralverio.absensi.util.FileUtils
import id.ac.ralverio.absensi.util.userMessage
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/** Profile: photo, personal data, bank account, password, work data (read only) and logout. */
@Composable
internal fun ProfileScreen(photoVersion: Long, onRefresh: () -> Unit, onLogout: () -> Unit) {
    val context = LocalContext.current
    // Remembered, so one service instance is kept for this screen across recompositions.
    val api = remember { ApiClient.service(context) }
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val profile = remember { mutableStateOf<ProfileData?>(null) }
    // List supports destructuring for up to five components, which is why the fields are created
    // in groups of five.
    val (gender, birthPlace, birthDate, phone, address) = remember { List(5) { mutableStateOf("") } }
    val (emergencyName, emergencyPhone, bankName, bankAccount, bankAccountName) = remember { List(5) { mutableStateOf("") } }
    val (password, confirm) = remember { List(2) { mutableStateOf("") } }
    // reloadProfile receives every field state, so a reload overwrites any unsaved edits with the
    // server values.
    val reload = {
        reloadProfile(scope, api, snackbar, profile, gender, birthPlace, birthDate, phone, address,
            emergencyName, emergencyPhone, bankName, bankAccount, bankAccountName)
    }
    LaunchedEffect(Unit) { reload() }
    // GetContent gives null when the user cancels, and nothing is uploaded then.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            val message = try {
                // The chosen content is copied to a cache file first and then uploaded with the
                // image/jpeg type, whatever the picked file's real type is.
                val file = FileUtils.copyUriToCache(context, uri, "profile")
                val r = api.updatePhoto(MultipartBody.Part.createFormData("photo", file.name, file.asRequestBody("image/jpeg".toMediaType())))
                if (r.ok) {
                    // Runs only on an ok upload. The caller is told first, then the profile is
                    // read again to get the new photo path.
                    onRefresh()
                    reload()
                }
                r.message
            } catch (t: Throwable) {
                t.userMessage()
            }
            // Shows the server message, or the thrown error's userMessage.
            snackbar.showSnackbar(message)
        }
    }

    Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { padding ->
        val p = profile.value
        // Until the profile loads (a failure is told in the snackbar) it can be retried, and logging out stays possible.
        if (p == null) {
            Column(Modifier.padding(padding).fillMaxSize().padding(16.dp), Arrangement.spacedBy(14.dp, Alignment.CenterVertically), Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = BluePrimary)
                OutlinedButton(onClick = reload) { Text("Muat ulang") }
                BigButton("Keluar", UiRed, enabled = true, busy = false, onClick = onLogout)
            }
            // Ends this content early, so none of the profile sections below are built without a
            // profile.
            return@Scaffold
        }
        Column(
            Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            ModernCard {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(72.dp).clip(CircleShape).background(BlueContainer), contentAlignment = Alignment.Center) {
                        // The version query makes a new upload load instead of the cached picture.
                        if (p.photo != null) AsyncImage(
                            model = "${p.photo}?v=$photoVersion",
                            contentDescription = "Foto profil",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        ) else Icon(Icons.Default.Person, null, Modifier.size(40.dp), tint = BluePrimary)
                    }
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        Text(p.name, color = UiText, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                        // Missing values show as "-" here and in the work data below.
                        Text("NIK ${p.nik ?: "-"}", color = UiMuted, fontSize = 13.sp)
                        Text(p.position ?: "-", color = UiMuted, fontSize = 13.sp)
                        OutlinedButton(onClick = { picker.launch("image/*") }) { Text("Ganti Foto") }
                    }
                }
            }
            ModernCard {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SectionTitle("Data Pekerjaan")
                    InfoLine(Icons.Default.Work, "Status Kepegawaian", p.employmentStatus ?: "-")
                    InfoLine(Icons.Default.Event, "Tanggal Bergabung", p.joinDate ?: "-")
                    // Drops whichever of the two is null and joins the rest, so a location alone
                    // shows as itself and two nulls show "-".
                    InfoLine(Icons.Default.LocationOn, "Lokasi Kerja", listOfNotNull(p.location, p.locationAddress).joinToString(", ").ifEmpty { "-" })
                    InfoLine(Icons.Default.Email, "E-mail", p.email ?: "-")
                    InfoLine(Icons.Default.AccessTime, "Login Terakhir", p.lastLoginAt ?: "-")
                }
            }
            ModernCard {
                // The personal form also gets the bank fields and profile, so it has every field
                // state at hand when it saves.
                ProfileFormContent(scope, api, gender, birthPlace, birthDate, phone, address, emergencyName,
                    emergencyPhone, snackbar, bankName, bankAccount, bankAccountName, profile)()
            }
            ModernCard {
                // The bank section also gets the personal fields, for the same reason in the other
                // direction.
                ProfileBankSection(scope, api, bankName, bankAccount, bankAccountName, snackbar, gender, birthPlace,
                    birthDate, phone, address, emergencyName, emergencyPhone, profile)
            }
            // The security part is invoked through its Content method and not with the call
            // operator, unlike the form part above.
            ModernCard { ProfileSecurityContent(scope, api, password, confirm, snackbar).Content() }
            BigButton("Keluar", UiRed, enabled = true, busy = false, onClick = onLogout)
        }
    }
}
