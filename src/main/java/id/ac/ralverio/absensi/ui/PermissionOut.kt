/*
 * Starts a permission-out by posting the action, trimmed reason and GPS values as a map, throwing
 * with the server message or a fallback on rejection.
 */
package id.ac.ralverio.absensi.ui

import androidx.compose.runtime.MutableState
import id.ac.ralverio.absensi.data.ApiService

internal suspend fun permissionOut(
    lat: Double,
    lon: Double,
    acc: Float,
    service: ApiService,
    permissionReason: MutableState<String>,
): String {
    val r = service.permissionAction(
        mapOf(
            "action" to "out",
            "reason" to permissionReason.value.trim(),
            "lat" to lat,
            "lon" to lon,
            "accuracy" to acc
        )
    )
    if (!r.ok) error(r.message.ifBlank { "Gagal memulai izin keluar." })
    // Cleared only on success, so a failed attempt keeps the typed reason.
    permissionReason.value = ""
    return r.message
}
