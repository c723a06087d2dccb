/*
 * Sends an early checkout as a multipart attendance request carrying the given GPS fix, the
 * selected shift and the trimmed reason, and returns the server message or a fixed fallback.
 */
package id.ac.ralverio.absensi.ui

import androidx.compose.runtime.MutableState
import id.ac.ralverio.absensi.data.ApiService
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun earlyCheckout(
    lat: Double,
    lon: Double,
    acc: Float,
    service: ApiService,
    selectedShift: MutableState<String?>,
    earlyReason: MutableState<String>,
): String {
    val text = "text/plain".toMediaType()
    val r = service.attendance(
        null,
        "checkout".toRequestBody(text),
        lat.toString().toRequestBody(text),
        lon.toString().toRequestBody(text),
        acc.toString().toRequestBody(text),
        (selectedShift.value ?: "").toRequestBody(text),
        earlyReason.value.trim().toRequestBody(text),
    )
    if (!r.ok) error(r.message.ifBlank { "Pulang awal ditolak server." })
    // Cleared only after the server accepts, so a rejected attempt keeps the typed reason.
    earlyReason.value = ""
    return r.message.ifBlank { "Pulang awal tersimpan." }
}
