/*
 * Shows the attendance history as a lazy list. HistoryScreen fetches api.history() into rows and
 * renders one of four states: an error with a retry button, a spinner, an empty note, or one card
 * per work day. The load lambda is the only fetch path, used on first composition and by retry,
 * and it resets both states first. Times go through clockOf, dates through displaySwapDate, and
 * known status codes map to coloured badges.
 */
package id.ac.ralverio.absensi.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.ac.ralverio.absensi.data.ApiService
import id.ac.ralverio.absensi.data.HistoryItem
import id.ac.ralverio.absensi.util.userMessage
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/** "yyyy-MM-dd HH:mm:ss" from the server -> "HH:mm"; missing -> "--:--". */
private fun clockOf(dateTime: String?) = parseClock(dateTime?.substringAfter(' '))?.let(::timeLabel) ?: "--:--"

// The employee's attendance history: one card per work day.
@Composable
internal fun HistoryScreen(api: ApiService) {
    val scope = rememberCoroutineScope()
    var rows by remember { mutableStateOf<List<HistoryItem>?>(null) }
    var error by remember { mutableStateOf("") }
    // Clearing error and setting rows to null first makes the spinner show again during a retry.
    val load = {
        scope.launch {
            error = ""; rows = null
            try {
                val r = api.history()
                // An ok answer without data becomes an empty list, which shows the empty-history
                // note rather than an error.
                if (r.ok) rows = r.data?.items.orEmpty() else error = r.message
            } catch (t: Throwable) {
                error = t.userMessage()
            }
        }
    }
    // Runs once per entry into composition; later loads come only from the retry button.
    LaunchedEffect(Unit) { load() }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { SectionTitle("Riwayat presensi") }
        // The state is copied into a local so the branches below can smart-cast it as non-null.
        val list = rows
        // An error wins over any rows, and null rows mean a load is in flight.
        when {
            error.isNotBlank() -> item {
                InfoNote("Riwayat gagal dimuat: $error", UiRedSoft, UiRed)
                OutlinedButton({ load() }, Modifier.fillMaxWidth()) { Text("Coba lagi") }
            }
            list == null -> item { CircularProgressIndicator(color = BluePrimary) }
            list.isEmpty() -> item { InfoNote("Belum ada riwayat presensi.") }
            else -> items(list, key = { it.id }) { h ->
                ModernCard {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(displaySwapDate(h.workDate), Modifier.weight(1f), color = UiText, fontWeight = FontWeight.Bold)
                            // Unknown status codes are shown raw in a neutral badge, and a null
                            // status shows "-".
                            when (h.status) {
                                "hadir" -> StatusBadge("Hadir", UiGreenSoft, UiGreen)
                                "terlambat" -> StatusBadge("Terlambat", UiAmberSoft, UiAmber)
                                "pulang_awal" -> StatusBadge("Pulang awal", UiRedSoft, UiRed)
                                else -> StatusBadge(h.status ?: "-", UiSurfaceAlt, UiMuted)
                            }
                        }
                        Row {
                            InfoColumn("Masuk", clockOf(h.checkinAt), Modifier.weight(1f))
                            InfoColumn("Pulang", clockOf(h.checkoutAt), Modifier.weight(1f))
                        }
                        // Only the distances that are present are listed. For example, 12.4 and
                        // 30.6 give "Jarak masuk 12 m, pulang 31 m", and with no checkout distance
                        // only the first part remains.
                        val distances = listOfNotNull(h.checkinDistanceM?.let { "masuk ${it.roundToInt()} m" },
                            h.checkoutDistanceM?.let { "pulang ${it.roundToInt()} m" })
                        if (distances.isNotEmpty()) Text("Jarak ${distances.joinToString(", ")}", color = UiMuted, fontSize = 12.sp)
                        // The overtime line appears once overtime has started. A missing end time
                        // shows as "--:--" through clockOf.
                        if (h.overtimeStartedAt != null)
                            Text("Lembur ${clockOf(h.overtimeStartedAt)} - ${clockOf(h.overtimeEndedAt)}", color = UiMuted, fontSize = 12.sp)
                        h.location?.let { InfoLine(Icons.Default.LocationOn, "Lokasi", it) }
                    }
                }
            }
        }
    }
}
