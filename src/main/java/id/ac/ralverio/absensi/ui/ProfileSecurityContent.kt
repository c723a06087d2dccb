/*
 * Renders a profile section for changing the password, built from two masked single-line fields
 * and a submit button. The fields write straight into MutableState holders owned by the caller.
 * The button is enabled only when the new password has at least 8 characters and equals the
 * confirmation. Pressing it launches submitPassword in the supplied CoroutineScope with the API,
 * the snackbar host and both states.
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
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import id.ac.ralverio.absensi.data.ApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own; reading password.value and confirm.value inside Content makes Compose
 * recompose it whenever the caller's states change.
 */
internal class ProfileSecurityContent(
    private val scope: CoroutineScope,
    private val api: ApiService,
    private val password: MutableState<String>,
    private val confirm: MutableState<String>,
    private val snackbar: SnackbarHostState
) {
    @Composable
    fun Content() {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The null contentDescription makes accessibility services skip the icon, leaving
                // the title text beside it to carry the meaning.
                Icon(Icons.Default.Lock, null, tint = BluePrimary)
                Spacer(Modifier.width(8.dp))

                Text(
                    "Keamanan & Password",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
            }

            Spacer(Modifier.height(12.dp))

            // Each keystroke replaces password.value, which triggers recomposition and
            // re-evaluates canSubmit below.
            OutlinedTextField(
                password.value,
                { password.value = it },
                Modifier.fillMaxWidth(),
                label = { Text("Password Baru") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )

            Spacer(Modifier.height(8.dp))

            // Masked the same way; its value only matters for the equality check in canSubmit.
            OutlinedTextField(
                confirm.value,
                { confirm.value = it },
                Modifier.fillMaxWidth(),
                label = { Text("Konfirmasi Password") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )

            Spacer(Modifier.height(14.dp))

            // Recomputed on every recomposition, and length counts UTF-16 chars. For example,
            // "abcd1234" with an identical confirmation enables the button. "abc123" has only 6
            // chars and leaves it disabled, and so does a confirmation differing by one character.
            val canSubmit =
                password.value.length >= 8 && password.value == confirm.value

            Button(
                onClick = {
                    scope.launch {
                        // The MutableState objects go in rather than their strings, so
                        // submitPassword reads the values current when it runs. The job belongs to
                        // scope, not to this composition.
                        submitPassword(api, snackbar, password, confirm)
                    }
                },
                Modifier.fillMaxWidth().height(46.dp),
                enabled = canSubmit,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = BluePrimary
                )
            ) {
                Text("Simpan Password Baru")
            }
        }
    }
}
