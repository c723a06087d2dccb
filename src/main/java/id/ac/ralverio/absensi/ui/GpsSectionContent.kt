/*
 * Renders the GPS card of the attendance screen: a header with icon, title, a status line and
 * either a spinner or a refresh button, then fix details or an error note. All four parameters are
 * MutableState holders owned by the caller, and reading their values here makes the card recompose
 * when they change. The refresh button only increments permissionVersion, so whatever observes
 * that counter must run the location request and update gpsLoading, gpsFix and gpsError.
 */
package id.ac.ralverio.absensi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * gpsFix holds latitude, longitude and an optional accuracy, in that order.
 */
@Composable
internal fun GpsSectionContent(
    gpsLoading: MutableState<Boolean>,
    gpsFix: MutableState<Triple<Double, Double, Float?>?>,
    permissionVersion: MutableState<Int>,
    gpsError: MutableState<String>,
) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(40.dp).clip(shape = CircleShape).background(color = BlueContainer), contentAlignment = Alignment.Center) {
                Icon(imageVector = Icons.Default.LocationOn, contentDescription = null, tint = BluePrimary)
            }
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(text = "Lokasi GPS", color = UiText, fontWeight = FontWeight.Bold)
                // Loading takes precedence over the fix, so a stale fix still shows "searching"
                // while a new request runs.
                Text(text = if (gpsLoading.value) {
                    "Mencari sinyal GPS..."
                } else {
                    if (gpsFix.value != null) "Server mencocokkan lokasi kerja saat Anda mengirim" else "GPS belum siap"
                }, color = UiMuted, fontSize = 12.sp)
            }
            // While loading, the spinner replaces the refresh button, so the counter cannot be
            // bumped again mid-search.
            if (gpsLoading.value) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), color = BluePrimary, strokeWidth = 2.dp)
            } else {
                // Bumping the version triggers a fresh location request
                IconButton(onClick = { permissionVersion.value = permissionVersion.value + 1 }) {
                    Icon(imageVector = Icons.Default.Refresh, contentDescription = null)
                }
            }
        }
        // Reading the state into a local lets the null check smart-cast, which a MutableState
        // property does not allow.
        val fix: Triple<Double, Double, Float?>? = gpsFix.value
        if (fix != null) {
            // A fix without an accuracy counts as the weakest, as sending treats it. toInt
            // truncates toward zero, so 20.9 m becomes 20 and still counts as "Sangat akurat".
            val accuracy: Int = (fix.third ?: Float.MAX_VALUE).toInt()
            // Accuracy in metres mapped to a label and badge colours
            val quality: Triple<String, Color, Color> = when (accuracy) {
                in Int.MIN_VALUE..20 -> {
                    // The first matching range wins, e.g. 45 gives "Akurat", 75 gives "Cukup
                    // akurat", and a missing accuracy (Int.MAX_VALUE) falls to "Kurang akurat".
                    Triple("Sangat akurat", UiGreenSoft, UiGreen)
                }
                in 21..50 -> {
                    Triple("Akurat", UiGreenSoft, UiGreen)
                }
                in 51..100 -> {
                    Triple("Cukup akurat", UiAmberSoft, UiAmber)
                }
                else -> {
                    Triple("Kurang akurat", UiRedSoft, UiRed)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Produces text such as "Akurat, ±45 m"; with no accuracy the number shown is
                // Int.MAX_VALUE.
                StatusBadge(text = "${quality.first}, ±${accuracy} m", background = quality.second, content = quality.third)
            }
            // Locale.US keeps a dot as the decimal separator on every device, e.g. -6.2 prints as
            // "-6.20000".
            Text(text = "%.5f, %.5f".format(Locale.US, fix.first, fix.second), color = UiMuted, fontSize = 12.sp)
            // The threshold matches the red band, so this hint appears exactly when the badge
            // reads "Kurang akurat".
            if (accuracy > 100) {
                InfoNote(text = "Sinyal lemah. Pindah ke area terbuka lalu ketuk perbarui.", softColor = UiAmberSoft, textColor = UiAmber)
            }
        } else if (gpsError.value.isNotBlank() && !gpsLoading.value) {
            InfoNote(text = gpsError.value, softColor = UiRedSoft, textColor = UiRed)
        }
    }
}
