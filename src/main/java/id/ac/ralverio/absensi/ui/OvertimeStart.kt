/*
 * Starts overtime by posting the action, trimmed reason and GPS values as a map; rejection throws
 * with the server message or a fallback.
 */
package id.ac.ralverio.absensi.ui

import androidx.compose.runtime.MutableState
import id.ac.ralverio.absensi.data.ApiService

internal suspend fun overtimeStart(
    lat: Double,
    lon: Double,
    acc: Float,
    service: ApiService,
    overtimeReason: MutableState<String>,
): String {
    val r = service.overtime(
        mapOf(
            "action" to "start",
            "reason" to overtimeReason.value.trim(),
            "lat" to lat,
            "lon" to lon,
            "accuracy" to acc
        )
    )
    if (!r.ok) error(r.message.ifBlank { "Gagal memulai lembur." })
    // Unlike the error path, a blank success message is returned as it is.
    return r.message
}
