/*
 * Collects an email and password and sends them to the login endpoint together with a device label
 * built from the manufacturer and model. On an ok response with data, it saves the token and
 * employee id in SessionStore and then calls onLoggedIn. Any other result, or a thrown error, ends
 * in the error text under the fields.
 */
package id.ac.ralverio.absensi.ui

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.ac.ralverio.absensi.data.ApiClient
import id.ac.ralverio.absensi.data.LoginRequest
import id.ac.ralverio.absensi.data.SessionStore
import id.ac.ralverio.absensi.util.userMessage
import kotlinx.coroutines.launch

/**
 * On a refused login the message shows under the fields and the input stays as typed.
 */
@Composable
internal fun LoginScreen(onLoggedIn: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The email and password use rememberSaveable and survive activity recreation. sending and
    // error use plain remember and start over.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center) {
        Text("Absensi", color = BluePrimary, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Text("Masuk dengan akun karyawan Anda", color = UiMuted)
        Spacer(Modifier.height(24.dp))
        OutlinedTextField(
            email, { email = it }, Modifier.fillMaxWidth(),
            label = { Text("Email") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true, shape = RoundedCornerShape(12.dp)
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(),
            label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true, shape = RoundedCornerShape(12.dp)
        )
        error?.let { Text(it, color = UiRed, modifier = Modifier.padding(top = 8.dp)) }
        Spacer(Modifier.height(16.dp))
        // The button needs both fields to be non-blank. busy shows the request that is still
        // running.
        BigButton("Masuk", BluePrimary, enabled = email.isNotBlank() && password.isNotBlank(), busy = sending) {
            sending = true
            // The old message is cleared at the start of each attempt, so the message shown always
            // belongs to the latest request.
            error = null
            scope.launch {
                // Only the email is trimmed. The password is sent exactly as typed.
                val request = LoginRequest(email.trim(), password, "${Build.MANUFACTURER} ${Build.MODEL}")
                // runCatching turns a thrown network or parsing error into the failure branch,
                // where userMessage supplies the text.
                runCatching { ApiClient.service(context).login(request) }
                    .onSuccess { resp ->
                        val data = resp.data
                        if (resp.ok && data != null) {
                            // The session is saved before onLoggedIn, so whatever runs next can
                            // already read the token and employee id.
                            SessionStore(context).apply { token = data.token; employeeId = data.user.employeeId }
                            onLoggedIn()
                        } else error = resp.message
                    }
                    .onFailure { error = it.userMessage() }
                // Runs after success or failure alike, so the button's busy state always ends.
                sending = false
            }
        }
    }
}
