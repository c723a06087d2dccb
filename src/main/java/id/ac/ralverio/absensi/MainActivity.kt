/*
 * Starts the app by setting the activity's content to the AbsensiApp Compose UI when it is
 * created.
 */
package id.ac.ralverio.absensi

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AbsensiApp() }
    }
}
